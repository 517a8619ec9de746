/*
 * Shows a daily set of problems in three sections, with a date header, an optional app list and a
 * native ad slot. onViewCreated looks up the three section views, titles them and inflates each
 * section's cells once through buildSections. buildSections must finish before refresh, because
 * refresh and updateItemVisibility index into sectionCells. refresh runs when the view is created
 * and again on every resume. It formats today's date, binds each cell's preview to the item
 * AppHolder lists for that section, resets daily progress when the day changes, sets the solved
 * markers and toggles the ad. Tapping a cell reads its section and index tags and starts the
 * intent AppHolder builds for them.
 */
package net.zalneza.problemappslib.ui

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.main.AppBase
import app.main.CrashReporter
import app.ui.BaseFragment
import app.ads.AppHolder
import app.ads.BaseProblemApp
import app.ads.NativeAdPresenter
import net.zalneza.problemappslib.R
import net.zalneza.commonlib.helpers.AppListBuilder
import java.util.Date

class DailyProblemsFragment : BaseFragment(), View.OnClickListener {

    private lateinit var dateView: TextView
    private lateinit var bannerHelper: NativeAdPresenter
    /**
     * The three included section layouts, indexed 0 to 2, while every AppHolder call takes the
     * 1-based section number.
     */
    private lateinit var sectionViews: Array<View>
    /**
     * sectionCells[s][i] holds cell i of section s; it is filled once per view by buildSections
     * and read by refresh and updateItemVisibility.
     */
    private lateinit var sectionCells: Array<Array<ItemHolder>>

    companion object Factory {
        fun create(): DailyProblemsFragment {
            return DailyProblemsFragment()
        }
    }

    /**
     * previewView is what bindItemView fills on each refresh; iconView is the solved marker that
     * updateItemVisibility shows or hides.
     */
    private class ItemHolder(val previewView: View, val iconView: ImageView)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_problems_daily, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dateView = view.findViewById<TextView>(R.id.tv_title)
        sectionViews = arrayOf(
            view.findViewById<View>(R.id.include_sec1),
            view.findViewById<View>(R.id.include_sec2),
            view.findViewById<View>(R.id.include_sec3)
        )
        // Only created here; whether the slot shows is decided on each refresh by
        // updateBannerVisibility.
        bannerHelper = NativeAdPresenter(
            requireContext(),
            view.findViewById<ViewGroup>(R.id.rl_banner),
            AppHolder.getInstance().nativeAdUnitId
        )

        // Titles are set before the cells are built; both rely on sectionViews being assigned
        // above.
        setSectionTitle(0, R.string.title_daily_level1)
        setSectionTitle(1, R.string.title_daily_level2)
        setSectionTitle(2, R.string.title_daily_level3)
        buildSections()

        val crash = CrashReporter.instance
        // Each call has its own try block, so an exception in either is reported to CrashReporter
        // and neither one stops the other or the refresh below.
        try { AppBase.Companion.fetchRemoteSettings() } catch (ex: Exception) { crash.reportException(ex) }
        try { updateAppList(view.findViewById<ViewGroup>(R.id.ll_app_list)) } catch (ex: Exception) { crash.reportException(ex) }
        refresh()
    }

    private fun updateAppList(container: ViewGroup) {
        // The app list appears only when the remote flag "app_list_main_page" is true; otherwise
        // the container is hidden and nothing is built.
        val visible = AppBase.Companion.getRemoteSettings().getBoolean("app_list_main_page")
        container.visibility = if (visible) View.VISIBLE else View.GONE
        if (!visible) return

        val builder = AppListBuilder(requireContext())
            .setUtmCampaign("AppListMainPage")
        AppHolder.getInstance().buildPrimaryList(builder)
        // If addViewsTo reports zero or fewer, the container is hidden again so no empty area is
        // left.
        if (builder.addViewsTo(container) <= 0) {
            container.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume so the date, previews and solved markers follow changes made while
        // another screen was on top.
        refresh()
    }

    private fun buildSections() {
        val inflater = LayoutInflater.from(activity)
        sectionCells = Array(sectionViews.size) { sectionIndex ->
            val sectionView = sectionViews[sectionIndex]
            val container = sectionView.findViewById<ViewGroup>(R.id.ll_bottom)
            // Each section gets as many cells as AppHolder reports for its 1-based number. Each
            // cell is inflated into the section's ll_bottom and tagged for onClick.
            Array(AppHolder.getInstance().getDailyProblemCount(sectionIndex + 1)) { itemIndex ->
                val itemView = inflater.inflate(
                    AppHolder.getInstance().getDailyCellLayout(),
                    container,
                    false
                )
                val previewContainer = itemView.findViewById<ViewGroup>(R.id.ll_hints)
                val previewView = AppHolder.getInstance().createPreviewView(requireContext())
                // Index 0 places the preview before any children the cell layout already has in
                // ll_hints.
                previewContainer.addView(previewView, 0, RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                ))
                // The section tag is 1-based and the index tag 0-based. For example, the second
                // cell of the first section is tagged (1, 1).
                itemView.setTag(R.id.tag_section, sectionIndex + 1)
                itemView.setTag(R.id.tag_index, itemIndex)
                itemView.setOnClickListener(this)
                container.addView(itemView)
                ItemHolder(previewView, itemView.findViewById<ImageView>(R.id.iv_solved))
            }
        }
    }

    private fun setSectionTitle(sectionIndex: Int, titleId: Int) {
        sectionViews[sectionIndex].findViewById<TextView>(R.id.tv_section_title).setText(titleId)
    }

    override fun onClick(view: View) {
        // The casts assume the only views using this listener are cells tagged in buildSections.
        val section = view.getTag(R.id.tag_section) as Int
        val item = view.getTag(R.id.tag_index) as Int
        val intent = AppHolder.getInstance().createLaunchIntent(requireContext(), section, item)
        startActivity(intent)
    }

    private fun updateItemVisibility() {
        // Daily progress is reset whenever the day number (since the epoch) changes
        val daysSince1970 = (System.currentTimeMillis() / 1000 / 60 / 60 / 24).toInt()
        // On a new day number, the three daily tags are cleared first and then the day is stored,
        // so the clearing happens once per day.
        if (daysSince1970 != AppHolder.getInstance().preferences.getLastDailyProblemsDate()) {
            AppHolder.getInstance().billing.removeTag("daily_1")
            AppHolder.getInstance().billing.removeTag("daily_2")
            AppHolder.getInstance().billing.removeTag("daily_3")
            AppHolder.getInstance().preferences.setLastDailyProblemsDate(daysSince1970)
        }

        // Only the first two cells of each section are read, so every section needs at least two
        // cells and each flag array at least two entries.
        val solved1 = AppHolder.getInstance().billing.getSolvedFlags("daily_1", 2)
        sectionCells[0][0].iconView.visibility = if (solved1[0]) View.VISIBLE else View.GONE
        sectionCells[0][1].iconView.visibility = if (solved1[1]) View.VISIBLE else View.GONE

        val solved2 = AppHolder.getInstance().billing.getSolvedFlags("daily_2", 2)
        sectionCells[1][0].iconView.visibility = if (solved2[0]) View.VISIBLE else View.GONE
        sectionCells[1][1].iconView.visibility = if (solved2[1]) View.VISIBLE else View.GONE

        val solved3 = AppHolder.getInstance().billing.getSolvedFlags("daily_3", 2)
        sectionCells[2][0].iconView.visibility = if (solved3[0]) View.VISIBLE else View.GONE
        sectionCells[2][1].iconView.visibility = if (solved3[1]) View.VISIBLE else View.GONE
    }

    private fun updateBannerVisibility() {
        // The app object is cast to BaseProblemApp to get the remote key; the ad shows only when
        // that flag is on and the user is not ad-free.
        val nativeAdKey = (AppBase.Companion.getApp() as BaseProblemApp).getNativeAdKey()
        val enabled = AppBase.Companion.getRemoteSettings().getBoolean(nativeAdKey)
        bannerHelper.setVisible(enabled && !AppBase.Companion.isAdFree())
    }

    private fun refresh() {
        val locale = resources.configuration.locale
        val today = Date()
        // Japanese locales get the long date format; every other locale, or a null one, gets the
        // medium format.
        val dateText = if (locale != null && locale.language.equals("ja", ignoreCase = true)) {
            DateFormat.getLongDateFormat(activity).format(today)
        } else {
            DateFormat.getMediumDateFormat(activity).format(today)
        }

        dateView.text = getString(R.string.daily_date_title, dateText)

        for (sectionIndex in 0..sectionViews.lastIndex) {
            val layout = AppHolder.getInstance().getDailyProblemIds(sectionIndex + 1)
            // Cells are indexed by the position in the id list, so that list must not be longer
            // than the cell count built from getDailyProblemCount.
            for (itemIndex in 0..layout.lastIndex) {
                val item = AppHolder.getInstance().items.findById(layout[itemIndex].toLong())
                AppHolder.getInstance().bindItemView(sectionCells[sectionIndex][itemIndex].previewView, item)
            }
        }

        // Markers are set after binding. updateItemVisibility may first clear the previous day's
        // progress.
        updateItemVisibility()
        updateBannerVisibility()
    }
}
