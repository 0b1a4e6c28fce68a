// Stand-in for two behaviours of the framework's ContentResolver that Robolectric's resolver
// lacks: since Android O a selection-style query reaches the provider as a query Bundle (the only
// form a DocumentsProvider accepts), and the persisted URI grants come back from the system as a
// fresh list, so a caller may release grants while walking it. Everything else stays Robolectric's.
package com.vo2.stubs;

import android.content.ContentResolver;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class ShadowSystemResolver extends ShadowContentResolver {
  @Implementation
  @Override
  protected Cursor query(
      Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return query(uri, projection, selection, selectionArgs, sortOrder, null);
  }

  @Implementation
  @Override
  protected Cursor query(
      Uri uri,
      String[] projection,
      String selection,
      String[] selectionArgs,
      String sortOrder,
      CancellationSignal cancellationSignal) {
    return query(
        uri,
        projection,
        ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder),
        cancellationSignal);
  }

  @Implementation
  @Override
  protected List<UriPermission> getPersistedUriPermissions() {
    return new ArrayList<>(super.getPersistedUriPermissions());
  }
}
