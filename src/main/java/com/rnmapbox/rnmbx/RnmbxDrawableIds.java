/*
 * Integer Android resource ids for three drawables, held as non-final statics.
 */
package com.rnmapbox.rnmbx;

public abstract class RnmbxDrawableIds {
    public static int mapMarkerIcon = 0x7f07009a;
    public static int userLocationIcon = 0x7f07009b;
    public static int locationPuckIcon = 0x7f07011f;
}
