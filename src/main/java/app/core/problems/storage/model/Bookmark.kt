package app.core.problems.storage.model

/**
 * A bookmarked problem: the pack id (sku) and the problem's index in it, with a title the user may
 * change.
 */
class Bookmark @JvmOverloads constructor(
    val bkDate: Long,
    val sku: Int,
    val problemNumber: Int,
    var title: String? = null,
    val memo: String? = null,
    val tag: Int = 0
)
