package app.session

/** The section of the verify response's "s3" object that holds each file type's upload target. */
object UploadFolders {
    @JvmField
    val FOLDER_NAMES: Map<FileType, String> = mapOf(
        FileType.DATA to "data",
        FileType.VIDEO to "video",
        FileType.ICON to "icon",
        FileType.BUNDLE to "bundle",
        FileType.DEBUG_LOG to "sdklogs"
    )
}
