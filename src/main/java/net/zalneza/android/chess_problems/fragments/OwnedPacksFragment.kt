/*
 * Lists the problem packs from the billing repository, each row showing how many of its problems
 * are solved, with a percentage and a progress bar. Tapping a row opens the pack in GameActivity,
 * and a long-press menu can clear a pack's progress after the user confirms. The options menu
 * leads to bookmarks, and a button leads to the store. refreshItems rebuilds the sorted item list
 * and notifies the adapter, which reads the fragment's items field directly. The list is rebuilt
 * on every resume and on each InventoryChangedEvent that arrives between onStart and onStop.
 */
package net.zalneza.android.chess_problems.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.ListFragment
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import java.util.Collections

import app.ads.AppHolder
import app.ads.Product
import app.main.AppBase
import events.InventoryChangedEvent
import net.zalneza.android.chess_problems.R
import net.zalneza.problemappslib.ui.BookmarksActivity
import net.zalneza.android.chess_problems.ui.GameActivity
import net.zalneza.problemappslib.ui.StoreActivity
import net.zalneza.problemappslib.views.SimpleProgressBar

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OwnedPacksFragment : ListFragment() {
    /**
     * Looked up in each onViewCreated, so it belongs to the current view; it must not be touched
     * before the fragment's view exists.
     */
    private lateinit var _btnMoreProblems: Button

    // region Nested classes

    private inner class PackAdapter : BaseAdapter() {
        /**
         * Returns 0 while items is still null, before the first refreshItems, so the list starts
         * out empty instead of failing.
         */
        override fun getCount(): Int = items?.size ?: 0
        /**
         * Assumes items is non-null, which holds for any position below getCount.
         */
        override fun getItem(position: Int): Any  = items!![position]
        override fun getItemId(position: Int): Long  = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView

            // Reuses the recycled row when one is given; otherwise it inflates a new row without
            // attaching it to the parent.
            if (convertView == null) {
                val inflater = LayoutInflater.from(activity)
                convertView = inflater.inflate(R.layout.list_item_problem_pack, null)
            }
            val item = getItem(position) as ListItem
            // Divides the solved count by the value getPrice returns, which refreshItems also uses
            // as the flag count, and the 1f forces float division: 15 solved of 60 gives 0.25
            // rather than 0, shown as "25%".
            val progress = 1f * item.getCompleted() / AppHolder.getInstance().getPrice(item.info)

            // 初始化ui
            val title = convertView.findViewById<TextView>(R.id.tv_title)
            val description = convertView.findViewById<TextView>(R.id.tv_tagline)
            val level = convertView.findViewById<TextView>(R.id.tv_description)
            val completed = convertView.findViewById<TextView>(R.id.tv_percent)
            val stats = convertView.findViewById<SimpleProgressBar>(R.id.spb)
            title.text = item.info.getTitle(activity)
            description.text = getString(R.string.pack_solved, AppHolder.getInstance().getPrice(item.info))
            completed.text = Math.round(100f * progress).toString() + "%"
            // Shows the pack's order number, the same value the list is sorted by.
            level.text = item.info.order.toString() + ""
            stats.setProgress(progress)

            return convertView!!
        }
    }

    /**
     * Pairs a product with its count of solved problems, which is computed once when the item is
     * built and not updated afterwards.
     */
    private class ListItem(val info: Product, statuses: BooleanArray) : Comparable<ListItem> {
        private var mCompleted: Int = 0

        init {
            mCompleted = 0
            // Counts the true entries, so [true, false, true] gives 2 and an empty array gives 0.
            for (isCompleted in statuses) {
                if (isCompleted) {
                    mCompleted += 1
                }
            }
        }

        /**
         * Compares only info.order in ascending order, and the solved count plays no part in it.
         */
        fun compareProgress(another: ListItem): Int {
            return info.order.compareTo(another.info.order)
        }
        override fun compareTo(other: ListItem): Int {
            return compareProgress(other)
        }

        fun getCompleted(): Int {
            return mCompleted
        }
    } // endregion

    //region Variables
    private var adapter: PackAdapter? = null
    private var items: MutableList<ListItem>? = null
    private var selectedItem: ListItem? = null

    companion object {
        private val TAG = OwnedPacksFragment::class.java.simpleName
        fun newInstance(): OwnedPacksFragment = OwnedPacksFragment()
    } //endregion

    /**
     * Only the OK button removes the pack's tag and reloads the list, while Cancel just closes the
     * dialog.
     */
    private fun resetPack(packId: String) {
        AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_title_confirm)
                .setMessage(R.string.remove_pack_message)
                .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, which ->
                    // 重设根据包id
                    AppHolder.getInstance().billing.removeTag(packId)
                    refreshItems()
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    // 刷新数据
    private fun refreshItems() {
        // Builds a new list instead of clearing the old one, and the adapter picks up the new
        // reference when it is notified.
        items = ArrayList()

        val repo = AppHolder.getInstance().billing
        for (packInfo in repo.getVisibleProblems()) {
            // Asks for as many solved flags as getPrice gives for the pack, keyed by the pack's
            // key.
            val statuses = repo.getSolvedFlags(packInfo.key, AppHolder.getInstance().getPrice(packInfo))
            items!!.add(ListItem(packInfo, statuses))
        }
        // Sorts the packs in ascending order using ListItem.compareTo.
        Collections.sort(items!!)

        // The adapter is null until onViewCreated, so before that only the data is rebuilt.
        adapter?.notifyDataSetChanged()
    }

    // 刷新fragment interface状态
    private fun refreshUi() {
        refreshItems()
        // The store button is shown only when the repository lists at least one available problem.
        _btnMoreProblems.visibility = if (AppHolder.getInstance().billing.getAvailableProblems().size > 0) View.VISIBLE else View.GONE
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        when (item?.itemId ?: 0) {
            // Uses the row saved by onCreateContextMenu, and returns true even when no row was
            // saved.
            R.id.action_remove -> if (selectedItem != null) resetPack((selectedItem!!).info.key)
            else -> return super.onContextItemSelected(item)
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 设置选项菜单
        setHasOptionsMenu(true)
    }

    //region 覆写callbacks

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        val info = menuInfo as AdapterView.AdapterContextMenuInfo
        // Saves the pressed row, because onContextItemSelected gets only the menu item and not the
        // row.
        selectedItem = listView.getItemAtPosition(info.position) as ListItem
        val inflater = activity!!.menuInflater
        inflater.inflate(R.menu.action_pack, menu)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.action_problem_list, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_problem_packs, container, false)

    /**
     * Runs on the main thread because it notifies the list adapter. Any InventoryChangedEvent on
     * the bus reloads the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: InventoryChangedEvent) {
        refreshItems()
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        val item = l!!.getItemAtPosition(position) as ListItem
        val intent = Intent(activity, GameActivity::class.java)
        // Passes the pack's id to GameActivity under the key "GA_A".
        intent.putExtra("GA_A", item.info.id)
        startActivity(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item?.itemId ?: 0) {
            R.id.action_bookmarks -> startActivity(Intent(activity, BookmarksActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume means the counts are current again after returning from
        // another activity.
        refreshUi()
    }

    override fun onStart() {
        super.onStart()
        // Pairs with the unregister in onStop, so events reach onEvent only while the fragment is
        // started.
        AppBase.Companion.getBus().register(this)
    }

    override fun onStop() {
        super.onStop()
        AppBase.Companion.getBus().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = PackAdapter()
        // The adapter is attached before any data is loaded, so the list stays empty until
        // onResume calls refreshUi.
        listAdapter = adapter

        // 准备listview和button
        registerForContextMenu(listView)
        // Must be assigned before refreshUi runs, because the lateinit button is read there.
        _btnMoreProblems = view.findViewById<View>(R.id.btn_store) as Button
        _btnMoreProblems.setOnClickListener { startActivity(Intent(activity, StoreActivity::class.java)) }
    } //endregion
}
