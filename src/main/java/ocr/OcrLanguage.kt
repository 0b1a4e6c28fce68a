package ocr

/**
 * The script the AI text pass recognises.
 */
enum class OcrLanguage {
    LATIN
}
