/*
 * Measures wall-clock time since start using System.currentTimeMillis. A startTime of 0, the
 * default and the value reset sets, means not started, and hasElapsed then returns false;
 * getElapsedMillis has no such check.
 */
package app.util;

public final class Stopwatch {
    public long startTime;

    public final long getElapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }

    public final boolean hasElapsed(long ms) {
        boolean res = false;
        if (this.startTime != 0L) {
            long elapsed = getElapsedMillis();
            if (ms >= elapsed) {
                res = true;
            }
        }

        return res;
    }

    public final void start() {
        this.startTime = System.currentTimeMillis();
    }

    public final void reset() {
        this.startTime = 0L;
    }
}
