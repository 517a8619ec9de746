/*
 * Builds the daily problems screen: three section rows, each holding small non-interactive board
 * previews of one level's daily problems, each with a solved marker. View holders are created once
 * in onViewCreated and indexed by level and problem. onResume then fills in the date title, the
 * boards, the solved markers and the board settings, so it relies on onViewCreated having run
 * first. Tapping a preview opens GameActivity with the level and problem number read from the
 * cell's view tags. Below the rows, either a native ad or a list of other apps is shown, depending
 * on ad-free state and a remote flag.
 */
package net.zalneza.android.chess_problems.fragments

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import app.ads.AppHolder
import app.ads.NativeAdPresenter
import app.chess.Game
import app.daily.settings.AppSettings
import app.game.ProblemGame
import app.main.AppBase
import app.main.CrashReporter
import app.problems.storage.ProblemStore
import chess.ui.themes.BoardTheme
import net.zalneza.android.chess_problems.R
import net.zalneza.android.chess_problems.ui.GameActivity
import net.zalneza.chesslib.views.BoardView
import net.zalneza.commonlib.helpers.AppListBuilder
import java.util.Date

class DailyProblemsFragment : Fragment(), View.OnClickListener {
  private lateinit var _txt_title: TextView
  private lateinit var _problemRows: Array<View>
  /**
   * The first index is the 0-based row (level - 1), and the second is the problem's position
   * within that level.
   */
  private lateinit var _viewHolders: Array<Array<ViewHolder>>

  private lateinit var _userData: ProblemStore
  private lateinit var _prefsHelper: AppSettings

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    _userData = AppHolder.getInstance().billing
    _prefsHelper = AppSettings(context!!)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_problems_daily, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    _txt_title = view.findViewById(R.id.tv_title) as TextView
    _problemRows = arrayOf(view.findViewById(R.id.include_sec1), view.findViewById(R.id.include_sec2), view.findViewById(R.id.include_sec3))

    // Set problem titles
    setProblemTitle(0, R.string.product_daily_1)
    // Titles go to problem indexes 0, 2 and 4, which index / 2 maps to rows 0, 1 and 2, so each
    // row gets one title.
    setProblemTitle(2, R.string.product_daily_2)
    setProblemTitle(4, R.string.product_daily_3)

    // This must run after _problemRows is set, since each holder's cell is added to one of those
    // rows.
    createViewHolders()

    // A failure in ad setup is logged and swallowed so the rest of the screen still works.
    try {
      setupAds(view)
    } catch (ex: Exception) {
      ex.printStackTrace()
      CrashReporter.instance.reportException(ex)
    }
  }

  override fun onResume() {
    super.onResume()
    refreshUi()
  }

  /**
   * Two problems share a row. index / 2 picks the row, and each call adds the row's next cell. For
   * example, index 3 gives row 1, second cell.
   */
  private fun getProblemContainer(problemIndex: Int): View {
    val rowIndex = problemIndex / 2
    val cells = _problemRows[rowIndex].findViewById<ViewGroup>(R.id.ll_bottom)
    return LayoutInflater.from(activity).inflate(AppHolder.getInstance().dailyCellLayout, cells, false)
        .also { cells.addView(it) }
  }

  private fun refreshUi() {
    // Japanese gets the long date format, while every other locale, and a null locale, gets the
    // medium one.
    val locale = resources.configuration.locale
    val date = Date()

    val dateFormatter =
        if (locale != null && locale.language.equals("ja", ignoreCase = true))
          DateFormat.getLongDateFormat(activity)
        else
          DateFormat.getMediumDateFormat(activity)

    _txt_title.text = getString(R.string.daily_date_title, dateFormatter.format(date.time))

    // Update problem games
    val levels = _problemRows

    // Levels are 1-based in AppHolder, hence levelIndex + 1. Each problem id is looked up in the
    // items store, and its board goes to the holder at [levelIndex][problemIndex].
    levels.indices.forEach { levelIndex ->
      val editions = AppHolder.getInstance().getDailyProblemIds(levelIndex + 1)

      editions.indices.forEach { problemIndex ->
        CrashReporter.instance.apply {
          // A problem that fails to load is reported and skipped, leaving its board unchanged
          // while the others still load.
          try {
            setProblemGame(levelIndex, problemIndex, (AppHolder.getInstance().items.findById(editions[problemIndex].toLong()) as ProblemGame).getBoard())
          } catch (ex: Exception) {
            ex.printStackTrace()
            CrashReporter.instance.reportException(ex)
          }
        }
      }
    }

    // Update problem icons
    updateSolvedIcons()

    // Update other settings
    val theme = _prefsHelper.getBoardTheme()
    val flipEnabled = _prefsHelper.getCanFlipBoard()

    // Theme and flip setting are reapplied on every resume, so changes made in settings show up
    // when the user comes back here.
    _viewHolders.indices.forEach {
      _viewHolders[it].forEach {
        it.boardView.canFlipBoard = flipEnabled
        it.boardView.theme = BoardTheme.fromName(context, theme, "brown")
      }
    }
  }

  private fun setProblemTitle(problemIndex: Int, problemNameResId: Int) {
    val rowIndex = problemIndex / 2

    _problemRows[rowIndex]
        .findViewById<View>(R.id.tv_section_title)
        .let { it as TextView }
        .setText(problemNameResId)
  }

  private fun setProblemGame(levelIndex: Int, problemIndex: Int, game: Game) {
    _viewHolders[levelIndex][problemIndex].apply {
      boardView.displayedGame = game
      // The board is flipped whenever sideToMove is 2, and shown in the default
      // orientation otherwise.
      boardView.flipBoard = game.sideToMove == 2
    }
  }

  private fun setupAds(view: View) {
    val otherAppsContainer = view.findViewById(R.id.ll_app_list) as ViewGroup
    val nativeAdContainer = view.findViewById(R.id.rl_banner) as ViewGroup

    // The native ad and the app list never show together: the ad appears only when the user is not
    // ad-free and the remote flag is on, and the app list appears otherwise.
    val isNativeAdVisible = !AppBase.Companion.isAdFree() && AppBase.Companion.getRemoteSettings().getBoolean("show_native_advanced_ad_main_page")
    val isOtherAppsVisible = !isNativeAdVisible

    nativeAdContainer.visibility = if (isNativeAdVisible) View.VISIBLE else View.GONE
    otherAppsContainer.visibility = if (isOtherAppsVisible) View.VISIBLE else View.GONE

    if (isOtherAppsVisible) {
      val adAppsCount = AppListBuilder(context!!)
          .setUtmCampaign("AppListMainPage")
          .addAppByPackage("net.zalneza.chess_openings")
          .addAppByPackage("net.zalneza.cube_connect")
          .addViewsTo(otherAppsContainer)

      // If the builder added no app views, the list is hidden as well, leaving neither section
      // visible.
      if (adAppsCount <= 0) {
        otherAppsContainer.visibility = View.GONE
      }
    }

    if (isNativeAdVisible) {
      NativeAdPresenter(context!!, nativeAdContainer, AppHolder.getInstance().nativeAdUnitId).setVisible(true)
    }
  }

  private fun updateSolvedIcons() {
    // Reset the daily progress once the day has changed
    val daysFromStart = (Date().time / 1000 / 60 / 60 / 24).toInt()
    // Removing the three daily tags clears the earlier solved flags, and storing today's day
    // number makes this happen once per day.
    if (daysFromStart != AppHolder.getInstance().preferences.getLastDailyProblemsDate()) {
      _userData.removeTag("daily_1")
      _userData.removeTag("daily_2")
      _userData.removeTag("daily_3")

      AppHolder.getInstance().preferences.setLastDailyProblemsDate(daysFromStart)
    }

    // Two flags are read per level and written to holders [n][0] and [n][1], so each level needs
    // at least two holders.
    val solvedLevel1 = _userData.getSolvedFlags("daily_1", 2)
    _viewHolders[0][0].imgSolved.visibility = if (solvedLevel1[0]) View.VISIBLE else View.GONE
    _viewHolders[0][1].imgSolved.visibility = if (solvedLevel1[1]) View.VISIBLE else View.GONE

    val solvedLevel2 = _userData.getSolvedFlags("daily_2", 2)
    _viewHolders[1][0].imgSolved.visibility = if (solvedLevel2[0]) View.VISIBLE else View.GONE
    _viewHolders[1][1].imgSolved.visibility = if (solvedLevel2[1]) View.VISIBLE else View.GONE

    val solvedLevel3 = _userData.getSolvedFlags("daily_3", 2)
    _viewHolders[2][0].imgSolved.visibility = if (solvedLevel3[0]) View.VISIBLE else View.GONE
    _viewHolders[2][1].imgSolved.visibility = if (solvedLevel3[1]) View.VISIBLE else View.GONE
  }

  private fun createViewHolders() {
    // The counter keeps running across levels. With two problems per level, indexes 0 to 5 map
    // through index / 2 to rows 0, 0, 1, 1, 2, 2.
    var problemIndex = 0

    _viewHolders = Array(_problemRows.size) { levelIndex ->
      Array(AppHolder.getInstance().getDailyProblemCount(levelIndex + 1)) { problemNumber ->
        // рассматриваем отдельную задачу
        val container = getProblemContainer(problemIndex++)
        // These tags carry the 1-based level and the 0-based problem number that onClick reads
        // back.
        container.setTag(R.id.tag_section, levelIndex + 1)
        container.setTag(R.id.tag_index, problemNumber)
        container.setOnClickListener(this@DailyProblemsFragment)

        ViewHolder().apply {
          boardView = BoardView(context!!)
          container.findViewById<ViewGroup>(R.id.ll_hints).addView(boardView, RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT))
          imgSolved = container.findViewById(R.id.iv_solved)
          // The board is only a preview, so taps reach the cell's click listener instead.
          boardView.allowInteractions = false
        }
      }
    }
  }

  override fun onClick(v: View) {
    val intent = Intent(activity, GameActivity::class.java)
    val level: Int = v.getTag(R.id.tag_section) as Int
    intent.putExtra("GA_B", level)
    val number: Int = v.getTag(R.id.tag_index) as Int
    intent.putExtra("GA_E", number)
    startActivity(intent)
  }

  /**
   * Pairs a cell's preview board with its solved marker; createViewHolders sets both before use.
   */
  private class ViewHolder {
    lateinit var boardView: BoardView
    lateinit var imgSolved: View
  }

  companion object {

    fun newInstance(): DailyProblemsFragment {
      return DailyProblemsFragment()
    }
  }
}
