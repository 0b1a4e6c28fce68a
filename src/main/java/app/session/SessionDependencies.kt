/*
 * Builds its own AuxiliaryFileUploader on construction, passing null as the third argument.
 */
package app.session

class SessionDependencies {
    internal val uploader: AuxiliaryFileUploader =
        AuxiliaryFileUploader(
            NetworkTypeProvider(),
            JsonHolder(),
            null
        )
}
