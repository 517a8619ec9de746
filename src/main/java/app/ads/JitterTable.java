/*
 * Filled once when the class loads: each of the 64 entries is nextFloat() times 10 minus 5, e.g.
 * 0.25 gives -2.5.
 */
package app.ads;

import java.util.Random;

/**
 * Fixed pseudo-random values in [-5, 5) that ProductSelector turns into score factors of 0.5 to
 * 1.5, so equally good problems are not always picked in the same order. The seed keeps the table
 * the same on every run.
 */
public final class JitterTable {
    public static final float[] values = new float[64];

    static {
        Random random = new Random(64L);
        for (int i = 0; i < values.length; i++) {
            values[i] = random.nextFloat() * 10f - 5f;
        }
    }
}
