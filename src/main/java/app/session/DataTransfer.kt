package app.session

/** How the container's session files travel: [encrypted] data file and video (the default). */
class DataTransfer {
    @Volatile @JvmField var encrypted: Boolean = true
}
