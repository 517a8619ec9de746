/*
 * Computes the legal target squares of the piece on one board square and tests whether a side's
 * king is under attack. Each square value keeps the side in its low two bits (0 for empty) and the
 * piece type in the bits above. onSquare first sets pseudo-legal targets in the inherited marked
 * grid through markIfTarget and the ray helpers. It then plays each marked move on the board and
 * keeps the mark only if isKingAttacked finds the mover's king safe. isKingAttacked matches enemy
 * knights, pawns and king by exact square value, then walks the eight rays with scanSquare. Each
 * trial move is paired with saveState and restoreSaved.
 */
package app.chess;

public final class PieceMoveGenerator extends MoveScanner {
    /**
     * Fills marked for the piece at [row][col]; an empty square (side 0) returns at once and marks
     * nothing. The case labels use type 1 king, 2 queen, 3 bishop, 4 knight, 5 rook, 6 pawn.
     */
    @Override
    public void onSquare(Game game, int row, int col) {
        Board b = game.getCells();
        // Example: a value of 0x19 gives side 1 and type 6, a pawn.
        int side = b.getSquares()[row][col] & 3;
        int type = b.getSquares()[row][col] >> 2;
        if (side == 0) return;
        switch (type) {
            // Neighbors pass the pawn flag true, so empty squares and squares whose color is not
            // the side to move are marked; off-board offsets mark nothing.
            case 1:
                // king — 8 neighbors + castle
                markIfEmpty(game, row - 1, col - 1, true);
                markIfEmpty(game, row - 1, col, true);
                markIfEmpty(game, row - 1, col + 1, true);
                markIfEmpty(game, row, col - 1, true);
                markIfEmpty(game, row, col + 1, true);
                markIfEmpty(game, row + 1, col - 1, true);
                markIfEmpty(game, row + 1, col, true);
                markIfEmpty(game, row + 1, col + 1, true);


                // Castling is tried only when the king is not in check now; each square it crosses
                // is then tested by stepping the king onto it.
                if (!isKingAttacked(b, side)) {
                    // row0 is the home value of the second index: 7 for side 1, 0 otherwise. left
                    // and right pick the flag bits passed to hasFlag: 2 and 1 for side 1, 8 and 4
                    // for the other side.
                    int row0 = (side == 1 ? 7 : 0);
                    int left = (side == 1 ? 2 : 8);
                    int right = (side == 1 ? 1 : 4);

                    // The king must stand on [4][row0]; along that line index 7 holds the
                    // short-side rook and index 0 the long-side rook.
                    if (row == 4 && col == row0) {
                        // Short castling needs the right flag, a same-side rook (type 5) on
                        // [7][row0], and empty squares on [5] and [6].
                        if (game.hasFlag(right) && (b.getSquares()[7][row0] >> 2) == 5 && (b.getSquares()[7][row0] & 3) == side
                                && (b.getSquares()[5][row0] & 3) == 0
                                && (b.getSquares()[6][row0] & 3) == 0) {
                            // The king moves one square at a time, so if [5][row0] is attacked the
                            // step to [6] is never tried; restoreSaved undoes both steps before
                            // the board is read again.
                            b.saveState();
                            b.movePiece(4, row0, 5, row0);
                            if (!isKingAttacked(b, side)) {
                                b.movePiece(5, row0, 6, row0);
                                if (!isKingAttacked(b, side)) mark(6, row0);
                            }
                            b.restoreSaved();
                        }
                        // Long castling also needs [1] to be empty, but only [3] and [2] are
                        // tested for attack because the king never lands on [1].
                        if (game.hasFlag(left) && (b.getSquares()[0][row0] >> 2) == 5 && (b.getSquares()[0][row0] & 3) == side
                                && (b.getSquares()[1][row0] & 3) == 0
                                && (b.getSquares()[2][row0] & 3) == 0
                                && (b.getSquares()[3][row0] & 3) == 0) {
                            b.saveState();
                            b.movePiece(4, row0, 3, row0);
                            if (!isKingAttacked(b, side)) {
                                b.movePiece(3, row0, 2, row0);
                                if (!isKingAttacked(b, side)) mark(2, row0);
                            }
                            b.restoreSaved();
                        }
                    }
                }
                break;
            case 2:
                // queen — rook + bishop
                markStraights(game, row, col);
                markDiagonals(game, row, col);
                break;
            case 3:
                // bishop
                markDiagonals(game, row, col);
                break;
            // Jumps past the edge fail the bounds test in markIfTarget and are ignored, so no
            // offset needs a check here.
            case 4:
                // knight
                markIfEmpty(game, row + 2, col + 1, true);
                markIfEmpty(game, row + 2, col - 1, true);
                markIfEmpty(game, row - 2, col + 1, true);
                markIfEmpty(game, row - 2, col - 1, true);
                markIfEmpty(game, row + 1, col + 2, true);
                markIfEmpty(game, row + 1, col - 2, true);
                markIfEmpty(game, row - 1, col + 2, true);
                markIfEmpty(game, row - 1, col - 2, true);
                break;
            case 5:
                // rook
                markStraights(game, row, col);
                break;
            case 6:
                // pawn
                Square t = b.getEnPassant();
                // Side-1 pawns move toward a lower second index and start on 6; the other side
                // moves up from 1.
                if (side == 1) {
                    // Forward steps pass pawn=false, so only empty squares count. The double step
                    // is tried only when the single-step square was empty.
                    if (markIfEmpty(game, row, col - 1, false) && col == 6) {
                        markIfEmpty(game, row, col - 2, false);
                    }
                    // A diagonal is marked only when its color equals 2, the opposing side, so
                    // empty diagonals are skipped.
                    markIfTarget(game, row - 1, col - 1, 2, true);
                    markIfTarget(game, row + 1, col - 1, 2, true);
                    if (row - 1 == t.row && col == t.col) markIfEmpty(game, row - 1, col - 1, true);
                    else if (row + 1 == t.row && col == t.col) markIfEmpty(game, row + 1, col - 1, true);
                } else {
                    if (markIfEmpty(game, row, col + 1, false) && col == 1) {
                        markIfEmpty(game, row, col + 2, false);
                    }
                    // Mirror of side 1: a diagonal capture needs color 1.
                    markIfTarget(game, row - 1, col + 1, 1, true);
                    markIfTarget(game, row + 1, col + 1, 1, true);

                    if (row - 1 == t.row && col == t.col) markIfEmpty(game, row - 1, col + 1, true);
                    else if (row + 1 == t.row && col == t.col) markIfEmpty(game, row + 1, col + 1, true);
                }
                break;
        }
        // Legality filter: each marked target is played on the board, and its mark is cleared if
        // the mover's king is then attacked. Restoring after every trial lets each trial start
        // from the same position.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                if (marked[i][j]) {
                    b.saveState();
                    b.movePiece(row, col, i, j);
                    marked[i][j] = !isKingAttacked(b, side);
                    b.restoreSaved();
                }
            }
        }
    }

    /**
     * Returns false when findPiece finds no type-1 piece for side. Attack tests run from the
     * cheapest to the most costly and return at the first hit.
     */
    @Override
    public boolean isKingAttacked(Board b, int side) {
        Square p = b.findPiece(1, side);
        if (p == null) return false;
        int row = p.row;
        int col = p.col;
        // Used as the opposing color code: scanSquare compares it with a square's low two bits.
        int enemyWithPromo = Board.factory.opposite(side);

        // The non-short-circuit | evaluates every term, but the && inside each term stops the
        // array read when the square is off the board. 0x10 is knight type 4 shifted left by 2.
        boolean result = ((row + 2 >= 0 && row + 2 < 8 && col + 1 >= 0 && col + 1 < 8) && b.getSquares()[row + 2][col + 1] == (byte) (enemyWithPromo | 0x10)) |
                ((row + 2 >= 0 && row + 2 < 8 && col - 1 >= 0 && col - 1 < 8) && b.getSquares()[row + 2][col - 1] == (byte) (enemyWithPromo | 0x10)) |
                ((row - 2 >= 0 && row - 2 < 8 && col + 1 >= 0 && col + 1 < 8) && b.getSquares()[row - 2][col + 1] == (byte) (enemyWithPromo | 0x10)) |
                ((row - 2 >= 0 && row - 2 < 8 && col - 1 >= 0 && col - 1 < 8) && b.getSquares()[row - 2][col - 1] == (byte) (enemyWithPromo | 0x10)) |
                ((row + 1 >= 0 && row + 1 < 8 && col + 2 >= 0 && col + 2 < 8) && b.getSquares()[row + 1][col + 2] == (byte) (enemyWithPromo | 0x10)) |
                ((row + 1 >= 0 && row + 1 < 8 && col - 2 >= 0 && col - 2 < 8) && b.getSquares()[row + 1][col - 2] == (byte) (enemyWithPromo | 0x10)) |
                ((row - 1 >= 0 && row - 1 < 8 && col + 2 >= 0 && col + 2 < 8) && b.getSquares()[row - 1][col + 2] == (byte) (enemyWithPromo | 0x10)) |
                ((row - 1 >= 0 && row - 1 < 8 && col - 2 >= 0 && col - 2 < 8) && b.getSquares()[row - 1][col - 2] == (byte) (enemyWithPromo | 0x10));

        if (result) return true;

        // Enemy pawns attack from one step behind on the second index. For a side-1 king at
        // [4][3], pawnCol is 2, so [3][2] and [5][2] are checked. 0x18 is pawn type 6 shifted
        // left; 0x04 is king type 1 shifted left.
        int pawnCol = (side == 1 ? -1 : 1) + col;
        result |= ((row - 1 >= 0 && row - 1 < 8 && pawnCol >= 0 && pawnCol < 8) && b.getSquares()[row - 1][pawnCol] == (byte) (enemyWithPromo | 0x18)) |
                ((row + 1 >= 0 && row + 1 < 8 && pawnCol >= 0 && pawnCol < 8) && b.getSquares()[row + 1][pawnCol] == (byte) (enemyWithPromo | 0x18)) |
                ((row + 1 >= 0 && row + 1 < 8 && col - 1 >= 0 && col - 1 < 8) && b.getSquares()[row + 1][col - 1] == (byte) (enemyWithPromo | 0x04)) |
                ((row + 1 >= 0 && row + 1 < 8 && col + 1 >= 0 && col + 1 < 8) && b.getSquares()[row + 1][col + 1] == (byte) (enemyWithPromo | 0x04)) |
                ((row + 1 >= 0 && row + 1 < 8 && col >= 0 && col < 8) && b.getSquares()[row + 1][col] == (byte) (enemyWithPromo | 0x04)) |
                ((row - 1 >= 0 && row - 1 < 8 && col - 1 >= 0 && col - 1 < 8) && b.getSquares()[row - 1][col - 1] == (byte) (enemyWithPromo | 0x04)) |
                ((row - 1 >= 0 && row - 1 < 8 && col + 1 >= 0 && col + 1 < 8) && b.getSquares()[row - 1][col + 1] == (byte) (enemyWithPromo | 0x04)) |
                ((row - 1 >= 0 && row - 1 < 8 && col >= 0 && col < 8) && b.getSquares()[row - 1][col] == (byte) (enemyWithPromo | 0x04)) |
                ((row >= 0 && row < 8 && col - 1 >= 0 && col - 1 < 8) && b.getSquares()[row][col - 1] == (byte) (enemyWithPromo | 0x04)) |
                ((row >= 0 && row < 8 && col + 1 >= 0 && col + 1 < 8) && b.getSquares()[row][col + 1] == (byte) (enemyWithPromo | 0x04));

        if (result) return true;

        // straight lines
        for (int i = row - 1; i >= 0; i--) {
            // Orthogonal rays use scanRayAttack, which matches rook or queen. side ends the ray at
            // the edge or at the first blocker, and 0 means an empty square, so the walk goes on.
            int res = scanRayAttack(b, i, col, side, enemyWithPromo);
            if (res == side) break;
            if (res == enemyWithPromo) return true;
        }
        for (int i = row + 1; i <= 7; i++) {
            int res = scanRayAttack(b, i, col, side, enemyWithPromo);
            if (res == side) break;
            if (res == enemyWithPromo) return true;
        }
        for (int i = col - 1; i >= 0; i--) {
            int res = scanRayAttack(b, row, i, side, enemyWithPromo);
            if (res == side) break;
            if (res == enemyWithPromo) return true;
        }
        for (int i = col + 1; i <= 7; i++) {
            int res = scanRayAttack(b, row, i, side, enemyWithPromo);
            if (res == side) break;
            if (res == enemyWithPromo) return true;
        }
        // diagonals
        for (int i = 0; i <= 7; i++) {
            // Diagonal rays use scanRay, which matches bishop or queen. The bound of 7 is never
            // the stop, because by i = 7 the square is off the board and scanSquare returns side.
            int res = scanRay(b, row - 1 - i, col - 1 - i, side, enemyWithPromo);
            if (res == side) break;
            if (res == enemyWithPromo) return true;
        }

        for (int i = 0; i <= 7; i++) {
            int res = scanRay(b, row + 1 + i, col - 1 - i, side, enemyWithPromo);
            if (res == side) break;
            if (res == enemyWithPromo) return true;
        }

        for (int i = 0; i <= 7; i++) {
            int res = scanRay(b, row - 1 - i, col + 1 + i, side, enemyWithPromo);
            if (res == side) break;
            if (res == enemyWithPromo) return true;
        }

        for (int i = 0; i <= 7; i++) {
            int res = scanRay(b, row + 1 + i, col + 1 + i, side, enemyWithPromo);
            if (res == side) break;
            if (res == enemyWithPromo) return true;
        }
        return false;
    }

    public final int scanRay(final Board b, int row, int col, int side, int enemyWithPromo) {
        return scanSquare(b, row, col, side, enemyWithPromo, false);
    }

    public final int scanRayAttack(final Board b, int row, int col, int side, int enemyWithPromo) {
        return scanSquare(b, row, col, side, enemyWithPromo, true);
    }

    // Returns 'side' if the scan should stop (off the board, own piece, or a non-matching enemy piece),
    // 'enemyWithPromo' if a matching enemy piece is found, or 0 if the square is empty.
    public final int scanSquare(final Board b, int row, int col, int side, int enemyWithPromo, boolean straight) {
        // An off-board square returns side, which ends every ray loop at the edge.
        if (!(row >= 0 && row < 8 && col >= 0 && col < 8)) return side;
        int square = b.getSquares()[row][col];
        int color = square & 3;
        if (color == side) return side;
        int type = square >> 2;
        if (color != enemyWithPromo) return 0;
        // With straight true, a queen or rook is matched (straight lines); with false, a bishop
        // or queen (diagonals).
        boolean matchesPiece = straight
                ? (type == 2 || type == 5)
                : (type == 3 || type == 2);
        return matchesPiece ? enemyWithPromo : side;
    }

    /**
     * Marks the square and returns true when its color equals target. With target 0 and the pawn
     * flag set, a square whose color differs from the game's side to move is also marked but
     * returns false, which ends a sliding ray on a capture. Off-board squares return false.
     */
    public final boolean markIfTarget(Game g, int row, int col, int target, boolean pawn) {
        Board b = g.getCells();
        if (!(row >= 0 && row < 8 && col >= 0 && col < 8)) return false;
        int color = b.getSquares()[row][col] & 3;
        if (color == target) {
            marked[row][col] = true;
            return true;
        }
        if (target == 0 && pawn && color != g.getSideToMove()) {
            marked[row][col] = true;
        }
        return false;
    }

    public final boolean markIfEmpty(Game g, int r, int c, boolean pawn) {
        return markIfTarget(g, r, c, 0, pawn);
    }

    public final void markDiagonals(Game g, int row, int col) {
        // Each walk continues while markIfEmpty reports an empty square; i++ < 8 caps the steps.
        // From [2][2], the first walk marks [1][1] and [0][0], then stops off the board.
        for (int i = 0; markIfEmpty(g, row - 1 - i, col - 1 - i, true) && i++ < 8; ) ;
        for (int i = 0; markIfEmpty(g, row + 1 + i, col - 1 - i, true) && i++ < 8; ) ;
        for (int i = 0; markIfEmpty(g, row - 1 - i, col + 1 + i, true) && i++ < 8; ) ;
        for (int i = 0; markIfEmpty(g, row + 1 + i, col + 1 + i, true) && i++ < 8; ) ;
    }

    public final void markStraights(Game g, int row, int col) {
        // The post-decrement passes the current index, then moves i. The ray ends on a non-empty
        // square or when i leaves 0..7; from row 3 it tests rows 2, 1 and 0.
        for (int i = row - 1; markIfEmpty(g, i--, col, true) && i >= 0; ) ;
        for (int i = row + 1; markIfEmpty(g, i++, col, true) && i <= 7; ) ;
        for (int i = col - 1; markIfEmpty(g, row, i--, true) && i >= 0; ) ;
        for (int i = col + 1; markIfEmpty(g, row, i++, true) && i <= 7; ) ;

    }

}
