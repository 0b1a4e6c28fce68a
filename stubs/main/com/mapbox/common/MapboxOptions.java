// Stands in for Mapbox's com.mapbox.common.MapboxOptions (not served by Maven Central): the global
// access token.
package com.mapbox.common;

public final class MapboxOptions {
  private static volatile String accessToken = "";

  private MapboxOptions() {}

  public static String getAccessToken() {
    return accessToken;
  }

  public static void setAccessToken(String token) {
    accessToken = token;
  }
}
