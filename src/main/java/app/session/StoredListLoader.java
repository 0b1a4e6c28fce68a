/*
 * Loads a comma-separated list of strings stored encrypted in the "UXCamPreferences" shared
 * preferences. It lazily caches the preferences handle and a StringDecryptor in AppKeyPersister's
 * static fields, decrypts the stored value with a Base64-decoded key read from a second
 * preference, or with an empty byte array when that preference is empty, then splits the result on
 * commas.
 */
package app.session;

import android.content.SharedPreferences;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class StoredListLoader {
    public static ArrayList<String> load() {
        // Preferences are opened only when not yet cached and a context exists (mode 0 is
        // private); with neither, load falls through to an empty list.
        if (AppKeyPersister.preferences == null && app.session.BackendSessionStore.getContext() != null) {
            AppKeyPersister.preferences = app.session.BackendSessionStore.getContext().getSharedPreferences("UXCamPreferences", 0);
        }
        SharedPreferences sharedPreferences = AppKeyPersister.preferences;
        String str = "";
        if (sharedPreferences != null && sharedPreferences.contains("")) {
            if (AppKeyPersister.decryptor == null) {
                AppKeyPersister.decryptor = new StringDecryptor();
            }
            StringDecryptor decryptor = AppKeyPersister.decryptor;
            String string = sharedPreferences.getString("", "");
            if (AppKeyPersister.preferences == null && app.session.BackendSessionStore.getContext() != null) {
                AppKeyPersister.preferences = app.session.BackendSessionStore.getContext().getSharedPreferences("UXCamPreferences", 0);
            }
            // Flag 2 is Base64.NO_WRAP.
            String string2 = AppKeyPersister.preferences.getString("", "");
            if (string2 != null && !string2.isEmpty()) {
                str = decryptor.decrypt(string, Base64.decode(string2, 2));
            } else {
                str = decryptor.decrypt(string, new byte[0]);
            }
        }
        // A missing preference, a null decryption result and an empty string all yield a new empty
        // list rather than null.
        if (str == null || str.isEmpty()) {
            return new ArrayList();
        }
        // Copying into an ArrayList makes the result resizable; "a,b" gives [a, b], and split
        // drops trailing empty strings.
        return new ArrayList(Arrays.asList(str.split(",")));
    }
}
