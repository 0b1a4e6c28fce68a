/*
 * Resolves a session's file and creates its folder if needed. A null or empty id falls back to the
 * current lifecycle state's name, or to an empty id when there is no lifecycle manager or no name.
 */
package app.session;

import app.session.FileNameProvider;

import java.io.File;

public abstract class SessionFolders {
    public static File sessionDir(String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) {
            String currentSessionId;
            if (LifecycleManager.getInstance() != null) {
                currentSessionId = ((LifecycleState) LifecycleManager.getInstance().getState().getValue()).getName();
            } else {
                currentSessionId = null;
            }
            if (currentSessionId == null) {
                currentSessionId = "";
            }
            sessionId = currentSessionId;
        }
        Boolean newStorage = Boolean.TRUE;
        // Both the folder path and the file name use the new-storage variant.
        File file = new File(FileNameProvider.folderPath(sessionId, newStorage));
        File dir = file;
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(file, FileNameProvider.fileName(newStorage));
    }
}
