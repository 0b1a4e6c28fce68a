package app.session

/** The two upload phases of a session in SessionUploadExecutor: the data file, then the video. */
enum class FileType2 { DATA, VIDEO }
