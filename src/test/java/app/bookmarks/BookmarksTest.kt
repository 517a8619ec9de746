/*
 * Robolectric tests of bookmarks from end to end. The first adds a bookmark from a sample-pack
 * game, finds it on the bookmarks screen, reopens the same problem from its row and deletes it.
 * The second seeds two bookmarks, renames one, clears the name and then deletes all of them.
 */
package app.bookmarks

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.ads.AppHolder
import app.browser.GameFragment
import app.core.problems.storage.model.Bookmark
import java.time.Duration
import net.zalneza.android.chess_problems.R
import net.zalneza.android.chess_problems.ui.GameActivity
import net.zalneza.problemappslib.StartApp
import net.zalneza.problemappslib.ui.BookmarksActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Bookmarks: the game menu's toggle, the bookmarks screen from the packs tab, its row and screen menus. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
class BookmarksTest {

    /** Runs the main looper until the condition holds (bookmarks are written on background threads). */
    private fun idleUntil(condition: () -> Boolean) {
        // Up to 200 rounds, each advancing the main looper's clock by 100 ms and then sleeping 10
        // ms of real time, so delayed tasks and background writes both get a chance to run.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    /**
     * A condition that is always true stops after exactly one round, so this is a single 100 ms
     * advance.
     */
    private fun idle() = idleUntil { true }

    /**
     * The toggle's title changes between the add and remove strings, and the test reads it to tell
     * the bookmark state.
     */
    private fun GameActivity.bookmarkTitle() =
        shadowOf(this).optionsMenu.findItem(R.id.menu_toggle_bookmark).title.toString()

    private fun BookmarksActivity.rows() = StartApp.textsShown(findViewById(android.R.id.list))

    private fun BookmarksActivity.row() = findViewById<ListView>(android.R.id.list).getChildAt(0)

    /** Long-press on the first row, then the selection menu's item. */
    private fun BookmarksActivity.selectFirstAnd(itemId: Int) {
        assertTrue(row().performLongClick())
        // Fails with a null pointer if the long-press did not start selection mode.
        actionMode!!.menu.performIdentifierAction(itemId, 0)
        idle()
    }

    private fun pressOk() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun bookmarkAddedInTheGameIsListedOpensAndIsDeleted() {
        // the launcher, the packs tab, the sample pack's first problem
        val main = StartApp.launch()
        main.get().findViewById<View>(R.id.nav_packs).performClick()
        idle()
        val packs = main.get().findViewById<ListView>(android.R.id.list)
        val sample = AppHolder.getInstance().getCatalog().getProductList().first { it.isSample() }
        // Only rows the list has already created are searched, so the sample pack's row must be
        // laid out.
        val row = (0 until packs.childCount).map { packs.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_title).text == sample.getTitle(main.get()) }
        // Adding firstVisiblePosition to the child index turns it into the adapter position the
        // click expects.
        packs.performItemClick(row, packs.indexOfChild(row) + packs.firstVisiblePosition, 0)
        // The intent started by the pack click is handed to a new game activity.
        val game = Robolectric.buildActivity(GameActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
        idle()
        val problem = GameFragment.currentGame!!
        assertEquals(game.get().getString(R.string.menu_add_bookmark), game.get().bookmarkTitle())
        shadowOf(game.get()).clickMenuItem(R.id.menu_toggle_bookmark)
        // Passes only once the menu offers removal for this problem.
        idleUntil { game.get().bookmarkTitle() == game.get().getString(R.string.menu_remove_bookmark) }
        game.pause().stop().destroy()

        // Paused and resumed, as after returning from the game, before its menu is used.
        main.pause().resume()
        shadowOf(main.get()).clickMenuItem(R.id.action_bookmarks)
        val bookmarks = Robolectric.buildActivity(BookmarksActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
        idle()
        val list = bookmarks.get()
        // Exactly one row, titled with the bookmark_title format filled with the sample pack's
        // title and 1.
        assertEquals(listOf(list.getString(R.string.bookmark_title, sample.getTitle(list), 1)), list.rows())

        list.row().performClick()
        val opened = Robolectric.buildActivity(GameActivity::class.java, shadowOf(list).nextStartedActivity).setup()
        idleUntil { opened.get().bookmarkTitle() == list.getString(R.string.menu_remove_bookmark) }
        // The reopened game must be the same problem that was bookmarked.
        assertEquals(problem.getId(), GameFragment.currentGame!!.getId())
        opened.pause().stop().destroy()

        bookmarks.pause().resume()
        list.selectFirstAnd(R.id.delete)
        // Both the screen and the store must be empty after the delete.
        assertEquals(listOf(list.getString(R.string.bookmarks_empty)), StartApp.textsShown(list.findViewById(android.R.id.empty)))
        assertEquals(0, AppHolder.getInstance().getBookmarkDatabase().getBookmarks().size())
    }

    @Test
    fun renameShowsTheNameOrWhenEmptyTheProblemAndDeleteAllEmptiesTheList() {
        val store = AppHolder.getInstance().getBookmarkDatabase()
        // 6160 is the pack id given to sample_mates in MyApp's catalog. The two entries differ
        // only in their first and third arguments.
        store.addBookmark(Bookmark(1L, 6160, 2, null, "memo"))
        store.addBookmark(Bookmark(2L, 6160, 3, null, "memo"))
        // Opened directly, without going through the launcher.
        val list = Robolectric.buildActivity(BookmarksActivity::class.java).setup().get()
        idle()
        val shown = list.rows()
        assertEquals(2, shown.size)

        list.selectFirstAnd(R.id.edit)
        val name = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.editText)
        // The rename box's hint is the title the row shows by default.
        assertEquals(shown[0], name.hint.toString())
        name.setText("Back rank")
        pressOk()
        idle()
        assertEquals(listOf("Back rank", shown[1]), list.rows())
        // the rename keeps the stored memo
        assertEquals(listOf("memo", "memo"), store.getBookmarks().bookmarks.map { it.memo })

        list.selectFirstAnd(R.id.edit)
        // An empty name puts the row back to its default title, as the next assertion checks.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.editText).setText("")
        pressOk()
        idle()
        assertEquals(shown, list.rows())

        shadowOf(list).clickMenuItem(R.id.deleteAll)
        pressOk()
        // Delete all must empty both the store and the visible list.
        idleUntil { store.getBookmarks().size() == 0 && list.rows().isEmpty() }
    }
}
