/*
 * Holds an 8x8 grid of bytes where each cell packs a piece type in the high bits and a color in
 * the low two bits, with 0 for an empty cell. Pieces are placed with setPiece, moved with
 * movePiece and located with findPiece. saveState and restoreSaved copy the grid and the en
 * passant square into and out of a second buffer, so a position can be tried and rolled back. The
 * shared Factory builds the starting grid and swaps colors.
 */
package app.chess;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Board {

    public final byte[][] squares;
    public Square enPassant;

    public static final Factory factory;
    public Square savedEnPassant;
    public byte[][] savedSquares;

    public Board() {
        // (-1, -1) lies outside the grid, so no in-range move matches it in movePiece.
        enPassant = new Square(-1, -1);

        squares = new byte[8][];

        for (int i = 0; i < 8; i++) {
            squares[i] = new byte[8];
        }
    }

    public Board(byte[][] nsquares, DefaultConstructorMarker marker) {
        this(nsquares);
    }

    public final Square movePiece(int fromRank, int fromFile, int toRank, int toFile) {
        // The type is read before the copy because the source cell is cleared right after it.
        int piece = getSquares()[fromRank][fromFile] >> 2;

        squares[toRank][toFile] = squares[fromRank][fromFile];

        getSquares()[fromRank][fromFile] = 0;
        Square enPassant;

        // A pawn landing next to the en passant square removes the captured pawn
        if (piece == 6 && toRank == this.enPassant.row && fromFile == this.enPassant.col) {
            // Only this branch clears a second cell, and the returned square tells the caller
            // which cell was emptied; null means no extra cell was cleared.
            getSquares()[this.enPassant.row][this.enPassant.col] = 0;
            enPassant = this.enPassant;
        } else
            enPassant = null;
        return enPassant;

    }

    public final byte[][] getSquares() {
        return squares;
    }

    public final int getColor(int rank, int file) {
        return getSquares()[rank][file] & 3;
    }

    public final Square getEnPassant() {
        return enPassant;
    }

    public Board(byte[][] initialSquares) {
        enPassant = new Square(-1, -1);
        squares = initialSquares;
    }

    public final Square findPiece(int piece, int color) {
        // Worked example: type 5 with color 1 gives (5 << 2) | 1 = 21, the byte found at
        // squares[0][7] in the starting grid. The search goes row by row and returns the first
        // exact match, or null if there is none.
        byte mask = (byte) ((piece << 2) | color);
        int rank = 0;

        do {
            int file = 0;

            do {
                if (squares[rank][file] == mask) {
                    return new Square(rank, file);
                }
            } while (++file < 8);

        } while (++rank < 8);

        return null;
    }

    public final int getPieceType(int row, int column) {
        return (getSquares()[row][column] >> 2);
    }

    public static final class Factory {
        /**
         * Each inner array is one first-index row; 22 decodes as type 5 with color 2, and 25 as
         * type 6 with color 1.
         */
        public final Board createStart() {
            return new Board(new byte[][]{
                    new byte[]{22, 26, 0, 0, 0, 0, 25, 21}
                    , new byte[]{18, 26, 0, 0, 0, 0, 25, 17},
                    new byte[]{14, 26, 0, 0, 0, 0, 25, 13},
                    new byte[]{10, 26, 0, 0,
                            0, 0, 25, 9},
                    new byte[]{6, 26, 0, 0,
                            0, 0, 25, 5},
                    new byte[]{14, 26, 0, 0,
                            0, 0, 25, 13},
                    new byte[]{18, 26, 0, 0, 0, 0, 25, 17}, new byte[]{22, 26,
                    0, 0, 0, 0, 25, 21}}, (DefaultConstructorMarker) null);
        }

        /**
         * Swaps colors 1 and 2; any other value, such as 0, comes back unchanged.
         */
        public final int opposite(int color) {
            int result;
            switch (color) {
                case 1:
                    result = 2;
                    break;
                case 2:
                    result = 1;
                    break;
                default:
                    result = color;
            }

            return result;
        }

        public Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }

    public final void restoreSaved() {
        // Throws until saveState has run at least once.
        if (savedSquares == null) {
            throw new RuntimeException("No saved board to restore.");
        } else {
            // A null saved square falls back to the off-board (-1, -1).
            enPassant = savedEnPassant == null ? new Square(-1, -1) : savedEnPassant;
            int rank = 0;

            do {
                // Copies into the existing row arrays, so references to squares stay valid.
                System.arraycopy(savedSquares[rank], 0, squares[rank], 0, 8);
            } while (++rank < 8);
        }
    }

    public final void saveState() {
        // The buffer is allocated on the first save and reused afterwards, so each save overwrites
        // the previous one.
        if (savedSquares == null) {
            savedSquares = new byte[8][];

            for (int i = 0; i < 8; i++) {
                savedSquares[i] = new byte[8];
            }
        }

        savedEnPassant = enPassant;
        int rank = 0;

        do {
            System.arraycopy(squares[rank], 0, savedSquares[rank], 0, 8);
        } while (++rank < 8);

    }

    static {
        factory = new Factory((DefaultConstructorMarker) null);
    }

    public final void setPiece(int row, int column, int piece, int color) {
        // The result must fit a signed byte, so types above 31 would wrap.
        getSquares()[row][column] = (byte) ((piece << 2) | color);
    }
}
