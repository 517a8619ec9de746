/*
 * Keeps problem progress in one SharedPreferences file. saveResult and getSolvedFlags share the
 * entry named "solved_" plus the key, and getTags, replaceTags and removeTag share the "tags"
 * entry. Every write goes through one editor and apply(), so memory changes at once and the disk
 * later. Stats are not stored here: they are read from the rating database through AppHolder,
 * which must be set first.
 */
package app.ads;

import android.content.SharedPreferences;

import app.core.problems.storage.model.SolveStats;
import app.problems.storage.StorageBackend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's StorageBackend: one string of '0'/'1' per pack key holds its solved flags, and one
 * comma-separated list holds the tags (the packs chosen for progress mode). Removing a tag also
 * resets that key's solved flags, which is how a pack's progress is reset. The rating figures come
 * from the rating history (AppConfig.getRatingDatabase()).
 */
public final class PrefsStorageBackend implements StorageBackend {
    public final SharedPreferences prefs;

    public PrefsStorageBackend(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public boolean[] getSolvedFlags(String sku, int size) {
        String stored = prefs.getString("solved_" + sku, "");
        boolean[] flags = new boolean[size];
        // Stops at the shorter of size and the stored string: e.g. "101" with size 5 gives true,
        // false, true, false, false, and any extra characters are ignored.
        for (int i = 0; i < size && i < stored.length(); i++) {
            flags[i] = stored.charAt(i) == '1';
        }
        return flags;
    }

    /**
     * problemIndex is the index in the pack; a later wrong answer does not clear a solved flag.
     */
    @Override
    public void saveResult(String sku, int problemIndex, boolean solved) {
        if (!solved) {
            return;
        }
        StringBuilder flags = new StringBuilder(prefs.getString("solved_" + sku, ""));
        // Pads with '0' up to problemIndex, which must be 0 or more: e.g. "1" with index 3 becomes
        // "1001".
        while (flags.length() <= problemIndex) {
            flags.append('0');
        }
        flags.setCharAt(problemIndex, '1');
        prefs.edit().putString("solved_" + sku, flags.toString()).apply();
    }

    @Override
    public List<String> getTags() {
        String stored = prefs.getString("tags", "");
        // A mutable list: the progress tab adds to it before storing it back.
        return stored.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(stored.split(",")));
    }

    @Override
    public void removeTag(String tag) {
        List<String> tags = getTags();
        tags.remove(tag);
        // Drops the first matching tag and that key's flags in one edit, so both change together;
        // a tag not in the list leaves the list as it was but still clears the flags.
        prefs.edit().putString("tags", String.join(",", tags)).remove("solved_" + tag).apply();
    }

    @Override
    public void replaceTags(List<String> tags) {
        // Solved flags are left as they are, even for keys that are no longer in the list.
        prefs.edit().putString("tags", String.join(",", tags)).apply();
    }

    @Override
    public SolveStats getStats() {
        return AppHolder.getInstance().getRatingDatabase().getStats();
    }

    @Override
    public void clearAll() {
        // Removes every entry of this preferences file: the tags and every solved flag.
        prefs.edit().clear().apply();
    }
}
