/*
 * Lists problem summaries from billing, sorted by their problem's order, and greys out rows whose
 * progress has reached the total. The entries are reloaded on every resume and whenever an
 * InventoryChangedEvent arrives on the main thread. EntryAdapter reads the entries field directly,
 * so reloadEntries only has to swap the list and notify the adapter. Clicking an enabled row posts
 * a NamedEvent with that summary's title on the app bus.
 */
package net.zalneza.problemappslib.ui

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.main.AppBase
import events.InventoryChangedEvent
import events.NamedEvent
import app.ui.BaseFragment
import app.ads.AppHolder
import net.zalneza.problemappslib.R
import app.problems.storage.ProblemStore
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ExtensionsFragment : BaseFragment(), AdapterView.OnItemClickListener {

    private lateinit var listView: ListView
    private lateinit var adapter: EntryAdapter
    /**
     * Replaced by reference in reloadEntries; the adapter reads this field on every call, so it
     * always sees the newest list.
     */
    private var entries = ArrayList<ProblemStore.ProblemSummary>()

    companion object Factory {
        fun create(): ExtensionsFragment {
            return ExtensionsFragment()
        }
    }

    /**
     * onMessage depends on this returning true in order to receive InventoryChangedEvent.
     */
    override fun isBusEnabled(): Boolean {
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_extensions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView = view.findViewById(android.R.id.list)
        // The ListView shows the empty view whenever the adapter count is zero.
        listView.setEmptyView(view.findViewById(android.R.id.empty))
        adapter = EntryAdapter()
        listView.adapter = adapter
        listView.onItemClickListener = this
    }

    override fun onResume() {
        super.onResume()
        reloadEntries()
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // ListView does not report clicks on disabled rows, so the title posted here always
        // belongs to a summary whose progress is below its total.
        val item = parent.getItemAtPosition(position) as ProblemStore.ProblemSummary
        AppBase.Companion.getBus().post(NamedEvent(item.title))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(event: InventoryChangedEvent?) {
        reloadEntries()
    }

    private fun reloadEntries() {
        entries = AppHolder.getInstance().billing.problemSummaries
        // Sorts ascending by problem order. sortWith is stable, so entries with equal orders keep
        // the order billing gave them.
        entries.sortWith(Comparator { left, right ->
            val leftOrder = left.problem.order
            val rightOrder = right.problem.order
            leftOrder.compareTo(rightOrder)
        })
        adapter.notifyDataSetChanged()
    }

    private inner class EntryAdapter : BaseAdapter() {
        private val inflater = LayoutInflater.from(activity)

        override fun getCount(): Int {
            return entries.size
        }

        override fun getItem(position: Int): Any {
            return entries[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Returning false makes ListView ask isEnabled for each row.
         */
        override fun areAllItemsEnabled(): Boolean {
            return false
        }

        override fun isEnabled(position: Int): Boolean {
            val entry = getItem(position) as ProblemStore.ProblemSummary
            // A row is enabled while unfinished. For example, 9 of 10 is enabled and 10 of 10 is
            // disabled.
            return entry.progress < entry.total
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Recycled rows carry no holder, so every bind looks up its views again.
            val view = convertView ?: inflater.inflate(R.layout.list_item_extension, null)
            val entry = getItem(position) as ProblemStore.ProblemSummary
            val enabled = isEnabled(position)

            val titleView = view.findViewById<TextView>(R.id.tv_title)
            val progressView = view.findViewById<TextView>(R.id.tv_progress)
            val taglineView = view.findViewById<TextView>(R.id.tv_tagline)
            val descriptionView = view.findViewById<TextView>(R.id.tv_description)
            val iconView = view.findViewById<View>(R.id.view_icon)

            val plainTitle = "+${entry.index} ${entry.problem.getTitle(context)}"
            val spannable = SpannableString(plainTitle)
            val titleColor = ResourcesCompat.getColor(resources, if (enabled) R.color.primary_text else R.color.secondary_text, null)
            // Only the "+N" prefix is colored when the extension is available
            val prefixLength = if (enabled) "+${entry.index}".length else plainTitle.length
            // For a disabled row, the span covers the whole title in the secondary colour. For
            // example, index 3 with title "Openings" gives "+3 Openings"; when enabled, only
            // characters 0 to 2 are coloured with the primary colour.
            spannable.setSpan(ForegroundColorSpan(titleColor), 0, prefixLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            titleView.text = spannable
            descriptionView.text = AppHolder.getInstance().formatEloLevel(entry.problem.order, null)
            progressView.text = getString(R.string.problem_pack_progress, entry.progress, entry.total)
            taglineView.text = when {
                enabled -> getString(R.string.problem_pack_extension_available, entry.index, entry.problem.getTitle(context))
                else -> getString(R.string.problem_pack_extension_locked)
            }
            descriptionView.setTextColor(ResourcesCompat.getColor(resources, if (enabled) R.color.accent else R.color.secondary_text, null))

            // Enabled rows get the pack icon as the background; disabled rows get the dot icon.
            iconView.background = ResourcesCompat.getDrawable(resources, if (enabled) R.drawable.pack_icon else R.drawable.dot_icon, null)
            return view
        }
    }
}
