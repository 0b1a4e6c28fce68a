/*
 * Immutable row/column pair with value equality on both fields.
 */
package app.session;

public final class Coordinate {
    public final int column;
    public final int row;

    public Coordinate(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Coordinate coordinate = (Coordinate) obj;
        return this.column == coordinate.column && this.row == coordinate.row;
    }

    public final int hashCode() {
        // Row 2, column 3 gives (3 + 31) * 31 + 2 = 1056; equal coordinates always produce equal
        // hashes.
        return ((this.column + 31) * 31) + this.row;
    }
}
