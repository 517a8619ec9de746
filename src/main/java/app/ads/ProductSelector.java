/*
 * Picks the next problem for a player by scoring every loaded problem slot. Each score multiplies
 * four weights: rating closeness, recency, difficulty from stored right/wrong counts, and a
 * jitter. initialize must run first: it loads the pick history from preferences, loads the records
 * for the given ids, reads saved counts from a binary file at 4 bytes per problem id, and opens
 * that file for writing. selectNext then scores, picks and records the choice in the history, and
 * recordResult updates a slot's counts and writes them back. reset deletes both stores so the next
 * initialize starts fresh.
 */
package app.ads;

import android.content.SharedPreferences;
import app.main.CrashReporter;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class ProductSelector {

    public static final Companion companion = new Companion(null);
    /**
     * Shared by every selector; updateWeights uses it only to choose the jitter table's starting
     * point.
     */
    public static final Random random = new Random();
    /**
     * Most recent pick first, as problem ids, saved to preferences under "history" as a ';'-joined
     * string.
     */
    public Deque<Integer> history;
    public boolean historyLoaded;
    public RandomAccessFile historyFile;
    public final SharedPreferences prefs;
    public final File file;
    public Slot[] slots;
    /**
     * Position of the next jitter value in JitterTable.values; it wraps to 0 at the end of the
     * table.
     */
    public int rotation;

    public ProductSelector(SharedPreferences sharedPreferences, File file) {
        this.prefs = sharedPreferences;
        this.file = file;
    }

    /**
     * Closes the file before deleting it and clears historyLoaded, so the next loadHistory reads
     * the now-empty preferences again.
     */
    public final void reset() throws IOException {
        closeFile();
        this.file.delete();
        this.prefs.edit().clear().apply();
        this.historyLoaded = false;
    }

    public final void closeFile() throws IOException {
        RandomAccessFile raf = this.historyFile;
        if (raf != null) {
            raf.close();
        }
        this.historyFile = null;
    }

    /**
     * Turns the next table value v into 1 + 0.1·v, clamped to 0.5–1.5, so one factor can at most
     * halve or raise a score by half.
     */
    public final float nextJitter() {
        float[] values = JitterTable.values;
        int index = this.rotation;
        this.rotation = index + 1;
        float f = values[index] * 0.1f;
        if (this.rotation >= values.length) {
            this.rotation = 0;
        }
        float f2 = f + 1.0f;
        if (f2 < 0.5f) {
            return 0.5f;
        }
        return f2 > 1.5f ? 1.5f : f2;
    }

    /**
     * Highest score wins, and a tie keeps the lowest index because the comparison is strict.
     * Starting from -1 lets all-zero scores still pick a slot, and the exception fires only when
     * every slot is null.
     */
    public final Slot pickBest() {
        Slot[] slots = this.slots;
        float f = -1.0f;
        Slot slot = null;
        for (Slot candidate : slots) {
            if (candidate != null) {
                float score = candidate.getScore();
                if (score > f) {
                    f = score;
                    slot = candidate;
                }
            }
        }
        if (slot != null) {
            return slot;
        }
        throw new RuntimeException("No valid entry found");
    }

    /**
     * Needs initialize first for slots and history. The chosen id is removed before being put at
     * the front, so it never appears twice in the history.
     */
    public final int selectNext(int rating) {
        updateWeights(rating);
        Slot pickBest = pickBest();
        this.history.remove(Integer.valueOf(pickBest.getRecord().getProblemId()));
        this.history.addFirst(pickBest.getRecord().getProblemId());
        // Trimming from the old end while the size is 150 or more leaves at most 149 ids.
        while (this.history.size() >= 150) {
            this.history.removeLast();
        }
        this.prefs.edit().putString("history", companion.serialize(this.history)).apply();
        return pickBest.getRecord().getProblemId();
    }

    /**
     * A failed read is reported but still sets historyLoaded, so a bad saved string is not parsed
     * again on later calls.
     */
    public final void loadHistory() {
        if (!this.historyLoaded) {
            try {
                String str = this.prefs.getString("history", "");
                this.history = companion.deserialize(str);
            } catch (Exception ex) {
                ex.printStackTrace();
                CrashReporter.instance.reportException(ex);
            }
            this.historyLoaded = true;
        }
    }

    /**
     * Each id must give a non-empty record set from the problem table, priced through
     * AppConfig.getPrice, or the whole call throws before any slot is built. The slots array is
     * sized by the table's highest id plus one, so every record's id must fit in it.
     */
    public final void initialize(Object[] ids) throws IOException {
        loadHistory();
        closeFile();
        ArrayList<Collection<MatchRecord>> arrayList = new ArrayList<>();
        for (Object obj : ids) {
            // The id is cast to Integer for the catalog lookup, so each element of ids has to be
            // an Integer.
            Collection<MatchRecord> loadMoves = AppHolder.getInstance().getItems().loadMoves(obj, AppHolder.getInstance().getPrice(AppHolder.getInstance().getCatalog().findById((Integer) obj)));
            if (loadMoves == null || loadMoves.isEmpty()) {
                throw new RuntimeException("sKU doesn't give any results: " + obj);
            }
            arrayList.add(loadMoves);
        }
        ByteBuffer byteBuffer = null;
        CrashReporter crashReporter = CrashReporter.instance;
        int length = 0;
        try {
            // A missing or unreadable file leaves byteBuffer null, and every slot then starts at
            // zero counts.
            if (this.file.exists()) {
                byte[] bytes = FilesKt.readBytes(this.file);
                byteBuffer = ByteBuffer.wrap(bytes);
                length = bytes.length;
            }
        } catch (Exception ex) {
            crashReporter.reportException(ex);
        }
        this.slots = new Slot[(AppHolder.getInstance().getItems().getMaxId() + 1)];
        for (Collection<MatchRecord> records : arrayList) {
            for (MatchRecord matchRecord : records) {
                Slot slot = new Slot(matchRecord);
                // each entry takes 4 bytes: correct and wrong counts as shorts
                int offset = matchRecord.getProblemId() * 4;
                // An offset past the file's end means the problem was never saved, so its counts
                // stay zero.
                if (byteBuffer != null && offset < length) {
                    ((Buffer) byteBuffer).position(offset);
                    slot.getStats().setCorrect(byteBuffer.getShort());
                    slot.getStats().setWrong(byteBuffer.getShort());
                }
                slot.recomputeDifficulty();
                this.slots[matchRecord.getProblemId()] = slot;
            }
        }
        // Opened only after all slots are built; recordResult and saveSlot depend on it.
        this.historyFile = new RandomAccessFile(this.file, "rw");
    }

    /**
     * An index with no slot is ignored. Otherwise the count changes, the difficulty weight is
     * recomputed, and the counts go to disk at once.
     */
    public final void recordResult(int index, boolean correct) throws IOException {
        Slot[] slots = this.slots;
        Slot slot = slots[index];
        if (slot != null) {
            if (correct) {
                ProductStats stats = slot.getStats();
                stats.setCorrect(stats.getCorrect() + 1);
            } else {
                ProductStats stats = slot.getStats();
                stats.setWrong(stats.getWrong() + 1);
            }
            slot.recomputeDifficulty();
            saveSlot(slot);
        }
    }

    /**
     * Each call starts the jitter sequence at a random point. All recency weights reset to 1,
     * and then recent picks are weighted by their position in history.
     */
    public final void updateWeights(int rating) {
        // A random start means two calls with the same rating and history still give different
        // jitter sequences.
        this.rotation = random.nextInt(JitterTable.values.length);
        Slot[] slots = this.slots;
        for (Slot slot : slots) {
            if (slot != null) {
                slot.setEloWeight(companion.getEloWeight(rating, slot.getRecord().getRating()));
                slot.setRecencyWeight(1.0f);
                slot.setJitter(nextJitter());
            }
        }
        // Each id's index in the history decides its recency weight, so the most recently picked
        // problem gets position 0.
        int position = 0;
        for (Integer num : this.history) {
            Slot recent = this.slots[num.intValue()];
            if (recent != null) {
                recent.setRecencyWeight(ProductSelector.companion.getRecencyWeight(position));
            }
            position++;
        }
    }

    /**
     * Writes correct then wrong as two 16-bit values at id·4. If the file is shorter than that
     * offset, the gap is filled with zeros first, which later reads as zero counts for the
     * problems in between.
     */
    public final void saveSlot(Slot slot) throws IOException {
        int offset = slot.getRecord().getProblemId() * 4;
        int length = (int) this.historyFile.length();
        if (offset > length) {
            this.historyFile.seek((long) length);
            this.historyFile.write(new byte[(offset - length)]);
        }
        this.historyFile.seek((long) offset);
        this.historyFile.writeShort(slot.getStats().getCorrect());
        this.historyFile.writeShort(slot.getStats().getWrong());
    }

    public static final class Slot {
        public float recencyWeight;
        public float eloWeight;
        public float difficulty;
        public float jitter;
        public final MatchRecord record;
        public final ProductStats stats;

        public Slot(MatchRecord matchRecord) {
            this.record = matchRecord;
            this.stats = new ProductStats();
        }

        public final MatchRecord getRecord() {
            return this.record;
        }

        public final ProductStats getStats() {
            return this.stats;
        }

        public final float getScore() {
            // A zero in any factor makes the whole score zero, as happens for the 21 most recent
            // picks through their recency weight.
            return this.recencyWeight * this.eloWeight * this.difficulty * this.jitter;
        }

        public final void setRecencyWeight(float f) {
            this.recencyWeight = f;
        }

        public final void setEloWeight(float f) {
            this.eloWeight = f;
        }

        public final void setJitter(float f) {
            this.jitter = f;
        }

        public final void recomputeDifficulty() {
            this.difficulty = ProductSelector.companion.getDistanceWeight(this.stats.getCorrect(), this.stats.getWrong());
        }
    }

    public static final class ProductStats {
        public int correct;
        public int wrong;

        public final int getWrong() {
            return this.wrong;
        }

        public final int getCorrect() {
            return this.correct;
        }

        public final void setWrong(int wrong) {
            this.wrong = wrong;
        }

        public final void setCorrect(int correct) {
            this.correct = correct;
        }
    }

    public static final class Companion {

        public Companion() {
        }

        // 1.0 for no difference, 0.58 at 350 points, 0.15 at 800 points and beyond
        public final float getEloWeight(int currentElo, int problemRating) {
            int diff = currentElo >= problemRating ? currentElo - problemRating : problemRating - currentElo;
            int experienceLevel = 0;
            while (true) {
                int next = experienceLevel + 1;
                int maxDiff = experienceLevel == 0 ? 350 : 800;
                if (diff <= maxDiff) {
                    int minDiff = experienceLevel == 0 ? 0 : 350;
                    float minWeight = experienceLevel == 0 ? 0.58f : 0.15f;
                    float maxWeight = experienceLevel == 0 ? 1.0f : 0.58f;
                    return minWeight + ((1 - ((float) (diff - minDiff)) / ((float) (maxDiff - minDiff))) * (maxWeight - minWeight));
                } else if (next <= 1) {
                    experienceLevel = next;
                } else {
                    return 0.15f;
                }
            }
        }

        /**
         * Weight falls 0.3 for each extra correct answer and rises 0.05 for each extra wrong one,
         * clamped to 0.1–1.2. For example, correct minus wrong of 2 gives 0.4, 3 or more gives
         * 0.1, and −4 or below gives 1.2.
         */
        public final float getDistanceWeight(int correct, int wrong) {
            int diff = correct - wrong;
            return Math.min(1.2f, Math.max(0.1f, ((float) 1) + (((float) Math.abs(diff)) * (diff >= 0 ? -0.3f : 0.05f))));
        }

        /**
         * Positions 0–20 give 0, so the 21 latest picks are excluded unless every score is zero.
         * Position 85 gives 0.5, and slots not in the history keep the 1.0 set in updateWeights.
         */
        public final float getRecencyWeight(int position) {
            return Math.min(1.0f, Math.max(0.0f, ((float) (position - 20)) / ((float) 130)));
        }

        /**
         * Joins the items with ';' and drops the last separator. For example, [3, 7, 12] becomes
         * "3;7;12", and an empty collection becomes "".
         */
        public final String serialize(Collection<?> source) {
            StringBuilder sb = new StringBuilder();
            for (Object obj : source) {
                sb.append(String.valueOf(obj));
                sb.append(';');
            }
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
            return sb.toString();
        }

        /**
         * Reverses serialize. For example, "3;7;" splits to "3", "7", "", and dropping the
         * trailing empty part gives [3, 7]. An empty string, or one made only of separators, gives
         * an empty deque, and a non-numeric part throws NumberFormatException.
         */
        public final Deque<Integer> deserialize(String data) {
            LinkedList<Integer> linkedList = new LinkedList<>();
            if (data.length() == 0) {
                return linkedList;
            }
            List<String> parts = StringsKt.split(data, new char[]{';'}, false, 0);
            // trailing empty entries are dropped
            List<String> trimmed = CollectionsKt.emptyList();
            if (!parts.isEmpty()) {
                ListIterator<String> iterator = parts.listIterator(parts.size());
                while (iterator.hasPrevious()) {
                    if (iterator.previous().length() != 0) {
                        trimmed = CollectionsKt.take(parts, iterator.nextIndex() + 1);
                        break;
                    }
                }
            }
            for (String str : trimmed) {
                linkedList.add(Integer.valueOf(Integer.parseInt(str)));
            }
            return linkedList;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
