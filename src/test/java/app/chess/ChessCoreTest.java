/*
 * Checks the chess core through its public classes. Game plays and refuses moves, holds a
 * promotion until its listener's choice comes back, and drops a castling right. PositionReader
 * unpacks a bit-packed problem that the Bits helper writes, and FenFormatter and PgnWriter write
 * that problem back out. Each test builds its own Game, so no board state is shared between tests.
 * readProblem serves the last two tests, and both expect the reader to leave the current node at
 * the root.
 */
package app.chess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.chess.notation.FenFormatter;
import app.chess.notation.PgnWriter;
import app.chess.notation.PositionReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The chess core through its own classes: moves on Game, a packed problem, FEN and PGN. */
public class ChessCoreTest {

    // squares are [file][row]: file 0 = a, row 0 = rank 8
    private static int code(int type, int color) {
        // Shift binds tighter than |, so this is (type << 2) | color: code(6, 1) is 24 | 1 = 25,
        // and code(1, 2) is 4 | 2 = 6.
        return type << 2 | color;
    }

    @Test
    public void legalMoveIsPlayedIllegalMoveIsRejected() {
        // This constructor gives the initial position, the same one whose FEN UciEngineTest
        // expects to be sent.
        Game game = new Game(new PieceMoveGenerator(), true);

        // playMove returns 0 for a played move. Because row 0 is rank 8, e2 is [4][6] and e4 is
        // [4][4].
        assertEquals(0, game.playMove(4, 6, 4, 4, true, 0));          // e2-e4
        assertEquals(code(6, 1), game.getCells().getSquares()[4][4]);
        assertEquals(0, game.getCells().getSquares()[4][6]);
        assertEquals(2, game.getSideToMove());
        assertEquals("e2e4", game.toNotation());

        // The copy is deep, row by row, so the comparison below sees the board as it was and not
        // the same row arrays the game holds.
        byte[][] before = copy(game.getCells().getSquares());
        // Both refused moves return 1, and they must leave the squares, the side to move (still 2)
        // and the notation exactly as they were.
        assertEquals(1, game.playMove(1, 0, 1, 2, true, 0));          // knight b8-b6
        assertEquals(1, game.playMove(4, 1, 4, 4, true, 0));          // pawn e7 onto the white pawn
        assertArrayEquals(before, game.getCells().getSquares());
        assertEquals(2, game.getSideToMove());
        assertEquals("e2e4", game.toNotation());
    }

    @Test
    public void promotionAsksTheListenerThenPlaysTheChosenPiece() {
        Game game = new Game();
        // annotate is set so that the played node gets the annotation checked below.
        game.annotate = true;
        game.getCells().setPiece(4, 7, 1, 1);   // white king e1
        game.getCells().setPiece(4, 0, 1, 2);   // black king e8
        game.getCells().setPiece(0, 1, 6, 1);   // white pawn a7
        final int[] asked = new int[1];
        game.addListener(new Game.Listener() {
            public void onPromotionNeeded() { asked[0]++; }
            public void onStateChanged() { }
        });

        // Return value 2 means the pawn reached the last row. The listener is called once and the
        // move is held back, so a7 still has the pawn.
        assertEquals(2, game.playMove(0, 1, 0, 0, true, 0));
        assertEquals(1, asked[0]);
        assertEquals(code(6, 1), game.getCells().getSquares()[0][1]);   // nothing moved yet

        // The pending move is played with piece type 2, which lands as code(2, 1) on a8. A second
        // call returns false because nothing is pending any more.
        assertTrue(game.applyPendingMove(2));
        assertEquals(code(2, 1), game.getCells().getSquares()[0][0]);
        assertEquals(0, game.getCells().getSquares()[0][1]);
        assertTrue(game.isInCheck());                                   // the queen checks along rank 8
        assertEquals("a8=Q+", game.getCurrentNode().annotation);
        assertEquals("a7a8q", game.toNotation());
        assertFalse(game.applyPendingMove(2));

        // One undo takes back the whole promotion: the pawn is back on a7 and a8 is empty.
        game.undoMove(true);
        assertEquals(code(6, 1), game.getCells().getSquares()[0][1]);
        assertEquals(0, game.getCells().getSquares()[0][0]);
    }

    @Test
    public void rookTakenOnItsCornerEndsThatCastlingRight() {
        Game game = new Game();
        game.getCells().setPiece(4, 7, 1, 1);   // white king e1
        game.getCells().setPiece(7, 7, 5, 1);   // white rook h1
        game.getCells().setPiece(7, 4, 5, 1);   // white rook h4
        game.getCells().setPiece(0, 6, 6, 1);   // white pawn a2
        game.getCells().setPiece(4, 0, 1, 2);   // black king e8
        game.getCells().setPiece(2, 2, 3, 2);   // black bishop c6
        // Flag 1 is the right that the final e1-g1 would need. It is the only castling right set
        // here.
        game.setCastlingFlag(1, true);

        assertEquals(0, game.playMove(0, 6, 0, 5, true, 0));   // a3
        assertEquals(0, game.playMove(2, 2, 7, 7, true, 0));   // Bxh1
        // Another white rook now stands on h1, so the lost right must come from the capture on the
        // corner and not from what stands there now.
        assertEquals(0, game.playMove(7, 4, 7, 7, true, 0));   // Rxh1: another rook on the corner
        assertEquals(0, game.playMove(4, 0, 3, 0, true, 0));   // Kd8
        // Return value 1 means castling is refused, even though a king and a rook stand on e1 and
        // h1.
        assertEquals(1, game.playMove(4, 7, 6, 7, true, 0));   // no O-O
    }

    @Test
    public void scoreAboveAByteReachesTheParent() {
        Game game = new Game(new PieceMoveGenerator(), true);
        game.playMove(4, 6, 4, 4, true, 0);
        // 200 is above what a signed byte holds (127), and the root must read it back unchanged.
        game.getCurrentNode().setScore(200);
        assertEquals(200, game.getRootNode().score);
    }

    /** Writes bits as PositionReader reads them: each byte from its lowest bit, values high bit first. */
    private static final class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * cur collects the byte being filled and n counts its used bits. Bit n is the next one
         * set, so the first bit written is the byte's lowest.
         */
        int cur, n;

        Bits put(long value, int count) {
            // The loop goes from bit count - 1 down to 0, so put(5, 3) writes 1, 0, 1.
            for (int i = count - 1; i >= 0; i--) {
                if (((value >> i) & 1) != 0) cur |= 1 << n;
                if (++n == 8) { out.write(cur); cur = 0; n = 0; }
            }
            return this;
        }

        /**
         * This is a move as the reader takes it: a 0 flag bit, a 7-bit from square and a 7-bit to
         * square, then 0 for no NAG, or 1 and a bit that is 1 only for 147.
         */
        Bits move(int from, int to, int nag) {
            put(0, 1).put(from, 7).put(to, 7);
            return nag == 0 ? put(0, 1) : put(1, 1).put(nag == 147 ? 1 : 0, 1);
        }

        byte[] bytes() {
            if (n > 0) out.write(cur);   // padding zeros read as an unfinished move: end of stream
            return out.toByteArray();
        }
    }

    private static Game readProblem() throws Exception {
        // square index = file * 8 + row; pieces: 3 bits (1 P, 2 B, 3 N, 4 R, 5 Q, 6 K) + white bit
        Bits bits = new Bits();
        // Squares are 7 (a1: file 0, row 7), 49 (g7), 55 (g1), 56 (h8) and 57 (h7).
        long occupied = 1L << 7 | 1L << 49 | 1L << 55 | 1L << 56 | 1L << 57;
        // There is one occupancy bit per square in index order, and the piece records below must
        // follow in that same order.
        for (int sq = 0; sq < 64; sq++) bits.put((occupied >> sq) & 1, 1);
        bits.put(1, 1);                                          // white to move
        bits.put(4, 3).put(1, 1);                                // 7:  Ra1
        bits.put(1, 3).put(0, 1);                                // 49: pg7
        bits.put(6, 3).put(1, 1);                                // 55: Kg1
        bits.put(6, 3).put(0, 1);                                // 56: kh8
        bits.put(1, 3).put(0, 1);                                // 57: ph7
        // The bits 1 then 0 open a line, and 1 then 1 close it and return to where it opened, so
        // Ra8 becomes the root's first child and Re1 its second.
        bits.put(1, 1).put(0, 1);                                // a line starts
        bits.move(7, 0, 147);                                    // 1.Ra8 with NAG 147
        bits.put(1, 1).put(1, 1);                                // the line ends, back to the start
        // Square 39 is file 4, row 7 (e1), and 48 is file 6, row 0 (g8).
        bits.move(7, 39, 0).move(56, 48, 0);                     // 1.Re1 Kg8
        return PositionReader.read(new ByteArrayInputStream(bits.bytes()));
    }

    @Test
    public void packedProblemIsReadWithItsSolutionTree() throws Exception {
        Game game = readProblem();

        // Reading leaves the current node at the root, so the board shows the start position and
        // not the end of a line.
        assertEquals(game.getRootNode(), game.getCurrentNode());
        assertEquals(code(5, 1), game.getCells().getSquares()[0][7]);
        assertEquals(code(1, 2), game.getCells().getSquares()[7][0]);
        assertEquals(1, game.getSideToMove());
        // The line read first comes first among the children. The second child, Re1, has the
        // single child Kg8.
        assertEquals(2, game.getRootNode().children.size());
        MoveNode main = game.getRootNode().children.get(0);
        // (0, 0) is a8.
        assertEquals(0, main.toRow);
        assertEquals(0, main.toCol);
        assertEquals(147, main.nag);
        assertEquals(1, game.getRootNode().children.get(1).children.size());
        assertEquals("7k/6pp/8/8/8/8/8/R5K1 w - - 0 1", game.getFen());
    }

    @Test
    public void fenAndPgnAreWrittenWithTheVariation() throws Exception {
        Game game = readProblem();
        // The tag key is stored in lower case, yet it is written as WhiteElo.
        game.getHeader().getTags().put("whiteelo", "2100");
        game.getHeader().result = Result.WHITE;

        // FenFormatter with these arguments gives the same FEN as getFen above.
        assertEquals("7k/6pp/8/8/8/8/8/R5K1 w - - 0 1", new FenFormatter(0, 1, null).formatGame(game));

        String pgn = new PgnWriter().gameToPgn(game);
        assertTrue(pgn, pgn.contains("[WhiteElo \"2100\"]"));
        assertTrue(pgn, pgn.contains("[FEN \"7k/6pp/8/8/8/8/8/R5K1 w - - 0 1\"]"));
        assertTrue(pgn, pgn.contains("[Result \"1-0\"]"));
        // The movetext follows the first blank line. Whitespace is collapsed so that line wrapping
        // does not matter.
        String moves = pgn.substring(pgn.indexOf("\n\n") + 2).replaceAll("\\s+", " ").trim();
        // The main move carries its check sign and NAG, the side line is bracketed with its own
        // move number, and the result closes the movetext.
        assertEquals("1.Ra8+ $147 (1.Re1 Kg8) 1-0", moves);
        // Writing PGN walks the tree but must leave the current node at the root.
        assertEquals(game.getRootNode(), game.getCurrentNode());
    }

    private static byte[][] copy(byte[][] squares) {
        byte[][] c = new byte[8][];
        // Each row is cloned; cloning only the outer array would share the rows.
        for (int i = 0; i < 8; i++) c[i] = squares[i].clone();
        return c;
    }
}
