package app.browser

import android.os.Bundle
import app.navigation.Navigator
import app.navigation.ProblemNavigator
import app.prefs.list.withArguments
import net.zalneza.android.chess_problems.MyApp

class ProblemListFragment : BaseProblemFragment() {
    private var ids: Array<String>? = null
    private var index: Int = 0
    private var cachedTitle: String = ""

    override fun createProvider(): Navigator<*> {
        return ProblemNavigator(MyApp.getProblemRepository(), ids!!, index)
    }

    override fun getPosition(): Int {
        return (navigator as ProblemNavigator<*>?)?.getCurrentKey()?.getGroupId() ?: return 0
    }

    override fun getTotal(): Int {
        return (navigator as ProblemNavigator<*>?)?.getCurrentKey()?.getIndex() ?: return 0
    }

    override fun getTitle(): String {
        // Without a current key the last built title is kept.
        val problemKey = (navigator as ProblemNavigator<*>?)?.getCurrentKey()
            ?: return cachedTitle
        // Group ids of zero or below have no product, so the last title is kept.
        if (problemKey.getGroupId() <= 0)
            return cachedTitle

        val strTitle = MyApp.getProducts()
            .getProduct(problemKey.getGroupId())
            .getTitle(requireContext())
        // A product titled "Mates" at index 4 gives "Mates #5".
        cachedTitle = "$strTitle #${problemKey.getIndex() + 1}"

        return cachedTitle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = requireArguments()
        // A missing array becomes an empty one, so ids is non-null once onCreate has run.
        ids = args.getStringArray("ids") ?: emptyArray()
        index = args.getInt("index")
        cachedTitle = ""
    }

    companion object ProblemListFactory {
        fun newInstance(ids: Array<String>, index: Int): ProblemListFragment {
            return ProblemListFragment().withArguments {
                it.putStringArray("ids", ids)
                it.putInt("index", index)
            }
        }
    }
}
