/*
 * A mutable row and column pair whose values always pass through a byte cast when set.
 */
package app.chess;

public final class Square {
    public Square(byte r, byte c) {
        row = r;
        col = c;
    }

    public final void set(byte r, byte c) {
        row = r;
        col = c;
    }

    /**
     * Values are cast to byte first, so 200 is stored as -56.
     */
    public final void set(int r, int c) {
        row = (byte) r;
        col = (byte) c;
    }

    @Override
    public String toString() {
        return "(" + row + ", " + col + ")";
    }

    public int row;
    public int col;

    public Square() {
        this(0, 0);
    }

    public Square(int rank, int file) {
        this((byte) rank, (byte) file);
    }
}
