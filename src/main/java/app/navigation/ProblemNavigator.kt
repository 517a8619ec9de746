/*
 * Steps back and forth through an ordered list of problems from a ProblemTable, where the list is
 * given either as numeric ids or as "group-index" string keys. getProblem is the single loading
 * path: next and previous compute a target from position, and it clamps that target before
 * fetching by id or by parsed key. seek either sets position directly or, with a negative value,
 * marks that the next call to next should reload the current entry instead of advancing.
 */
package app.navigation

import app.ads.Problem
import app.problems.storage.ProblemTable

class ProblemNavigator<TProblem : Problem> : Navigator<TProblem> {

    class ProblemKey(var groupId: Int, var index: Int)

    private val repository: ProblemTable<TProblem>

    private var ids: IntArray? = null
    private var keys: Array<String>? = null
    override var position: Int = 0
    private var reload: Boolean = false
    private var groupId: Int = 0
    private var index: Int = 0

    /**
     * Only one of ids and keys is set; size() and getProblem prefer ids when present.
     */
    constructor(repository: ProblemTable<out TProblem>, ids: IntArray?, position: Int) {
        this.repository = repository as ProblemTable<TProblem>
        this.ids = ids
        this.position = position
    }

    constructor(repository: ProblemTable<out TProblem>, keys: Array<String>?, position: Int) {
        this.repository = repository as ProblemTable<TProblem>
        this.keys = keys
        this.position = position
    }

    override fun getProblem(target: Int): TProblem? {
        // Clamps into 0..size-1 and clears the reload flag, so any load lands on a real entry.
        // With size 10, target 12 gives 9 and -1 gives 0.
        position = Math.max(0, Math.min(size() - 1, target))
        reload = false
        return if (ids != null)
            repository.findById(ids!![position].toLong())
        else
            parseAndLoad(keys!![position])
    }

    override fun hasPrevious() = (position > 0)

    /**
     * With reload set, next reloads the current entry, so this stays true even at the last
     * position.
     */
    override fun hasNext() = reload || (position < size() - 1)

    /**
     * At position 3, next loads 3 when reload is set and 4 otherwise.
     */
    override fun next(): TProblem? = getProblem(position + (if (reload) 0 else 1))

    override fun seek(target: Int) {
        // A negative target only sets the flag and leaves position unchanged.
        reload = target < 0
        if (target >= 0)
            // Not clamped here; the next load through getProblem clamps it.
            position = target
    }

    override fun previous(): TProblem? = getProblem(position - 1)

    /**
     * groupId and index change only in parseAndLoad, so they stay 0 when the navigator loads by
     * ids.
     */
    fun getCurrentKey(): ProblemKey = ProblemKey(groupId, index)

    // Keys have the form "<groupId>-<index>".
    fun parseAndLoad(key: String): TProblem? {
        val dash = key.indexOf('-')
        // For "12-3", groupId becomes 12 and index becomes 3.
        groupId = key.substring(0, dash).toInt()
        index = key.substring(dash + 1).toInt()
        return repository.findByKeys(groupId, index)
    }

    override fun size(): Int =
            ids?.size ?: keys!!.size

    override fun onResult(result: Int) {
    }

    override fun release() { }

}
