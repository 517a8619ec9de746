/*
 * Rated-mode cursor. played keeps the picked ids in order, so previous and next revisit them. A
 * step past the end asks the selector for one new id at the current rating, rounded. Nothing is
 * stored on release.
 */
package app.navigation

import app.ads.Problem
import app.ads.ProductSelector
import app.game.ProblemGame
import app.problems.storage.ProblemTable
import net.zalneza.problemappslib.EloLevel

/**
 * Rated mode: an endless run of problems from the chosen packs, each picked by the selector for
 * the user's current rating. Going back returns to the problems already played.
 */
class ProgressNavigator(
    private val selector: ProductSelector,
    private val source: ProblemTable<out Problem>,
    packIds: IntArray,
    private val eloLevel: EloLevel
) : Navigator<ProblemGame> {

    /** Ids of the problems played so far, in order. */
    private val played = ArrayList<Int>()

    /**
     * Stays -1 until the first load, so the first next() asks for index 0.
     */
    override var position: Int = -1

    private var reload = false

    init {
        selector.initialize(packIds.toTypedArray())
    }

    override fun getProblem(target: Int): ProblemGame? {
        reload = false
        // Only one id is added per call. For example, with 3 played and position 2, next() adds a
        // fourth id and lands on index 3.
        if (target >= played.size) {
            played.add(selector.selectNext(Math.round(eloLevel.getRating()).toInt()))
        }
        position = Math.max(0, Math.min(played.size - 1, target))
        return source.findById(played[position].toLong()) as ProblemGame?
    }

    override fun hasPrevious() = position > 0

    override fun hasNext() = true

    override fun next(): ProblemGame? = getProblem(position + (if (reload) 0 else 1))

    override fun previous(): ProblemGame? = getProblem(position - 1)

    override fun seek(target: Int) {
        reload = target < 0 && position >= 0
        if (target >= 0)
            position = target
    }

    override fun size(): Int = played.size

    /** Each result counts for the selector's statistics of that problem. */
    override fun onResult(result: Int) {
        // Results of -2 or less are ignored. A result above 0 is recorded as true, so 0 and -1 are
        // recorded as false.
        if (position >= 0 && result > -2)
            selector.recordResult(played[position], result > 0)
    }

    override fun release() {
    }
}
