package app.session;

/**
 * How a frame's colour components map to planes: for each component its plane and its horizontal
 * and vertical subsampling shifts.
 */
public final class Layout {
    public static final Layout YUV420 = new Layout(new int[]{0, 1, 2}, new int[]{0, 1, 1}, new int[]{0, 1, 1});
    public static final Layout YUV422 = new Layout(new int[]{0, 1, 2}, new int[]{0, 1, 1}, new int[]{0, 0, 0});
    public static final Layout YUV444 = new Layout(new int[]{0, 1, 2}, new int[]{0, 0, 0}, new int[]{0, 0, 0});

    public final int componentCount;
    public final int[] planeIndex;
    public final int[] widthShift;
    public final int[] heightShift;

    private Layout(int[] planeIndex, int[] widthShift, int[] heightShift) {
        this.componentCount = planeIndex.length;
        this.planeIndex = planeIndex;
        this.widthShift = widthShift;
        this.heightShift = heightShift;
    }
}
