/*
 * A node of a move tree. Each node is one move from square to square, with links to its parent and
 * to the moves that can follow it. Squares are row and column indices, and piece and colour are
 * small integer codes that toString turns into names. setScore keeps each parent's score equal to
 * the highest score among its children, so a node's score is the best result reachable below it.
 */
package app.chess;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class MoveNode {
    public static final Companion companion = new Companion(null);
    public List<MoveNode> children = new ArrayList<>();
    public MoveNode parent;
    /**
     * -1 marks an unknown origin square, which toString prints as '?'.
     */
    public int fromRow = -1;
    public int fromCol = -1;
    public int toRow;
    public int toCol;
    public String comment;
    public int variation;

    /**
     * -1 means no score; setScore also uses it as the lowest parent score.
     */
    public int score = -1;
    public int color;
    public int piece;
    public int promotion;
    public int ply = -1;
    public short nag;
    public String annotation;
    public boolean isCheck;
    public boolean givesCheck;
    public boolean capture;

    // Propagates the best child score up through the parents
    public final void setScore(int value) {
        // E.g. a parent at -1 has children scored -1 and 40. Setting the first to 100 makes the
        // parent 100, then its own parent is recomputed the same way. Had the parent already been
        // 100, the walk would stop there.
        score = value;

        MoveNode obj = this;

        // Each parent takes its best child score; the walk stops at the root or at the first
        // unchanged parent, since no higher parent can change.
        do {
            obj = obj.parent;

            if (obj == null)
                return;

            // Starting at -1 means a parent whose children all lack a score stays at -1.
            int candidate = -1;

            for (MoveNode move : obj.children) {
                if (move.score > candidate)
                    candidate = move.score;
            }

            if (candidate == obj.score) {
                return;
            }

            obj.score = candidate;
        }
        while (true);
    }

    @Override
    public String toString() {
        String color_string;

        if (color == 1) {
            color_string = "White";
        } else if (color == 2) {
            color_string = "Black";
        } else
            color_string = "Empty";

        String piece_abr;

        switch (piece) {
            case 1:
                piece_abr = "King";
                break;
            case 5:
                piece_abr = "Rook";
                break;
            case 2:
                piece_abr = "Queen";
                break;
            case 4:
                piece_abr = "Knight";
                break;
            case 3:
                piece_abr = "Bishop";
                break;
            case 6:
                piece_abr = "Pawn";
                break;
            default:
                piece_abr = "";
        }

        String format = "%c%c to %c%c - (%d,%d) to (%d,%d) %s/%s";
        // E.g. a white pawn from row 4, column 6 to row 4, column 4 prints "e2 to e4 - (4,6) to
        // (4,4) White/Pawn".
        int coordinate = fromRow;
        char[] fromRowChar;

        // Rows print as letters from 'a' and columns as digits counting down from '8', e.g. row 4,
        // column 6 gives "e2".
        if (coordinate >= 0)
            fromRowChar = new char[]{(char) (0x61 + coordinate)};
        else {
            // Only the from coordinates fall back to '?'; negative to coordinates are not checked.
            fromRowChar = new char[]{'?'};
        }

        coordinate = fromCol;
        char[] fromColChar;
        if (coordinate >= 0) {
            fromColChar = new char[]{(char) (0x38 - coordinate)};
        } else
            fromColChar = new char[]{'?'};

        // Locale.US keeps numbers formatted with ASCII digits on any device.
        Locale locale = Locale.US;
        // Exactly ten arguments, one for each format specifier.
        format = String.format(locale, format, Arrays.copyOf(new Object[]{fromRowChar[0], fromColChar[0], (char) (0x61 + toRow), (char) (0x38 - toCol), fromRow, fromCol, toRow, toCol, color_string, piece_abr}, 10));
        return format;
    }

    public MoveNode() {
    }

    /**
     * Sets only the squares: piece and color stay 0, which toString prints as "Empty" with an
     * empty piece name.
     */
    public MoveNode(int fromR, int fromC, int toR, int toC) {
        this();
        fromRow = fromR;
        fromCol = fromC;
        toRow = toR;
        toCol = toC;
    }

    public MoveNode(int fromR, int fromC, int toR, int toC, int _piece, int _color) {
        fromRow = fromR;
        fromCol = fromC;
        toRow = toR;
        toCol = toC;
        piece = _piece;
        color = _color;
    }

    /**
     * Has no members; companion is its only instance, created when the class loads.
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
