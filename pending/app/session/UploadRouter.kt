package app.session

import java.io.File

class UploadRouter(val httpUploader: CallFactoryHolder) {

    /**
     * This must stay above uploaders: Kotlin runs property initialisers in order, so moving it
     * below would hand null to every S3Uploader.
     */
    val extractorFactory = StringKeyFactory.instance
    /**
     * One uploader per file type, all sharing the same key factory and HTTP uploader. Each folder
     * name falls back to a literal when UploadFolders has no entry.
     */
    val uploaders: MutableList<S3Uploader> =
        listOf(
            UploadDescriptor(
                type = FileType.DATA,
                folder = UploadFolders.FOLDER_NAMES[FileType.DATA] ?: "data",
                mediaTypeStrategy = MimeTypeResolver,
                fileNameMapper = FileNameKeyMapper.instance,
                filterStrategy = KeyFieldAppender
            ),
            UploadDescriptor(
                type = FileType.VIDEO,
                folder = UploadFolders.FOLDER_NAMES[FileType.VIDEO] ?: "video",
                mediaTypeStrategy = VideoMimeTypeResolver,
                fileNameMapper = FileNameMapper,
                filterStrategy = KeyFieldAppender
            ),
            UploadDescriptor(
                type = FileType.ICON,
                folder = UploadFolders.FOLDER_NAMES[FileType.ICON] ?: "icon",
                mediaTypeStrategy = PngMimeType,
                fileNameMapper = IconFileFilter.instance,
                filterStrategy = KeyFieldAppender
            ),
            UploadDescriptor(
                type = FileType.DEBUG_LOG,
                folder = UploadFolders.FOLDER_NAMES[FileType.DEBUG_LOG] ?: "sdklogs",
                mediaTypeStrategy = PlainTextMimeLambda,
                fileNameMapper = DebugLogFileFilter,
                filterStrategy = KeyFieldAppender
            ),
            UploadDescriptor(
                type = FileType.BUNDLE,
                folder = UploadFolders.FOLDER_NAMES[FileType.BUNDLE] ?: "bundle",
                mediaTypeStrategy = ZipContentTypeResolver,
                fileNameMapper = BundleZipFileFilter,
                filterStrategy = KeyFieldAppender
            )
        ).map { descriptor ->
            S3Uploader(
                descriptor = descriptor,
                extractorFactory = extractorFactory,
                httpUploader = httpUploader
            )
        }.toMutableList()

    /**
     * The first matching descriptor wins, so a file accepted by several filters goes to the
     * earliest in list order. Returns null when no filter accepts the file.
     */
    fun findUploader(file: File): S3Uploader? = uploaders.firstOrNull { it.descriptor.fileNameMapper(file) }
}
