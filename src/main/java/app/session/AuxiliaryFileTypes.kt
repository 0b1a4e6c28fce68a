package app.session

/**
 * The file types [ModularFileUploader] sends through [AuxiliaryFileUploader]: they bypass the
 * mobile-data decision and the cancellation checks that session data and video go through.
 */
internal object AuxiliaryFileTypes {
    val types: Set<FileType> = setOf(FileType.ICON, FileType.BUNDLE, FileType.DEBUG_LOG)
}
