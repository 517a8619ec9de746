/*
 * Shows the puzzles of one pack as a grid of numbered cells: a cell gets the solved background
 * when its solved flag is set, gets the locked text colour when its position is at or past
 * AppHolder's getPrice for the pack, and shows a border when it is the selected position. onCreate
 * reads the pack id, onViewCreated builds the grid and adapter and picks a position to select and
 * scroll to, and onResume calls refreshSolved to load the pack and its flags, redraw, and perform
 * that scroll once. A click on an open cell posts PuzzleSelectedEvent on the app bus, and a click
 * on a locked cell shows a dialog. refreshSolved dereferences the adapter, so it must run only
 * after onViewCreated.
 */
package app.browser

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.ads.AppHolder
import app.ads.Product
import app.gdpr.EventLogger
import app.main.AppBase
import app.prefs.list.withArguments
import app.core.puzzles.game.PuzzleSelectedEvent
import net.zalneza.android.chess_problems.R
import net.zalneza.android.chess_problems.ui.GameActivity

class BrowserFragment : Fragment(), AdapterView.OnItemClickListener {
    private lateinit var gridView: GridView
    private var packId: Int = 0
    private var pack: Product? = null
    /**
     * Its size is the grid's cell count, so the grid stays empty until refreshSolved fills it.
     */
    private var solvedFlags: BooleanArray? = null
    private var adapter: BrowserAdapter? = null
    /**
     * A value of -1 means no cell is selected and no border is drawn.
     */
    private var selectedPosition: Int = 0
    /**
     * A value of -1 means no scroll is waiting; refreshSolved consumes any other value once.
     */
    private var pendingScroll: Int = 0

    fun refreshSolved() {
        // The pack is looked up again on every call; if the lookup gives null the method returns
        // before the flags or the adapter are touched.
        pack = AppHolder.instance.getCatalog().findById(packId)
        val pack = pack ?: return
        // The flags come from the billing object, keyed by the pack key and its totalPrice, and
        // their count becomes the adapter's getCount.
        solvedFlags = AppHolder.instance.getBilling().getSolvedFlags(pack.key, pack.totalPrice)
        adapter!!.notifyDataSetChanged()

        // The scroll runs after notifyDataSetChanged so the grid already has its cells, and it is
        // reset so later resumes do not jump back.
        if (pendingScroll >= 0) {
            gridView.setSelection(pendingScroll)
            pendingScroll = -1
        }
    }

    /**
     * Before onViewCreated the adapter is null, so only the field changes and the border shows on
     * the next redraw.
     */
    fun selectPosition(position: Int) {
        selectedPosition = position
        val adapter = adapter
        if (adapter != null) {
            adapter.notifyDataSetChanged()
            gridView.smoothScrollToPosition(position)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = requireArguments()

        packId = arguments.getInt("bf_k")
        // Both start at -1 (none), and onViewCreated may replace them.
        selectedPosition = -1
        pendingScroll = -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_browser, container, false)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        val pack = pack ?: return
        // Positions below getPrice are open; with a price of 5, positions 0 to 4 post the event
        // and 5 onward show the locked dialog.
        if (position < AppHolder.instance.getPrice(pack)) {
            AppBase.Companion.getBus().post(PuzzleSelectedEvent(position))
            EventLogger.instance.logEventWith("sample_puzzle_clicked") {
                it.putString("pack", pack.key)
                // The logged id is one-based, so position 2 in pack "k" is logged as "k-3".
                it.putString("problem_id", "${pack.key}-${position+1}")
            }
        } else {
            AlertDialog.Builder(activity)
                .setMessage(R.string.dialog_problem_locked_message)
                .setPositiveButton(android.R.string.ok, null).show()
            EventLogger.instance.logEventWith("locked_sample_puzzle_clicked") {
                it.putString("pack", pack.key)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refreshSolved()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the selection is saved; onViewCreated rebuilds the pending scroll from it.
        outState.putInt("bf_s", selectedPosition)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        gridView = view.findViewById<GridView>(R.id.grid_view)
        adapter = BrowserAdapter()
        gridView.adapter = adapter
        gridView.onItemClickListener = this

        // Mode 1 shows the right shadow and mode 2 shows the top shadow; any other mode shows
        // neither.
        when ((activity as GameActivity).getLayoutMode()) {
            1 ->
                view.findViewById<View>(R.id.shadow_right).visibility = View.VISIBLE
            2 ->
                view.findViewById<View>(R.id.shadow_top).visibility = View.VISIBLE
        }

        // Saved state takes priority over stored progress; a saved -1 leaves nothing selected and
        // nothing to scroll to.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("bf_s", selectedPosition)
            if (selectedPosition >= 0)
                pendingScroll = selectedPosition
        } else {
            // No saved state: select and scroll to the stored position for this pack
            val position = AppHolder.instance.getProgressPrefs().getProblemProgress(packId)
            if (position >= 0) {
                pendingScroll = position
                // The stored progress position becomes both the selection and the scroll target.
                selectedPosition = pendingScroll
            }
        }
    }

    private inner class BrowserAdapter : BaseAdapter() {
        private val inflater: LayoutInflater = LayoutInflater.from(activity)

        override fun getCount(): Int {
            return solvedFlags?.size ?: 0
        }

        override fun getItem(position: Int): Any? {
            // Cells carry no item object; clicks and drawing work from the position alone.
            return null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
            var view = view
            if (view == null) {
                // A new cell is inflated only when the grid offers no recycled view to reuse.
                view = inflater.inflate(R.layout.item_browser, null)
            }
            val textView = view!!.findViewById<TextView>(R.id.txt_number)
            val borderView = view.findViewById<View>(R.id.border_view)
            // Uses the same lock rule as onItemClick, so locked colouring and the locked dialog
            // agree.
            val locked = position >= AppHolder.instance.getPrice(pack!!)

            // Cell labels are one-based: position 0 shows "1".
            textView.text = (position + 1).toString()
            view.setBackgroundColor(resources.getColor(
                if (solvedFlags!![position]) R.color.browser_solved_bg
                else R.color.transparent
            ))
            textView.setTextColor(resources.getColor(
                if (locked) R.color.browser_item_text_locked
                else R.color.browser_item_text
            ))
            borderView.visibility =
                if (selectedPosition == position) View.VISIBLE
                else View.GONE

            return view
        }
    }

    companion object BrowserFactory {
        fun newInstance(packId: Int): BrowserFragment {
            return BrowserFragment().withArguments {
                // "bf_k" is read back as packId in onCreate.
                it.putInt("bf_k", packId)
            }
        }
    }
}
