/*
 * Shows the stored bookmarks in a list, opens the bookmarked problem when a row is tapped, and
 * lets the user select rows to rename or delete them, or clear all bookmarks from the options
 * menu. The inner adapter draws rows from the fragment's bookmarks snapshot and tags each row with
 * its position, and the shared click listeners read that tag to either launch the problem or
 * toggle the row's selection. A long click starts an action mode through the hosting
 * BookmarksActivity, and checkedItems holds the selected positions until that mode is destroyed.
 * Database changes are followed by refresh(), which reloads the snapshot and redraws the list.
 */
package app.bookmarks

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment

import app.ads.AppHolder
import app.ads.IdRes
import app.ads.LayoutRes
import app.ads.MenuRes
import app.ads.StringRes
import app.gdpr.EventLogger
import app.main.AppBase
import app.main.AppLogger
import app.core.problems.storage.model.Bookmark
import app.core.problems.storage.model.BookmarkList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.zalneza.problemappslib.ui.BookmarksActivity

class BookmarksFragment : Fragment() {

    /**
     * Set in onViewCreated and used with non-null assertions afterwards, so row clicks and refresh
     * rely on the view having been created first.
     */
    private var listView: android.widget.ListView? = null
    private var adapter: BookmarkAdapter? = null
    /**
     * Null until the first refresh, during which the adapter reports zero rows.
     */
    private var bookmarks: BookmarkList? = null

    /**
     * Non-null while selection mode is active, which switches handleClick from opening a problem
     * to toggling selection; reset in onDestroyActionMode.
     */
    internal var actionMode: ActionMode? = null
    /**
     * Keyed by list position; toggleSelection deletes keys instead of storing false, so size()
     * equals the number of selected rows.
     */
    private val checkedItems = SparseBooleanArray()

    /**
     * Forces the soft keyboard open once the edit field gains focus in the rename dialog.
     */
    private fun showKeyboardOnFocus(dialog: AlertDialog, view: View, hasFocus: Boolean) {
        if (hasFocus)
            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * The same two listener instances are attached to every row in getView.
     */
    private val clickListener = View.OnClickListener { view -> handleClick(view) }
    private val longClickListener = View.OnLongClickListener { view -> handleLongClick(view) }

    private fun handleClick(view: View) {
        // The position comes from the row tag written in getView.
        val position = view.tag as Int
        if (actionMode == null) {

            // The problem is found through the catalog entry for the bookmark's sku plus the
            // bookmark's problem number.
            val bookmark = listView!!.getItemAtPosition(position) as Bookmark
            startActivity(AppHolder.instance.createProblemIntent(
                    requireContext(),
                    AppHolder.instance.catalog.findById(bookmark.sku).getKey(),
                    bookmark.problemNumber
            ))
        } else {
            toggleSelection(view, position)
        }
    }

    private fun handleLongClick(view: View): Boolean {
        if (actionMode == null) {
            val activity = getActivity() as BookmarksActivity
            // The returned mode is stored, so later taps toggle selection instead of opening
            // problems.
            actionMode = activity.replaceActionMode(ActionModeCallback())
        }
        val position = view.tag as Int
        toggleSelection(view, position)
        return true
    }

    private fun toggleSelection(view: View, position: Int) {
        val checked = !checkedItems.get(position)
        if (checked)
            checkedItems.put(position, true)
        else
            checkedItems.delete(position)

        (view as android.widget.Checkable).setChecked(checked)

        val count = checkedItems.size()
        // Removing the last selection ends the mode, and onDestroyActionMode then clears the
        // selection state.
        if (count == 0)
            actionMode!!.finish()
        else {
            actionMode!!.title = getString(StringRes.selectedCount, count)
            // Edit is offered only for a single selection because editBookmark uses just the first
            // selected key.
            actionMode!!.menu.findItem(IdRes.edit).isVisible = (count == 1)
        }
    }

    private fun getBookmarkTitle(bookmark: Bookmark): String? {
        val product = AppHolder.instance.catalog.findById(bookmark.sku)
        // The displayed number is problemNumber + 1, so a stored 4 shows as 5.
        return getString(StringRes.bookmarkTitle, product.getTitle(requireContext()), bookmark.problemNumber + 1)
    }

    fun refresh() {
        // Can run from the coroutine after the fragment has lost its activity; it returns early in
        // that case.
        if (getActivity() == null)
            return
        bookmarks = AppHolder.instance.bookmarkDatabase.bookmarks
        adapter!!.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the delete-all item never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(MenuRes.bookmarks, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutRes.fragmentBookmarks, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == IdRes.deleteAll) {
            showDeleteAllDialog()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume so the list matches the database whenever the fragment returns
        // to the foreground.
        refresh()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView = view.findViewById<ListView>(android.R.id.list)
        adapter = BookmarkAdapter()
        listView!!.emptyView = view.findViewById<View>(android.R.id.empty)
        listView!!.adapter = adapter!!
    }

    private fun showDeleteAllDialog() {
        AlertDialog.Builder(activity)
                .setTitle(StringRes.deleteAllTitle)
                .setMessage(StringRes.deleteAllMessage)
                .setPositiveButton(StringRes.delete) { _, _ -> onDeleteAllConfirmed() }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    private fun onDeleteAllConfirmed() {
        // Runs in the app-wide scope, so the clear continues even if the fragment goes away;
        // refresh then bails out if there is no activity.
        AppBase.appScope.launch {
            withContext(Dispatchers.IO) {
                AppHolder.instance.bookmarkDatabase.clearBookmarks()
            }
            refresh()

            EventLogger.instance.logEvent("bookmarks_delete_all", null)
        }
    }

    /**
     * Positions are resolved against the current snapshot, which stays unchanged during the loop
     * because the list is only reloaded when the action mode finishes afterwards.
     */
    private fun deleteChecked() {
        var deleted = 0
        val n = checkedItems.size()
        if (n > 0) {
            for (i in 0 until n) {
                val index = checkedItems.keyAt(i)
                if (checkedItems.get(index)) {
                    val bookmark = listView!!.getItemAtPosition(index) as Bookmark
                    // Counts only successful removals; failures are logged with the sku and
                    // problem number.
                    if (AppHolder.instance.bookmarkDatabase.removeBookmark(bookmark.sku, bookmark.problemNumber))
                        deleted++
                    else
                        AppLogger.instance.logNote("Can't delete bookmark " + bookmark.sku + " / " + bookmark.problemNumber)
                }
            }
        }
        val activity = getActivity()
        if (activity != null) {
            // The toast appears even when nothing was deleted, reporting a count of zero.
            val msg = getString(StringRes.deletedCount, deleted)
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
        // The event is logged only when at least one bookmark was removed, carrying that count.
        if (deleted > 0)
            EventLogger.instance.logEventWith("bookmarks_delete_checked") { bundle ->
                bundle.putInt("count", deleted)
            }
    }

    @SuppressLint("InflateParams")
    private fun editBookmark() {
        if (checkedItems.size() == 0)
            return

        // Edit is visible only with one selection, so the first key is the only one.
        val index = checkedItems.keyAt(0)
        val bookmark = bookmarks!!.get(index)

        val view = LayoutInflater.from(activity).inflate(LayoutRes.dialogBookmarkEdit, null)
        val editText = view.findViewById<EditText>(IdRes.editText)
        // The generated title serves as the hint, matching what the adapter shows when the custom
        // title is empty.
        editText.hint = getBookmarkTitle(bookmark)
        editText.setText(bookmark.title)

        val dialog = AlertDialog.Builder(activity)
                .setTitle(StringRes.editTitle)
                .setMessage(StringRes.editMessage)
                .setView(view)
                .setPositiveButton(StringRes.save) { _, _ -> saveBookmarkEdit(bookmark, editText) }
                .setNegativeButton(StringRes.cancel, null)
                .create()
        // Attached after create() because the listener needs the dialog to adjust its window.
        editText.setOnFocusChangeListener { pView, hasFocus -> showKeyboardOnFocus(dialog, pView, hasFocus) }
        dialog.show()
    }

    private fun saveBookmarkEdit(bookmark: Bookmark, editText: EditText) {
        // The title is changed on the snapshot object before the database update, and refresh
        // afterwards reloads the snapshot whether or not the update succeeded.
        bookmark.title = editText.text.toString()
        if (!AppHolder.instance.bookmarkDatabase.updateBookmark(bookmark)) {
            AppLogger.instance.logVerbose("Failed to edit bookmark.")
            Toast.makeText(activity, "Error while editing bookmark", Toast.LENGTH_SHORT).show()
        }
        refresh()
    }

    internal inner class BookmarkAdapter: BaseAdapter() {
        override fun getCount(): Int = bookmarks?.size() ?: 0

        override fun getItem(position: Int): Any? = bookmarks!!.get(position)

        /**
         * Row ids are just positions, so they change whenever the list changes.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var row = convertView
            // A recycled row is reused; otherwise a new one is inflated.
            if (row == null) {
                val inflater = LayoutInflater.from(getActivity())
                row = inflater.inflate(LayoutRes.itemBookmark, null)
            }

            val bookmark = getItem(position) as Bookmark
            val title = row!!.findViewById<TextView>(IdRes.title)
            // The checked state comes from checkedItems, so a recycled row never keeps a previous
            // row's checkmark.
            val checked = checkedItems.get(position)

            // A non-empty custom title wins; null or empty falls back to the generated product and
            // number text.
            title.text = if (bookmark.title != null && bookmark.title!!.isNotEmpty())
                bookmark.title
            else getBookmarkTitle(bookmark)

            (row as android.widget.Checkable).isChecked = checked

            row.setOnClickListener(clickListener)
            row.setOnLongClickListener(longClickListener)

            // Rewritten on every bind because recycled rows move between positions.
            row.tag = position

            return row
        }
    }

    internal inner class ActionModeCallback: ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // Edit and delete run and then end the mode; other items are not handled here.
            when (item.itemId) {
                IdRes.edit -> editBookmark()
                IdRes.delete -> deleteChecked()
                else -> return false
            }
            // Ending the mode triggers onDestroyActionMode, which reloads the list and clears the
            // selection.
            mode.finish()
            return true
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(MenuRes.selection, menu)
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
            (getActivity() as BookmarksActivity).replaceActionMode(null)
            // The list is redrawn only if something was selected, so stale checkmarks disappear
            // along with the cleared selection.
            if (checkedItems.size() > 0)
                refresh()
            checkedItems.clear()
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returning false reports that the menu was not changed.
            return false
        }
    }

    companion object {
        fun newInstance(): BookmarksFragment {
            return BookmarksFragment()
        }
    }
}
