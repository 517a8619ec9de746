/*
 * Extends Move with an integer nag value and a free-text comment.
 */
package app.chess;

public final class AnnotatedMove extends Move {
    public int nag;
    public String comment;

    public AnnotatedMove() {
        super();
    }
}
