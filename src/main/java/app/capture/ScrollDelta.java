/*
 * Immutable two-dimensional scroll offset with its Euclidean length and value equality.
 */
package app.capture;

public final class ScrollDelta {
    private final float dx;
    private final float dy;

    public ScrollDelta(float dx, float dy) {
        this.dx = dx;
        this.dy = dy;
    }

    public final float getDx() {
        return this.dx;
    }

    public final float getDy() {
        return this.dy;
    }

    public final float getLength() {
        // Length is the square root of dx² + dy², computed in double and narrowed to float. dx 3
        // and dy 4 give 5.
        return (float) Math.sqrt((double) ((this.dy * this.dy) + (this.dx * this.dx)));
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ScrollDelta)) {
            return false;
        }
        ScrollDelta scrollDelta = (ScrollDelta) obj;
        // Float.compare treats NaN components as equal and separates 0.0f from -0.0f, consistent
        // with floatToIntBits in hashCode.
        if (Float.compare(this.dx, scrollDelta.dx) != 0) {
            return false;
        }
        return Float.compare(this.dy, scrollDelta.dy) == 0;
    }

    public int hashCode() {
        return (Float.floatToIntBits(this.dx) * 31) + Float.floatToIntBits(this.dy);
    }

    public String toString() {
        return "ScrollDelta(dx=" + this.dx + ", dy=" + this.dy + ")";
    }
}
