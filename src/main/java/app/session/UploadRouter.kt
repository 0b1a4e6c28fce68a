/*
 * Builds one S3Uploader per uploadable file type and picks the uploader for a given file. Each
 * type pairs a folder key from UploadFolders.FOLDER_NAMES, or a fixed fallback name, with its own
 * content type and file filter. All types share KeyFieldAppender, the key factory and the same
 * HTTP client.
 */
package app.session

import java.io.File

class UploadRouter(val httpUploader: HttpClientHolder) {

    /**
     * This must stay declared above uploaders. Property initializers run in order, so moving it
     * below would pass an unset factory to each S3Uploader.
     */
    val extractorFactory: (String) -> JsonKey = StringKeyFactory
    val uploaders: MutableList<S3Uploader> =
        listOf(
            FileTypeDescriptor(
                fileType = FileType.DATA,
                jsonKey = UploadFolders.FOLDER_NAMES[FileType.DATA] ?: "data",
                contentTypeProvider = MimeTypeResolver,
                canHandle = FileNameKeyMapper,
                prepareFormFields = KeyFieldAppender
            ),
            FileTypeDescriptor(
                fileType = FileType.VIDEO,
                jsonKey = UploadFolders.FOLDER_NAMES[FileType.VIDEO] ?: "video",
                contentTypeProvider = ContentTypeProvider,
                canHandle = FileNameMapper,
                prepareFormFields = KeyFieldAppender
            ),
            FileTypeDescriptor(
                fileType = FileType.ICON,
                jsonKey = UploadFolders.FOLDER_NAMES[FileType.ICON] ?: "icon",
                contentTypeProvider = PngMimeType,
                canHandle = IconFileFilter,
                prepareFormFields = KeyFieldAppender
            ),
            FileTypeDescriptor(
                fileType = FileType.DEBUG_LOG,
                jsonKey = UploadFolders.FOLDER_NAMES[FileType.DEBUG_LOG] ?: "sdklogs",
                contentTypeProvider = PlainTextMimeLambda,
                canHandle = DebugLogFileFilter,
                prepareFormFields = KeyFieldAppender
            ),
            FileTypeDescriptor(
                fileType = FileType.BUNDLE,
                jsonKey = UploadFolders.FOLDER_NAMES[FileType.BUNDLE] ?: "bundle",
                contentTypeProvider = ZipContentTypeResolver,
                canHandle = BundleZipFileFilter,
                prepareFormFields = KeyFieldAppender
            )
        ).map { descriptor ->
            S3Uploader(
                descriptor = descriptor,
                extractorFactory = extractorFactory,
                httpUploader = httpUploader
            )
        }.toMutableList()

    /**
     * Filters are tried in list order (data, video, icon, debug log, bundle), so the first match
     * wins when filters overlap. A null result means no type accepts the file.
     */
    fun findUploader(file: File): S3Uploader? = uploaders.firstOrNull { it.descriptor.canHandle(file) }
}
