/*
 * Contract shared by the pack and rated-mode cursors. next and previous load an entry relative to
 * position, seek moves the cursor without loading anything, and onResult and release let an
 * implementation record outcomes or progress.
 */
package app.navigation

/**
 * A cursor over an ordered list of problems. The game screen steps through it, and it clamps
 * every position into the list.
 */
interface Navigator<T> {
    /** 0-based index of the entry loaded last. */
    var position: Int

    /** Loads the entry at target, clamped into the list. */
    fun getProblem(target: Int): T?

    fun hasPrevious(): Boolean

    fun hasNext(): Boolean

    fun next(): T?

    fun previous(): T?

    /** A negative target keeps the position and makes the next next() reload it. */
    fun seek(target: Int)

    fun size(): Int

    /** Told the result of the current entry. */
    fun onResult(result: Int)

    /** Called when the screen leaves the foreground, to keep what must outlive it. */
    fun release()
}
