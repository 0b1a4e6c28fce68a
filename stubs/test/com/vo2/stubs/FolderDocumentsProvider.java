// Stand-in for the storage-access provider of a USB-attached device (on a phone, the system's
// external-storage documents provider serving the device's volume): serves a real folder as
// documents. A document id is the path below the folder, so a child's id starts with its
// parent's id and "/".
package com.vo2.stubs;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FolderDocumentsProvider extends DocumentsProvider {
  private static final String[] COLUMNS = {
    Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE,
    Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS
  };
  private final File folder;

  public FolderDocumentsProvider(File folder) {
    this.folder = folder;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  private File file(String documentId) throws FileNotFoundException {
    File file = new File(folder, documentId);
    if (!file.exists()) throw new FileNotFoundException(documentId);
    return file;
  }

  private void addRow(MatrixCursor cursor, String documentId) throws FileNotFoundException {
    File file = file(documentId);
    boolean dir = file.isDirectory();
    cursor.newRow()
        .add(Document.COLUMN_DOCUMENT_ID, documentId)
        .add(Document.COLUMN_DISPLAY_NAME, file.getName())
        .add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : "application/octet-stream")
        .add(Document.COLUMN_SIZE, file.length())
        .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
        .add(
            Document.COLUMN_FLAGS,
            Document.FLAG_SUPPORTS_DELETE
                | (dir ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE));
  }

  @Override
  public Cursor queryRoots(String[] projection) {
    return new MatrixCursor(projection);
  }

  @Override
  public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
    MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
    addRow(cursor, documentId);
    return cursor;
  }

  @Override
  public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder)
      throws FileNotFoundException {
    MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
    String[] names = file(parentId).list();
    if (names != null) {
      for (String name : names) addRow(cursor, parentId + "/" + name);
    }
    return cursor;
  }

  @Override
  public boolean isChildDocument(String parentId, String documentId) {
    return documentId.startsWith(parentId + "/");
  }

  @Override
  public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
      throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public String createDocument(String parentId, String mimeType, String displayName)
      throws FileNotFoundException {
    File created = new File(file(parentId), displayName);
    try {
      boolean made = Document.MIME_TYPE_DIR.equals(mimeType) ? created.mkdir() : created.createNewFile();
      if (!made) throw new FileNotFoundException(displayName);
    } catch (IOException e) {
      throw new FileNotFoundException(e.getMessage());
    }
    return parentId + "/" + displayName;
  }

  @Override
  public void deleteDocument(String documentId) throws FileNotFoundException {
    if (!file(documentId).delete()) throw new FileNotFoundException(documentId);
  }
}
