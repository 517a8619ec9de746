/*
 * Caches an 8x8 set of squares marked by a subclass's onSquare for one starting square at a time,
 * and recomputes only when a different square is scanned. Because the cache is keyed on the square
 * alone, callers must reset after the position changes.
 */
package app.chess;

public abstract class MoveScanner {
    public final boolean[][] marked;
    public final Square lastScan;

    public final void reset() {
        // Forgets the cached start, so the next scan of any on-board square recomputes.
        lastScan.set((byte) -1, (byte) -1);
    }

    public abstract boolean isKingAttacked(Board board, int side);

    public abstract void onSquare(Game board, int rank, int file);

    public final boolean isMarked(Game board, int startRank, int startFile, int rank, int file) {
        scan(board, startRank, startFile);
        return marked[rank][file];
    }

    public final void mark(int i, int j) {
        marked[i][j] = true;
    }

    public final void scan(Game board, int startRank, int startFile) {
        // The marks of the last scanned square are kept until another square is scanned
        if (lastScan.row == startRank && lastScan.col == startFile) {
            return;
        }

        int i = 0;
        do {
            int j = 0;

            do {
                marked[i][j] = false;

            } while (++j <= 7);

        } while (++i <= 7);

        // An off-board start clears the marks and is recorded without calling onSquare.
        if (startRank >= 0 && startRank < 8 && startFile >= 0 && startFile < 8) {
            onSquare(board, startRank, startFile);
        }

        lastScan.set(startRank, startFile);
    }

    public MoveScanner() {
        boolean[][] rows = new boolean[8][];

        for (int length = 0; length < 8; length++) {
            rows[length] = new boolean[8];
        }

        marked = rows;
        lastScan = new Square(-1, -1);
    }
}
