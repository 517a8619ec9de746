/*
 * Walks one pack's problems by index, loading each one from the table by pack id and index.
 * position is clamped into the range 0 to count - 1 at start and on every load. seek only moves or
 * flags the cursor, and the following load reads it. A missing row gives null, while position has
 * still moved.
 */
package app.navigation

import app.ads.Problem
import app.ads.Product
import app.ads.ProgressPrefs
import app.game.ProblemGame
import app.problems.storage.ProblemTable

/**
 * The problems of one pack, by their index in the pack, over the first count of them (the ones
 * the user may open). It starts at the position stored for the pack and stores it again on
 * release.
 */
class CollectionNavigator(
    private val pack: Product,
    private val progress: ProgressPrefs,
    private val count: Int,
    private val source: ProblemTable<out Problem>
) : Navigator<ProblemGame> {

    /**
     * A stored 30 with a count of 24 starts at 23. With a count of 0 the clamp gives 0.
     */
    override var position: Int = Math.max(0, Math.min(count - 1, progress.getProblemProgress(pack.getId())))

    /** Set by seek(-1): the next next() loads the current position again. */
    private var reload = false

    override fun getProblem(target: Int): ProblemGame? {
        position = Math.max(0, Math.min(count - 1, target))
        reload = false
        val problem = source.findByKeys(pack.getId(), position) ?: return null
        return problem as ProblemGame
    }

    override fun hasPrevious() = position > 0

    override fun hasNext() = reload || position < count - 1

    override fun next(): ProblemGame? = getProblem(position + (if (reload) 0 else 1))

    override fun previous(): ProblemGame? = getProblem(position - 1)

    override fun seek(target: Int) {
        reload = target < 0
        if (target >= 0)
            position = target
    }

    override fun size(): Int = count

    override fun onResult(result: Int) {
    }

    override fun release() {
        // The last loaded or sought index is stored under the pack's id, which is where the next
        // navigator for this pack starts.
        progress.setProblemProgress(pack.getId(), position)
    }
}
