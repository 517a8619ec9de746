/*
 * Creates each font asset once and returns the same Typeface for later calls. The lock on the
 * shared map stops two threads from loading one path twice.
 */
package app.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;

public final class TypefaceCache {
    public static final TypefaceCache INSTANCE = new TypefaceCache();
    public static final HashMap<String, Typeface> typefaceCache = new HashMap<>();

    public final Typeface getTypeface(AssetManager assets, String path) {
        synchronized (typefaceCache) {
            // The cache key is the path only, so a later call with another AssetManager gets the
            // typeface loaded first.
            if (!typefaceCache.containsKey(path)) {
                typefaceCache.put(path, Typeface.createFromAsset(assets, path));
            }

            return typefaceCache.get(path);
        }
    }
}
