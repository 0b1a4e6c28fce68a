/*
 * Holds a frame as up to four int arrays, one per plane index named in the Layout. create sums
 * each component's subsampled size into its plane and allocates only non-empty planes; scaledWidth
 * and scaledHeight apply the Layout shifts stored at the given index.
 */
package app.session;

public final class Planes {
    public final int width;
    public final int height;
    public final int[][] planes;
    public final Layout config;
    public Planes(int width, int height, int[][] planes, Layout cfg) {
        this.width = width;
        this.height = height;
        this.planes = planes;
        this.config = cfg;
    }

    public static Planes create(int width, int height, Layout cfg) {
        int[] plane_heights = new int[4];
        int i = 0;
        while (i < cfg.componentCount) {
            int plane = cfg.planeIndex[i];
            // Example: an 8x4 frame with widthShift 1 and heightShift 1 adds (8 >> 1) * (4 >> 1) =
            // 8 ints.
            plane_heights[plane] = plane_heights[plane] + (width >> cfg.widthShift[i]) * (height >> cfg.heightShift[i]);
            ++i;
        }
        int n_planes = 0;
        for (int px : plane_heights) {
            n_planes += px != 0 ? 1 : 0;
        }
        int[][] arr = new int[n_planes][];
        int idx = 0;
        for (int size : plane_heights) {
            // Empty plane indexes are dropped, so any later planes move down in the array.
            if (size == 0) continue;
            arr[idx++] = new int[size];
        }
        return new Planes(width, height, arr, cfg);
    }

    public final int scaledWidth(int plane) {
        return width >> this.config.widthShift[plane];
    }

    public final int scaledHeight(int plane) {
        return height >> this.config.heightShift[plane];
    }
}
