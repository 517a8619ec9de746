/*
 * Only an id is required of a problem; ProblemGame is one implementation.
 */
package app.ads;

/**
 * A problem read from one TR row of the problems database; ProblemTable's type bound.
 */
public interface Problem {
    int getId();
}
