/*
 * Writes games as PGN text: a tag section, then movetext walked through each game's move tree,
 * with side lines in parentheses, node comments in braces and the result last. Tokens pass through
 * two buffers: tokenBuffer holds the token being built and lineBuffer the text awaiting output.
 * pendingFlush records whether a separator is due before that text. flushTokens picks the
 * separator from LineWriter's column, wrapping before column 80 and indenting side lines four
 * spaces per depth. writeGames or toPgn must run first, since it creates the LineWriter.
 */
package app.chess.notation;

import app.chess.Game;
import app.chess.Move;
import app.chess.Result;
import app.chess.Variant;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import net.zalneza.chesslib.chess.parsers.ParserException;

public final class PgnWriter {
    public static final Companion companion = new Companion(null);
    /**
     * When true, each side line starts on its own line, one depth level deeper.
     */
    public boolean indentVariations = true;
    public LineWriter out;
    public Game game;
    public StringBuilder tokenBuffer;
    /**
     * Text held until the next flush decides whether a space, a line break or nothing precedes it.
     */
    public StringBuilder lineBuffer;
    public int depth;
    public boolean noWrap;
    public boolean noIndent;
    /**
     * True means lineBuffer is complete and the next non-immediate flush writes a separator and
     * then the text. False glues the next token on, as "12." followed by "e4".
     */
    public boolean pendingFlush;
    /**
     * Set when a side line opens or closes, so the next move shows its number even when black
     * moved.
     */
    public boolean forceMoveNumber;
    /**
     * Blocks any separator before the first movetext token, which follows the blank line after the
     * tags.
     */
    public boolean justAfterHeaders;

    public PgnWriter() {
        tokenBuffer = new StringBuilder(32);
        lineBuffer = new StringBuilder(32);
    }

    /**
     * With mask bit 2 set, immediate is reset to false before delegating; appendTokenDefault does
     * the same for mask bit 4.
     */
    public static void flushTokensDefault(PgnWriter pgnWriter, boolean pending, boolean immediate, int mask, Object obj) {
        if ((mask & 2) != 0) {
            immediate = false;
        }
        pgnWriter.flushTokens(pending, immediate);
    }

    public static void appendTokenDefault(PgnWriter pgnWriter, String token, boolean pending, boolean immediate, int mask, Object obj) {
        if ((mask & 4) != 0) {
            immediate = false;
        }
        pgnWriter.appendToken(token, pending, immediate);
    }

    public final void writeMove() {
        // A number precedes each move made by color 1 (white) and any move right after a
        // parenthesis opens or closes.
        if (forceMoveNumber) {
            writeMoveNumber();
            forceMoveNumber = false;
        } else if (game.getLastUndo().pieceColor == 1) {
            writeMoveNumber();
            forceMoveNumber = false;
        }

        companion.appendSan(game, tokenBuffer);
        flushTokensDefault(this, true, false, 2, null);

        CharSequence comment = game.getCurrentNode().comment;
        if (comment != null && comment.length() != 0) {
            appendTokenDefault(this, "{", false, false, 4, null);
            // Each comment word is its own token so the comment can wrap. All but the last are
            // pending, so "{" joins the first word and "}" the last, giving "{good move}".
            List<String> tokens = StringsKt.split(game.getCurrentNode().comment, new char[]{' '}, false, 0);
            int count = tokens.size();
            for (int i = 0; i < count; i++) {
                appendTokenDefault(this, tokens.get(i), i < tokens.size() - 1, false, 4, null);
            }
            appendTokenDefault(this, "}", true, false, 4, null);
        }
    }

    public final void adjustDepth(int delta) {
        // Held text is flushed at the old indentation first, then the line is always ended.
        startNewLine();
        depth += delta;
        out.newLine();
    }

    public final String resultToString(Result result) {
        switch (result) {
            case BLACK: return "0-1";
            case WHITE: return "1-0";
            case DRAW: return "1/2-1/2";
            default: return "*";
        }
    }

    public final String toPgn(List<Game> games) {
        StringWriter stringWriter = new StringWriter();
        // writeGames flushes the BufferedWriter at the end, so the StringWriter holds the full
        // text when read.
        writeGames(games, new BufferedWriter(stringWriter, 8192));
        return stringWriter.getBuffer().toString();
    }

    public final String gameToPgn(Game game) {
        return toPgn(CollectionsKt.listOf(game));
    }

    public final void writeMoveNumber() {
        tokenBuffer.append(game.getMoveNumber());
        // Node color 2 gives e.g. "12..." and otherwise "12."; pending=false glues the SAN that
        // follows.
        tokenBuffer.append(game.getCurrentNode().color == 2 ? "..." : ".");
        flushTokensDefault(this, false, false, 2, null);
    }

    public final void appendToken(String token, boolean pending, boolean immediate) {
        tokenBuffer.append(token);
        flushTokens(pending, immediate);
    }

    public final void flushTokens(boolean pending, boolean immediate) {
        // When immediate is true nothing is written, so the new token is appended straight onto
        // the held text, as ')' is.
        if (!immediate && pendingFlush) {
            int padding = noIndent ? 0 : depth * 4;
            // No separator is written at a line start (column not past the indent) or right after
            // the tags. Otherwise the line wraps when held text plus a space reaches column 80: at
            // column 75 a held "Nf3+" gives 75 + 4 + 1 = 80, so a line break is written.
            if (!justAfterHeaders && out.getColumn() > padding) {
                if (!noWrap) {
                    if (out.getColumn() + lineBuffer.length() + 1 >= 80) {
                        out.newLine();
                    } else {
                        out.writeChar(' ');
                    }
                } else {
                    out.writeChar(' ');
                }
            }

            // A line started inside a side line is indented depth * 4 spaces, e.g. 8 at depth 2.
            if (!noIndent && depth > 0 && out.getColumn() == 0 && padding > 0) {
                int temp = 0;
                do {
                    temp++;
                    out.writeChar(' ');
                } while (temp < padding);
            }

            out.writeText(lineBuffer.toString());
            lineBuffer.setLength(0);
            justAfterHeaders = false;
        }

        lineBuffer.append(tokenBuffer.toString());
        pendingFlush = pending;
        tokenBuffer.setLength(0);
    }

    public final void writeGame(Game game) {
        this.game = game;
        // Steps back to the start so the walk begins at the root node.
        game.moveForward(-999999);

        // A copy is used, so defaults and removals leave the game's header untouched.
        Map<String, String> tags = new HashMap<>(game.getHeader().getTags());
        if (tags.get("event") == null || tags.get("event").isEmpty()) tags.put("event", "?");
        if (tags.get("site") == null || tags.get("site").isEmpty()) tags.put("site", "?");
        if (tags.get("date") == null || tags.get("date").isEmpty()) tags.put("date", "????.??.??");
        if (tags.get("round") == null || tags.get("round").isEmpty()) tags.put("round", "?");
        if (tags.get("white") == null || tags.get("white").isEmpty()) tags.put("white", "?");
        if (tags.get("black") == null || tags.get("black").isEmpty()) tags.put("black", "?");
        // FEN, Result and Variant are written separately below.
        tags.remove("fen");
        tags.remove("result");
        tags.remove("variant");

        String value;
        // Tags come out in HashMap iteration order, with the key's first letter capitalized, e.g.
        // "event" becomes "Event".
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            String name = String.valueOf(Character.toUpperCase(entry.getKey().charAt(0))) + entry.getKey().substring(1);
            value = entry.getValue();
            if (value == null) value = "";
            // Backslashes are escaped before quotes, since the other order would double the
            // backslashes added for quotes; hi"x becomes hi\"x.
            value = StringsKt.replace(value, "\\", "\\\\", false);
            value = StringsKt.replace(value, "\"", "\\\"", false);

            if (name.equals("Whiteelo")) {
                name = "WhiteElo";
            }
            else if (name.equals("Blackelo")) {
                name = "BlackElo";
            }

            out.writeFormatted("[%s \"%s\"]", name, value);
        }

        if (game.getFen() != null && !game.getFen().isEmpty() && !game.getFen().equals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1")) {
            out.writeFormatted("[FEN \"%s\"]", game.getFen());
        }

        if (game.getVariant() == Variant.Chess960) {
            out.writeLine("[Variant \"Fischerandom\"]");
        }

        Result result = game.getHeader().result;
        if (result == null) result = Result.UNKNOWN;
        out.writeFormatted("[Result \"%s\"]", resultToString(result));
        out.newLine();
        justAfterHeaders = true;

        // Each entry is a place to resume: the branching node's ply and the child index to play
        // there.
        Stack<StackEntry> variationStack = new Stack<>();
        boolean alreadyWritten = false;
        while (true) {
            boolean returnToBranch = false;

            // This is skipped at the root, which has no move, and for a child-0 move already
            // written before its side lines.
            if (!alreadyWritten && !Intrinsics.areEqual(game.getCurrentNode(), game.getRootNode()))
                writeMove();
            alreadyWritten = false;

            // The main move (child 0) is written first, then each side line, then the walk resumes
            // from child 0. Pushing 0 first and the rest from last down to 1 makes them pop as 1,
            // 2, ..., 0. With three children at ply 10 the stack holds (10,0), (10,2), (10,1).
            if (game.getCurrentNode().children.size() >= 2) {
                // Leaving current line, so create entries to get back to this move
                variationStack.push(new StackEntry(game.getCurrentNode().ply, 0));

                for (int i = game.getCurrentNode().children.size() - 1; 1 <= i; i--) {
                    variationStack.push(new StackEntry(game.getCurrentNode().ply, i));
                }
                game.applyNode(game.getCurrentNode().children.get(0), false);
                writeMove();
                returnToBranch = true;
            } else if (game.getCurrentNode().children.size() != 0) {
                game.moveForward(1);
            } else {
                // A leaf with nothing left to resume ends the walk; any other leaf ends a side
                // line.
                if (variationStack.size() == 0) {
                    break;
                }

                // End of variation
                appendToken(")", true, true);

                // ')' was glued to the last move because immediate was true; here the side line's
                // indentation is left.
                if (indentVariations) {
                    adjustDepth(-1);
                }
                // The main line then resumes with its number, e.g. "12...e5".
                forceMoveNumber = true;
                returnToBranch = true;
            }

            if (returnToBranch) {
                StackEntry leftover = variationStack.pop();
                int ply = leftover.getPly();
                // The walk steps back countDepth() minus the saved ply to the branching node, then
                // plays the chosen child.
                game.moveForward(-(game.countDepth()-ply));
                game.applyNode(game.getCurrentNode().children.get(leftover.getVariationIndex()), false);

                // Index 0 means all side lines are done; its move was already written, so the walk
                // goes on from it without writing it again (it may be a leaf or have side lines).
                if (leftover.getVariationIndex() > 0) {
                    // A side line opens with '(', glued to its forced move number.
                    if (indentVariations) {
                        adjustDepth(1);
                    }
                    appendTokenDefault(this, "(", false, false, 4, null);
                    forceMoveNumber = true;
                } else {
                    alreadyWritten = true;
                }
            }
        }

        Result result1 = game.getHeader().result;
        if (result1 == null) result1 = Result.UNKNOWN;
        // The result token ends the movetext, the game is rewound to its start, and startNewLine
        // pushes the held text out.
        appendTokenDefault(this, resultToString(result1), true, false, 4, null);
        game.moveForward(-999999);

        startNewLine();
    }

    public final void startNewLine() {
        // An empty pending token makes flushTokens write any held text, leaving lineBuffer empty
        // with pendingFlush still set.
        appendTokenDefault(this, "", true, false, 4, null);
    }

    public final void writeGames(List<Game> list, BufferedWriter writer) {
        // Each call makes a new LineWriter at column 0. Games are separated by a blank line, and
        // even an empty list gets a final newline.
        out = new LineWriter(writer);

        int count = list.size();
        if (count > 0) {
            int next = 0;
            do {
                int index = next++;
                writeGame(list.get(index));
                if (index < list.size() - 1) {
                    out.writeText("\n\n");
                }
            } while (next < count);
        }

        out.writeText("\n");
        out.flush();
    }

    public static final class Companion {
        public Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Uses the board's piece codes; pawn (6) and any other code give '?', so appendSan writes
         * no letter for pawns.
         */
        public final char pieceLetter(int pieceType) {
            switch (pieceType) {
                case 1:
                    return 'K';
                case 2:
                    return 'Q';
                case 5:
                    return 'R';
                case 3:
                    return 'B';
                case 4:
                    return 'N';
            }
            return '?';
        }

        public final String moveToSan(Game game) {
            StringBuilder sb = new StringBuilder(4);
            appendSan(game, sb);
            return sb.toString();
        }

        /**
         * Builds SAN for the last move from its undo entry; isInCheck and the node's NAG refer to
         * the position after that move.
         */
        public final void appendSan(Game game, StringBuilder san) {
            try {
                Game.UndoEntry undoEntry = game.getLastUndo();
                if (undoEntry.castling) {
                    // A greater target column is king side and a smaller one queen side; equal
                    // columns are rejected.
                    if (undoEntry.toCol == undoEntry.fromCol) {
                        throw new ParserException("Current move has an invalid castling");
                    }
                    san.append(undoEntry.toCol > undoEntry.fromCol ? "O-O" : "O-O-O");
                } else {
                    Move mv = undoEntry.disambiguation;
                    int pieceType = undoEntry.pieceType;
                    // Piece type 6 is a pawn, which has no letter
                    if (pieceType != 6)
                        san.append(pieceLetter(pieceType));
                    // Negative from-coordinates mean no disambiguation; otherwise the file or rank
                    // is added, as in "Nbd2".
                    if (mv.fromCol >= 0)
                        san.append((char)(mv.fromCol + 97));
                    if (mv.fromRow >= 0)
                        san.append((char)((7- mv.fromRow) + 49));
                    if (undoEntry.capturedColor != 0)
                        san.append('x');
                    san.append((char)(mv.toCol + 97));
                    // Files start at 'a' and ranks are 7 - row + 1, so toCol 5, toRow 5 gives
                    // "f3".
                    san.append((char)((7- mv.toRow) + 49));
                }

                if (undoEntry.isPromotion()) {
                    int piece = undoEntry.promotion;
                    if (piece == 0 || piece == 6)
                        throw new ParserException("promotedToPiece is Empty or a Pawn");
                    san.append('=');
                    san.append(pieceLetter(undoEntry.promotion));
                }

                if (game.isInCheck()) {
                    san.append('+');
                }

                // Common NAG codes become symbols; others become " $n" inside the same token, e.g.
                // 14 gives " $14".
                if (game.getCurrentNode().nag > 0) {
                    short nag = game.getCurrentNode().nag;
                    switch (nag) {
                        case 1: san.append('!'); break;
                        case 2: san.append('?'); break;
                        case 3: san.append("!!"); break;
                        case 4: san.append("??"); break;
                        case 5: san.append("!?"); break;
                        case 6: san.append("?!"); break;
                        case 18: san.append("+-"); break;
                        case 19: san.append("-+"); break;
                        default:
                            san.append(" $");
                            san.append(Short.valueOf(game.getCurrentNode().nag));
                    }
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public static final class LineWriter {
        public final BufferedWriter writer;
        /**
         * Counts characters written since the last newLine(); flushTokens uses it to wrap and
         * indent.
         */
        public int column;

        public LineWriter(BufferedWriter writer) {
            super();
            this.writer = writer;
        }

        public final int getColumn() {
            return column;
        }

        public final void writeChar(char c) {
            try {
                writer.write(c);
                column += 1;
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        public final void writeText(String text) {
            try {
                writer.write(text);
                column += text.length();
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        public final void newLine() {
            try {
                writer.newLine();
                column = 0;
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        public final void writeLine(String text) {
            try {
                writer.write(text);
                newLine();
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        public final void writeFormatted(String format, Object... args) {
            try {
                writer.write(String.format(Locale.US, format, Arrays.copyOf(args, args.length)));
                newLine();
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        public final void flush() {
            try {
                writer.flush();
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public static final class StackEntry {
        public final int ply;
        public final int variationIndex;

        public StackEntry(int ply, int variationIndex) {
            this.ply = ply;
            this.variationIndex = variationIndex;
        }

        public final int getPly() {
            return ply;
        }

        public final int getVariationIndex() {
            return variationIndex;
        }
    }
}
