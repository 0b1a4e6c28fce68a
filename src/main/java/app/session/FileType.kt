package app.session

/** The kinds of file a session uploads, each to its own section of the verify data's "s3". */
enum class FileType {
    VIDEO,
    DATA,
    ICON,
    BUNDLE,
    DEBUG_LOG
}
