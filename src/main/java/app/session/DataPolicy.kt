package app.session

/**
 * The upload data policy a [ModularFileUploader] is built with and hands on to the uploaders it
 * creates for a folder's files.
 */
internal class DataPolicy
