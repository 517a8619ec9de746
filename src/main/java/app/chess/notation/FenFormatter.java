/*
 * Builds a FEN string for the first game in the list. It scans the board's 8x8 array row by row,
 * run-length encodes empty squares and maps each piece code to its letter. It then adds side to
 * move, castling rights, en passant square, moves since capture and a move number, stopping after
 * detailLevel fields when detailLevel is 2 to 5. Any other accepted level yields all six fields.
 * Exceptions, including ParserException for an unknown piece code, are rethrown unchanged.
 */
package app.chess.notation;

import app.chess.Board;
import app.chess.Game;
import app.chess.Square;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.zalneza.chesslib.chess.parsers.ParserException;

/**
 * Creates a FEN string. The FEN can be limited to certain detail levels if applicable.
 */
public final class FenFormatter extends NotationFormatter {
    public static final Companion companion = new Companion(null);
    /**
     * Number of space-separated FEN fields to emit: 2 to 5 truncate, while negative values or
     * values above 5 give all six.
     */
    public final int detailLevel;

    public FenFormatter(int i) {
        this.detailLevel = i;
        // The shortest output already has two fields, placement and side to move, so 0 and 1 are
        // rejected.
        if (i == 0 || i == 1) {
            throw new IllegalArgumentException("Number of components cannot be 0 or 1");
        }
    }

    /**
     * With mask bit 1 set, -1 is used, which matches none of the truncation checks and so gives
     * the full six-field FEN.
     */
    public /* synthetic */ FenFormatter(int i, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this((mask & 1) != 0 ? -1 : i);
    }

    @Override
    public String format(List<Game> list) {
        try {
            Game game = list.get(0);
            Board board = game.getCells();
            StringBuilder stringBuilder = new StringBuilder(64);
            // Row 0 is written first, and the rank digit is 7 - row + 1, so it is rank 8; the en
            // passant digit uses the same mapping.
            int row = 0;
            while (true) {
                int nextRow = row + 1;
                int col = 0;
                // Consecutive empty squares are counted so a run becomes one digit, e.g. three
                // empties then a white knight give "3N".
                int emptyCount = 0;
                while (true) {
                    int nextCol = col + 1;
                    // Low two bits hold the color (0 = empty, 1 = white), the rest the piece type
                    int color = board.getSquares()[col][row] & 3;
                    if (color == 0) {
                        emptyCount++;
                    } else {
                        if (emptyCount > 0) {
                            stringBuilder.append(emptyCount);
                            emptyCount = 0;
                        }
                        // Piece codes: 1 king, 2 queen, 3 bishop, 4 knight, 5 rook, 6 pawn; any
                        // other value aborts. Color 1 is uppercase and any other nonzero color
                        // lowercase.
                        int pieceType = board.getSquares()[col][row] >> 2;
                        if (pieceType != 6) {
                            if (pieceType == 1) {
                                stringBuilder.append(color == 1 ? 'K' : 'k');
                            } else if (pieceType == 2) {
                                stringBuilder.append(color == 1 ? 'Q' : 'q');
                            } else if (pieceType == 4) {
                                stringBuilder.append(color == 1 ? 'N' : 'n');
                            } else if (pieceType == 3) {
                                stringBuilder.append(color == 1 ? 'B' : 'b');
                            } else if (pieceType == 5) {
                                stringBuilder.append(color == 1 ? 'R' : 'r');
                            } else {
                                throw new ParserException("Unknown piece found: " + pieceType);
                            }
                        } else {
                            stringBuilder.append(color == 1 ? 'P' : 'p');
                        }
                    }
                    // After column 7 the pending empty count is flushed and the rank closed with
                    // '/', so an empty rank becomes "8/".
                    if (nextCol > 7) {
                        if (emptyCount > 0) {
                            stringBuilder.append(emptyCount);
                        }
                        stringBuilder.append('/');
                        if (nextRow > 7) {
                            stringBuilder.setLength(stringBuilder.length() - 1);
                            String sb = stringBuilder.toString();
                            char charValue = game.getSideToMove() == 1 ? 'w' : 'b';
                            if (detailLevel == 2) {
                                return sb + ' ' + charValue;
                            }
                            // The buffer is reused for castling: flags 1, 2, 4, 8 give K, Q, k, q
                            // in that order, or '-' when none is set.
                            stringBuilder.setLength(0);
                            if (game.hasFlag(1)) {
                                stringBuilder.append('K');
                            }
                            if (game.hasFlag(2)) {
                                stringBuilder.append('Q');
                            }
                            if (game.hasFlag(4)) {
                                stringBuilder.append('k');
                            }
                            if (game.hasFlag(8)) {
                                stringBuilder.append('q');
                            }
                            if (stringBuilder.length() == 0) {
                                stringBuilder.append('-');
                            }

                            String sb2 = stringBuilder.toString();
                            if (detailLevel == 3) {
                                return sb + ' ' + charValue + ' ' + sb2;
                            }
                            Square enPassant = board.getEnPassant();
                            String str = "-";
                            // The square's row field gives the file letter and its col field the
                            // rank index; a negative file leaves "-".
                            int epCol = enPassant.row;
                            if (epCol >= 0) {
                                int epRow = enPassant.col;
                                // Index 3 becomes 2 and index 4 becomes 5, giving the square
                                // behind the pawn; other indexes pass through. For file 4 and
                                // index 3: 'e' and 7 - 2 + 1 = 6, giving "e6".
                                switch (epRow) {
                                    case 3:
                                        epRow = 2;
                                        break;
                                    case 4:
                                        epRow = 5;
                                        break;
                                }
                                str = Intrinsics.stringPlus(Character.toString((char) (epCol + 97)), Character.toString((char) ((7 - epRow) + 49)));
                            }
                            if (detailLevel == 4) {
                                return sb + ' ' + charValue + ' ' + sb2 + ' ' + str;
                            }
                            int moves = game.getMovesSinceCapture();
                            if (detailLevel == 5) {
                                return sb + ' ' + charValue + ' ' + sb2 + ' ' + str + ' ' + moves;
                            }
                            // The move number is countDepth() raised to at least 1.
                            return String.format(Locale.US, "%s %c %s %s %d %d", Arrays.copyOf(new Object[]{sb, Character.valueOf(charValue), sb2, str, Integer.valueOf(moves), Integer.valueOf(Math.max(1, game.countDepth()))}, 6));
                        }
                        row = nextRow;
                        break;
                    }
                    col = nextCol;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Because the generic cast is erased, the argument is thrown as is, checked or not; the return
     * type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

}
