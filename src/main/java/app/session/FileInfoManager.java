/*
 * Builds an OutputTarget from a File, holding its name, any stored backend session id and a status
 * of 2 or 3. applyFileInfo then applies such a target to an UploadSession: it sets the session
 * file, updates the registry's backend id when it has changed, and tracks the file on status 2.
 */
package app.session;

import app.session.BackendSessionStore;

import java.io.File;

public final class FileInfoManager {

    public final FrameMarker storage;

    public FileInfoManager(SessionRegistry storage) {
        this.storage = storage;
    }

    public static OutputTarget fromFile(File file) {
        String fileName = file.getName();

        String backendSessionId = null;
        // The store is read only for a file that exists, and an empty stored id counts as none.
        if (file.exists()) {
            String prop = BackendSessionStore.readBackendSessionId(file);
            if (prop != null && !prop.isEmpty()) {
                backendSessionId = prop;
            }
        }

        // 2 when a stored session id was found, otherwise 3; a missing file name always gives 3
        int result = 3;
        if (backendSessionId != null && !backendSessionId.isEmpty()) {
            result = 2;
        }
        if (fileName == null || fileName.isEmpty()) {
            result = 3;
        }

        return new OutputTarget(fileName, backendSessionId, result, file);
    }

    public final void applyFileInfo(OutputTarget info, UploadSession session) {
        String sessionId = session.localSessionId;

        File file = info.file;
        if (file != null) {
            session.setSessionFile(file);
        }

        String mime = info.mimeType;
        // sessionId is the local id, and a null, empty or unchanged value leaves the registry
        // untouched.
        if (mime != null && !mime.isEmpty() && !info.mimeType.equals(session.backendSessionId)) {
            ((SessionRegistry) this.storage).updateBackendSessionId(sessionId, info.mimeType, file);
        }

        if (info.index == 2) {
            ((SessionRegistry) this.storage).trackFile(file);
        }
    }
}
