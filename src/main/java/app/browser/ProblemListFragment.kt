/*
 * Runs a game over a list of problem keys, starting at a given index. onCreate reads the keys and
 * index from the arguments, and createProblemList wraps them in a ProblemNavigator over the app's
 * ProblemTable, so it depends on onCreate having run first. currentIndex, problemId and the title
 * all read the navigator's current key. The title is rebuilt whenever that key has a positive
 * group id, and the last title is kept for when it has not.
 */
package app.browser

import android.os.Bundle
import app.navigation.Navigator
import app.navigation.ProblemNavigator
import app.ads.AppHolder
import app.game.ProblemGame
import app.prefs.list.withArguments
import app.problems.storage.ProblemTable

class ProblemListFragment : GameFragment() {
    private var keys: Array<String>? = null
    private var index: Int = 0
    private var cachedTitle: String = ""

    override fun createProblemList(): Navigator<ProblemGame> {
        // keys must be set, so this needs onCreate to have run.
        return ProblemNavigator(AppHolder.getInstance().getItems() as ProblemTable<ProblemGame>, keys!!, index)
    }

    override fun currentIndex(): Int {
        // Returns 0 when there is no navigator or no current key.
        return (problemList as ProblemNavigator<*>?)?.getCurrentKey()?.index ?: return 0
    }

    override val problemId: Int
        get() = (problemList as ProblemNavigator<*>?)?.getCurrentKey()?.groupId ?: 0

    override fun getGameTitle(): String {
        val problemKey = (problemList as ProblemNavigator<*>?)?.getCurrentKey()
            ?: return cachedTitle
        // A group id of zero or below has no catalog entry to name it, so the last title is
        // returned unchanged.
        if (problemKey.groupId <= 0)
            return cachedTitle

        val strTitle = AppHolder.getInstance().getCatalog()
            .findById(problemKey.groupId)
            .getTitle(requireContext())
        // With pack title "Mates" and index 4 this gives "Mates #5", and the result is cached for
        // later fallbacks.
        cachedTitle = "$strTitle #${problemKey.index + 1}"

        return cachedTitle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = requireArguments()
        // A missing array becomes an empty one, so keys is non-null once onCreate has run.
        keys = args.getStringArray("ids") ?: emptyArray()
        index = args.getInt("index")
        cachedTitle = ""
    }

    companion object ProblemListFactory {
        fun newInstance(keys: Array<String>, index: Int): ProblemListFragment {
            return ProblemListFragment().withArguments {
                it.putStringArray("ids", keys)
                it.putInt("index", index)
            }
        }
    }
}
