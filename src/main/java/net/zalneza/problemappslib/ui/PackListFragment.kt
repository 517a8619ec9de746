/*
 * Lists the visible problem packs from billing with each pack's solved percentage, sorted by order
 * and then by title. The list is rebuilt when the view is created, on every resume, on
 * InventoryChangedEvent, and after a pack's progress is reset. Tapping a pack opens the product
 * intent from AppHolder and logs a select_content event. A long press opens a context menu whose
 * remove action asks for confirmation before clearing that pack's progress. The options menu opens
 * bookmarks, and the store button opens StoreActivity; the button stays visible while billing
 * still lists available problems or filtered summaries.
 */
package net.zalneza.problemappslib.ui

import android.content.Intent
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import events.InventoryChangedEvent
import app.gdpr.EventLogger
import app.ui.BaseFragment
import app.ads.AppHolder
import app.ads.Product
import net.zalneza.problemappslib.R
import net.zalneza.problemappslib.views.SimpleProgressBar
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.math.roundToInt

class PackListFragment : BaseFragment(), AdapterView.OnItemClickListener, View.OnClickListener {

    private lateinit var listView: ListView
    private lateinit var storeButton: View
    private lateinit var adapter: PackAdapter

    private val items = ArrayList<ListItem>()
    /**
     * Set in onCreateContextMenu and read in onContextItemSelected; it stays set after the menu
     * closes.
     */
    private var selectedItem: ListItem? = null

    companion object Factory {
        fun create(): PackListFragment {
            return PackListFragment()
        }
    }

    private class ViewHolder(view: View) {
        val titleView = view.findViewById<TextView>(R.id.tv_title)
        val countView = view.findViewById<TextView>(R.id.tv_tagline)
        val percentView = view.findViewById<TextView>(R.id.tv_percent)
        val descView = view.findViewById<TextView>(R.id.tv_description)
        val progressBar = view.findViewById<SimpleProgressBar>(R.id.spb)
    }

    private class ListItem(
        val pack: Product,
        solvedFlags: BooleanArray
    ) {
        /**
         * Only the number of true flags is kept. For example, [true, false, true] gives 2.
         */
        val solvedCount: Int = solvedFlags.count { it }
    }

    override fun isBusEnabled(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and the bookmarks action does not
        // appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_problem_packs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        storeButton = view.findViewById<View>(R.id.btn_store)
        listView = view.findViewById<ListView>(android.R.id.list)

        // The empty view is optional; it is attached only if the layout contains one.
        view.findViewById<View>(android.R.id.empty)?.let { listView.setEmptyView(it) }

        adapter = PackAdapter()
        listView.adapter = adapter
        // Long presses on rows now reach onCreateContextMenu, which records the pressed item.
        registerForContextMenu(listView)
        storeButton.setOnClickListener(this)
        listView.onItemClickListener = this

        refreshUi()
    }

    override fun onResume() {
        super.onResume()
        refreshUi()
    }

    override fun onCreateContextMenu(menu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, view, menuInfo)
        // The cast holds because the ListView is the only view registered for a context menu.
        val info = menuInfo as AdapterView.AdapterContextMenuInfo
        selectedItem = listView.getItemAtPosition(info.position) as ListItem
        requireActivity().menuInflater.inflate(R.menu.action_pack, menu)
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater)
        menuInflater.inflate(R.menu.action_problem_list, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_bookmarks) {
            startActivity(Intent(context, BookmarksActivity::class.java))
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_remove) {
            // If no item was recorded, nothing happens, but the selection still counts as handled.
            selectedItem?.let { confirmDelete(it.pack.key) }
            true
        } else {
            super.onContextItemSelected(item)
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = parent.getItemAtPosition(position) as ListItem
        startActivity(AppHolder.getInstance().createProductIntent(requireActivity(), item.pack))
        // The event is logged after the product screen is started, with the pack key as item_id.
        EventLogger.instance.logEventWith("select_content") { bundle ->
            bundle.putString("content_type", "pack")
            bundle.putString("item_id", item.pack.key)
        }
    }

    override fun onClick(view: View) {
        if (view.id == R.id.btn_store) {
            startActivity(Intent(context, StoreActivity::class.java))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(event: InventoryChangedEvent?) {
        refreshUi()
    }

    private fun refreshUi() {
        reloadItems()
        // The store button is hidden only when there is nothing left to get
        val showStoreButton = AppHolder.getInstance().billing.availableProblems.isNotEmpty() ||
            AppHolder.getInstance().billing.filteredSummaries.isNotEmpty()
        // The button is hidden only when billing has neither available problems nor filtered
        // summaries.
        storeButton.visibility = if (showStoreButton) View.VISIBLE else View.GONE
    }

    private fun confirmDelete(packName: String) {
        AlertDialog.Builder(requireActivity())
            .setTitle(R.string.remove_pack_title)
            .setMessage(R.string.remove_pack_message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                AppHolder.getInstance().billing.removeTag(packName)
                reloadItems()
                EventLogger.instance.logEventWith("pack_progress_reset") { bundle ->
                    bundle.putString("pack", packName)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun reloadItems() {
        items.clear()
        // Items are rebuilt from scratch each time. Each pack gets a fresh solved-flag array,
        // reduced to a count by ListItem.
        for (pack in AppHolder.getInstance().billing.visibleProblems) {
            items.add(
                ListItem(
                    pack,
                    AppHolder.getInstance().billing.getSolvedFlags(pack.key, -1)
                )
            )
        }
        // Sorts ascending by order; ties fall back to a case-insensitive title comparison. For
        // example, order 2 "beta" and order 2 "Alpha" end up as Alpha then beta.
        items.sortWith(Comparator { left, right ->
            val orderDiff = left.pack.order.compareTo(right.pack.order)
            if (orderDiff == 0) {
                left.pack.getTitle(requireContext()).compareTo(right.pack.getTitle(requireContext()), ignoreCase = true)
            } else {
                orderDiff
            }
        })
        adapter.notifyDataSetChanged()
    }

    private inner class PackAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: View
            val holder: ViewHolder
            // The ViewHolder is stored in the row's tag, so recycled rows skip the findViewById
            // lookups.
            if (convertView == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.list_item_problem_pack, null)
                holder = ViewHolder(view)
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolder
            }

            val item = getItem(position) as ListItem
            val total = AppHolder.getInstance().getPrice(item.pack)
            // The ratio is the solved count over AppHolder's total for the pack. For example, 7
            // solved of 20 gives 0.35, which shows as "35%".
            val ratio = item.solvedCount.toFloat() / total
            holder.titleView.text = item.pack.getTitle(context)
            // This line shows the pack's total, not the solved count.
            holder.countView.text = getString(R.string.pack_solved, total)
            holder.percentView.text = "${(100.0f * ratio).roundToInt()}%"
            holder.descView.text = AppHolder.getInstance().formatEloLevel(item.pack.order, null)
            // The bar receives the same ratio as the percentage text, which lies between 0 and 1
            // while solved does not exceed total.
            holder.progressBar.setProgress(ratio)
            return view
        }
    }
}
