/*
 * Reads and writes the global access token held by MapboxOptions.
 */
package app.config2;

import android.content.Context;

import com.mapbox.common.MapboxOptions;

public abstract class AccessTokenKt {
    public static final String getAccessToken(Context context) {
        return MapboxOptions.getAccessToken();
    }

    public static final void setAccessToken(Context context, String accessToken) {
        // A null token is ignored, leaving the current global token in place.
        if (accessToken != null) {
            MapboxOptions.setAccessToken(accessToken);
        }
    }
}
