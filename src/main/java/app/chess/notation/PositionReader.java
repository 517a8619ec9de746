package app.chess.notation;

import app.zenvarix.BitReader;
import app.chess.Board;
import app.chess.Game;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Stack;

public class PositionReader {
    public BitReader reader;

    /**
     * Constructs a Game object from a bit-packed stream: one bit per occupied square, the side to move,
     * the pieces of the occupied squares, then moves and variation markers until the end of the stream.
     *
     * @param stream the stream
     * @return game with position
     * @throws IOException if an error occurs while reading the position
     */
    public static Game read(InputStream stream) throws IOException {
        return new PositionReader().readFrom(stream);
    }

    /**
     * Running out of bits among the occupancy bits or piece records throws EOFException to the
     * caller; in the move section it only ends the game.
     */
    public final Game readFrom(InputStream stream) throws IOException {
        reader = new BitReader(stream);

        Game game = new Game();
        Board board = game.getCells();

        LinkedList<Integer> squares = new LinkedList<>();
        // Occupied square indices are queued in stream order so the piece records that follow
        // match them one by one.
        for (int i=0; i<64; i++) {
            if (reader.readBit())
                squares.addLast(i);
        }
        int stm = reader.readBit() ? 1 : 2;
        game.setSideToMove(stm);

        while (!squares.isEmpty()) {
            int sq = squares.removeFirst();
            // Each piece record is three type bits then a color bit (set = 1, clear = 2); square
            // 12 goes to setPiece(1, 4, ...).
            byte piece = toPieceCode((int)reader.readBits(3));
            int color = reader.readBit() ? 1 : 2;
            board.setPiece(sq / 8, sq % 8, piece, color);
        }

        // The stream has no castling bits, so rights are inferred from the placed pieces; this
        // must happen before updateFen.
        applyCastlingRights(game);
        game.updateFen();

        Stack<Integer> variationStack = new Stack<>();
        int ply = 0;
        try {
            while (true) {
                // A clear bit introduces a move: 7 bits from, 7 bits to, then a NAG bit.
                boolean moveFollows = !reader.readBit();
                if (moveFollows) {
                    int from = (int)reader.readBits(7);
                    int to = (int)reader.readBits(7);
                    boolean hasNag = reader.readBit();

                    game.playMove(from/8, from%8, to/8, to%8, true, -1);
                    ply++;
                    if (hasNag) {
                        // The extra bit picks one of two NAG values.
                        boolean isGoodNag = reader.readBit();
                        game.getCurrentNode().nag = (short)(isGoodNag ? 147 : 148);
                    }
                }
                else {
                    // A set bit followed by 0 starts a variation, by 1 ends one; an end without a
                    // start pops an empty Stack and throws EmptyStackException.
                    boolean isEndOfLine = reader.readBit();
                    if (!isEndOfLine) {
                        // Start new variation, remember the current ply
                        variationStack.push(ply);
                    }
                    else {
                        // End this line, so revert to start of this branch
                        int startOfBranch = variationStack.pop();
                        // Steps back the plies played since the branch began.
                        game.moveForward(-(ply-startOfBranch));
                        ply = startOfBranch;
                    }
                }
            }
        }
        catch (EOFException e) {
            // End of stream is the only normal exit; the game is rewound before it is returned.
            game.moveForward(-999999);
        }
        return game;
    }

    /**
     * Row 0 is black's back rank and row 7 white's. A right is set only with the king on column 4
     * and a same-colored rook on column 0 or 7. All four flags are written, clearing earlier
     * values.
     */
    public final void applyCastlingRights(Game game) {
        boolean blackKingSide = false, blackQueenSide = false;
        boolean whiteKingSide = false, whiteQueenSide = false;
        Board board = game.getCells();
        // Piece type 1 is a king, 5 a rook; color 1 is white, 2 black
        if (board.getPieceType(4, 0) == 1 && board.getColor(4, 0) == 2) {
            blackQueenSide = board.getPieceType(0, 0) == 5 && board.getColor(0, 0) == 2;
            blackKingSide = board.getPieceType(7, 0) == 5 && board.getColor(7, 0) == 2;
        }
        if (board.getPieceType(4, 7) == 1 && board.getColor(4, 7) == 1) {
            whiteQueenSide = board.getPieceType(0, 7) == 5 && board.getColor(0, 7) == 1;
            whiteKingSide = board.getPieceType(7, 7) == 5 && board.getColor(7, 7) == 1;
        }
        game.setCastlingFlag(4, blackKingSide);
        game.setCastlingFlag(8, blackQueenSide);
        game.setCastlingFlag(1, whiteKingSide);
        game.setCastlingFlag(2, whiteQueenSide);
    }

    /**
     * Values 1 to 6 give pawn, bishop, knight, rook, queen and king in this library's codes (6, 3,
     * 4, 5, 2, 1); 0 and 7 give 0.
     */
    public static byte toPieceCode(int polyglotValue) {
        switch (polyglotValue) {
            case 1:
                return 6;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 2;
            case 6:
                return 1;
            default:
                return 0;
        }
    }
}
