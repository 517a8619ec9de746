/*
 * Shows the player's rating and solved count, lists problem packs with checkboxes, and starts a
 * game over the checked packs. onCreate gets the problem store and settings, and onViewCreated
 * builds the adapter, the header views and an optional store footer. Each onResume runs
 * updateProgressViews, which reads stats and rebuilds listItems from the visible problems and the
 * saved selection. Row taps flip an item's selected flag and recompute the price total, and the
 * start button saves the checked ids and passes them to GameActivity. listItems is the one shared
 * list that the adapter, the total and the start path all read.
 */
package net.zalneza.android.chess_problems.fragments

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.ListFragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

import app.ads.AppHolder
import app.ads.Product
import app.daily.settings.AppSettings
import app.main.AppBase
import app.problems.storage.ProblemStore
import net.zalneza.android.chess_problems.R
import net.zalneza.android.chess_problems.ui.GameActivity
import net.zalneza.problemappslib.ui.ScoreHistoryActivity
import net.zalneza.problemappslib.ui.StoreActivity

class StartProgressFragment : ListFragment(), View.OnClickListener {
    private lateinit var levelText: TextView
    private lateinit var totalSolvedText: TextView
    private lateinit var totalSelectedText: TextView

    private var storeView: View? = null
    private var contentContainer: View? = null

    private lateinit var adapter: ItemAdapter

    private lateinit var userData: ProblemStore
    private lateinit var prefsHelper: AppSettings

    /**
     * Cleared and refilled in place by reloadListItems, so the adapter always reads this same list
     * object.
     */
    private val listItems = ArrayList<ListItem>()

    /**
     * selected is mutable because onListItemClick flips it without rebuilding the list.
     */
    private class ListItem(val info: Product, var selected: Boolean)

    private object ItemComparator : Comparator<ListItem> {

        override fun compare(o1: ListItem, o2: ListItem): Int {
            return compareScores(o1, o2)
        }

        // Sorts ascending by pack order, so an item with order 3 comes before one with order 5.
        fun compareScores(b1: ListItem, b2: ListItem): Int {
            return b1.info.order.compareTo(b2.info.order)
        }
    }

    private inner class ItemAdapter : BaseAdapter() {

        override fun getCount(): Int {
            return listItems.size
        }

        override fun getItem(position: Int): Any {
            return listItems[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled row when there is one and inflates a new one only on a null
            // convertView.
            var view = convertView ?: LayoutInflater.from(activity).inflate(R.layout.item_progress_pack, null)

            val checkBox = view.findViewById<CheckBox>(R.id.checkbox)
            val txtTitle = view.findViewById<TextView>(R.id.txt_name)
            val txtLevel = view.findViewById<TextView>(R.id.txt_level)
            val txtDesc = view.findViewById<TextView>(R.id.txt_pack_total)

            val listItem = getItem(position) as ListItem

            checkBox.isChecked = listItem.selected
            txtTitle.text = listItem.info.getTitle(activity)
            txtLevel.text = "" + listItem.info.order
            txtDesc.text = getString(R.string.pack_total, AppHolder.getInstance().getPrice(listItem.info))

            return view
        }
    }

    /**
     * Adds getPrice for checked items only; two checked packs priced 10 and 25 give 35, and with
     * none checked the total is 0.
     */
    private fun updateTotalSelected() {
        var sum = 0
        for (listItem in listItems) {
            if (listItem.selected) {
                sum += AppHolder.getInstance().getPrice(listItem.info)
            }
        }

        totalSelectedText.text = getString(R.string.selected_total, sum)
    }

    private fun showResetDialog() {
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.dialog_title_confirm)
            .setMessage(R.string.reset_message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                userData.reset()
                // Stores -1 as the last progress problem, alongside the store reset.
                AppHolder.getInstance().progressPrefs.setLastProgressProblem(-1)

                // Refreshes the stats and the list so the screen shows the reset state at once.
                updateProgressViews()
            }
            .setNegativeButton(android.R.string.cancel, null)

        dialog.show()
    }

    private fun updateProgressViews() {
        val data = userData.getStats()
        // Rounds the rating for display, so 1499.6 shows as 1500.
        levelText.text = "" + Math.round(data.rating).toInt()
        totalSolvedText.text = "${data.solved} / ${data.total}"
        reloadListItems()
    }

    private fun reloadListItems() {
        listItems.clear()

        val packInfos = userData.getVisibleProblems()
        var selectedSkus = prefsHelper.getSelectedProgressPacks()

        // True when fewer problems are visible than the catalog holds, for example 4 of 6.
        val newPacksAvailable = packInfos.size < AppHolder.getInstance().catalog.productList.size

        // No saved selection yet: select every owned pack
        if (selectedSkus.size == 0) {
            for (pack in packInfos) {
                selectedSkus.add(pack.id)
            }
            // Saves the default selection so later reloads find a non-empty list.
            prefsHelper.setSelectedProgressPacks(selectedSkus)
        }

        for (pack in packInfos) {
            val isSelected = selectedSkus.contains(pack.id)
            val listItem = ListItem(pack, isSelected)
            listItem.selected = isSelected
            listItems.add(listItem)
        }

        // Both the missing packs and the remote flag must hold for the store content to show.
        val showStoreButton = newPacksAvailable && AppBase.Companion.getRemoteSettings().getBoolean("show_button_store_progress_mode")

        // contentContainer stays null when onViewCreated added no footer, and then ?. skips this
        // line.
        contentContainer?.visibility = if (showStoreButton) View.VISIBLE else View.GONE

        // Sorting comes before notifyDataSetChanged so the rows redraw in order.
        Collections.sort(listItems, ItemComparator)

        adapter.notifyDataSetChanged()

        updateTotalSelected()
    }

    private fun startGame() {
        var ids = ArrayList<Int>()

        for (item in listItems) {
            if (item.selected) {
                ids.add(item.info.id)
            }
        }

        // With nothing checked, only a toast appears and no game starts.
        if (ids.isNullOrEmpty()) {
            Toast.makeText(activity, R.string.nothing_selected, Toast.LENGTH_SHORT).show()
        } else {
            // Saves the checked ids so the next reloadListItems restores the same checkboxes.
            prefsHelper.setSelectedProgressPacks(ids)

            val skuArray = ids.toIntArray()

            val i = Intent(activity, GameActivity::class.java)
            // The ids go to GameActivity as an IntArray under the key "GA_C".
            i.putExtra("GA_C", skuArray)
            startActivity(i)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_start -> startGame()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        userData = AppHolder.getInstance().billing

        // context!! throws if the fragment is not attached.
        prefsHelper = AppSettings(context!!)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.progress_mode, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_start_progress_mode, container, false)
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)

        // The store footer is a row of the ListView, so its taps arrive here and open
        // StoreActivity instead of toggling a pack.
        if (storeView != null && v == storeView) {
            val i = Intent(context, StoreActivity::class.java)
            startActivity(i)
        } else {
            // Toggles the item and sets its visible checkbox directly, so no full adapter refresh
            // is needed.
            val listItem = l.getItemAtPosition(position) as ListItem
            listItem.selected = !listItem.selected
            val checkBox = v.findViewById<CheckBox>(R.id.checkbox)
            checkBox.isChecked = listItem.selected
            updateTotalSelected()
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_reset_progress -> {
                showResetDialog()
                true
            }

            R.id.menu_score_history -> {
                val i = Intent(activity, ScoreHistoryActivity::class.java)
                startActivity(i)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Reloads on every resume, so stats and selection are fresh after returning from a game, the
     * store or the score history.
     */
    override fun onResume() {
        super.onResume()
        updateProgressViews()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Decides once whether the footer exists; reloadListItems later only shows or hides its
        // content container.
        val showStoreButton = AppBase.Companion.getRemoteSettings().getBoolean("show_button_store_progress_mode")

        if (showStoreButton) {
            storeView = LayoutInflater.from(context).inflate(R.layout.item_start_progress_store, null)
            contentContainer = storeView!!.findViewById(R.id.content_container)
            // The footer is added before listAdapter is set just below, since older ListView
            // versions accept footers only before an adapter is set.
            listView.addFooterView(storeView)
        }

        adapter = ItemAdapter()
        listAdapter = adapter

        levelText = view.findViewById(R.id.txt_level)
        totalSolvedText = view.findViewById(R.id.txt_score)
        totalSelectedText = view.findViewById(R.id.txt_selected_total)

        view.findViewById<View>(R.id.btn_start).setOnClickListener(this)
    }

    companion object {
        /**
         * Returns a plain instance with no arguments bundle.
         */
        fun newInstance(): StartProgressFragment {
            return StartProgressFragment()
        }
    }

}
