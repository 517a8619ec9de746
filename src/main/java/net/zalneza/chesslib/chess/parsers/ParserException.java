/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package net.zalneza.chesslib.chess.parsers;

/**
 * Thrown when a game or a notation can't be written or read.
 */
public class ParserException extends Exception {
    public ParserException(String message) {
        super(message);
    }
}
