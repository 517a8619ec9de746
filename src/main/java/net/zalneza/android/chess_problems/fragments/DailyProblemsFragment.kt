package net.zalneza.android.chess_problems.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.zalneza.android.chess_problems.MyApp
import net.zalneza.android.chess_problems.R
import net.zalneza.android.chess_problems.data.PreferencesHelper
import net.zalneza.android.chess_problems.data.ProblemUserData
import net.zalneza.android.chess_problems.activities.GameActivity
import net.zalneza.android.chess_problems.chess.ProblemEntry
import net.zalneza.android.chess_problems.views.BoardView
import net.zalneza.android.chess_problems.views.BoardTheme
import net.zalneza.chesslib.chess.ChessGame
import net.zalneza.commonlib.ErrorReporter
import net.zalneza.commonlib.CommonLib
import net.zalneza.commonlib.helpers.AppListBuilder
import net.zalneza.problemappslib.ProblemAppsHelper
import java.util.Date

class DailyProblemsFragment : Fragment(), View.OnClickListener {
  private lateinit var _txt_title: TextView
  private lateinit var _problemRows: Array<View>
  private lateinit var _viewHolders: Array<Array<ViewHolder>>

  private lateinit var _userData: ProblemUserData
  private lateinit var _prefsHelper: PreferencesHelper

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    _userData = MyApp.userData()
    _prefsHelper = PreferencesHelper(context!!)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_daily_problems, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    _txt_title = view.findViewById(R.id.txt_title) as TextView
    _problemRows = arrayOf(view.findViewById(R.id.panel_row_1), view.findViewById(R.id.panel_row_2), view.findViewById(R.id.panel_row_3))

    // Set problem titles
    setProblemTitle(0, R.string.product_daily_1)
    setProblemTitle(2, R.string.product_daily_2)
    setProblemTitle(4, R.string.product_daily_3)

    // Must run after _problemRows is assigned, because getProblemContainer reads it.
    createViewHolders()

    // A failure in ad setup, including CommonLib not being initialized, is logged and swallowed so
    // the rest of the screen still works.
    try {
      CommonLib.checkInitialized()
      setupAds(view)
    } catch (ex: Exception) {
      ex.printStackTrace()
      ErrorReporter.logException(ex)
    }
  }

  override fun onResume() {
    super.onResume()
    // Refreshed on every resume so the date, boards and solved icons are current after returning
    // from a game.
    refreshUi()
  }

  /**
   * Two problems share a row. index / 2 picks the row, an even index picks panel_1 and an odd one
   * picks panel_2. For example, index 3 gives row 1, panel_2.
   */
  private fun getProblemContainer(problemIndex: Int): View {
    val rowIndex = problemIndex / 2
    return _problemRows[rowIndex]
        .findViewById<View>(if (problemIndex % 2 == 0) R.id.panel_1 else R.id.panel_2)
        .findViewById(R.id.problem_container)
  }

  private fun refreshUi() {
    val locale = resources.configuration.locale
    val date = Date()

    val dateFormatter =
        if (locale != null && locale.language.equals("ja", ignoreCase = true))
          DateFormat.getLongDateFormat(activity)
        else
          DateFormat.getMediumDateFormat(activity)

    _txt_title.text = getString(R.string.daily_problems_date, dateFormatter.format(date.time))

    // Update problem games
    val levels = MyApp.dailyProblemCounts()

    levels.indices.forEach { levelIndex ->
      val editions = MyApp.dailyProblems().getProblemIds(levelIndex + 1)

      editions.indices.forEach { problemIndex ->
        ErrorReporter.apply {
          try {
            // A problem that fails to load is logged and skipped, so the remaining boards still
            // update.
            setProblemGame(levelIndex, problemIndex, (MyApp.problemDatabase().getProblem(editions[problemIndex]) as ProblemEntry).toGame())
          } catch (ex: Exception) {
            ex.printStackTrace()
            ErrorReporter.logException(ex)
          }
        }
      }
    }

    // Update problem icons
    updateSolvedIcons()

    // Update other settings
    val theme = _prefsHelper.getBoardTheme()
    val flipEnabled = _prefsHelper.isBoardFlipEnabled()

    _viewHolders.indices.forEach {
      _viewHolders[it].forEach {
        it.boardView.setCanFlipBoard(flipEnabled)
        it.boardView.theme = BoardTheme.fromName(theme, "brown")
      }
    }
  }

  private fun setProblemTitle(problemIndex: Int, problemNameResId: Int) {
    val rowIndex = problemIndex / 2

    _problemRows[rowIndex]
        .findViewById<View>(if (problemIndex % 2 == 0) R.id.panel_1 else R.id.panel_2)
        .findViewById<View>(R.id.txt_problem_title)
        .let { it as TextView }
        .setText(problemNameResId)
  }

  private fun setProblemGame(levelIndex: Int, problemIndex: Int, game: ChessGame) {
    _viewHolders[levelIndex][problemIndex].apply {
      boardView.displayedGame = game
      // The board is flipped whenever currentPlayer() returns 2, and shown in the default
      // orientation otherwise.
      boardView.setFlipped(game.currentPlayer() == 2)
    }
  }

  private fun setupAds(view: View) {
    val otherAppsContainer = view.findViewById(R.id.other_apps_container) as ViewGroup
    val nativeAdContainer = view.findViewById(R.id.native_ad_container) as ViewGroup

    // The native ad and the app list are mutually exclusive. The ad shows only for non-premium
    // users when the remote flag is on.
    val isNativeAdVisible = !CommonLib.purchaseManager().isPremium() && CommonLib.remoteConfig().getBoolean("show_native_advanced_ad_main_page")
    val isOtherAppsVisible = !isNativeAdVisible

    nativeAdContainer.visibility = if (isNativeAdVisible) View.VISIBLE else View.GONE
    otherAppsContainer.visibility = if (isOtherAppsVisible) View.VISIBLE else View.GONE

    if (isOtherAppsVisible) {
      val adAppsCount = AppListBuilder(context!!)
          .setTag("AppListMainPage")
          .addPackage("net.zalneza.chess_openings")
          .addPackage("net.zalneza.cube_connect")
          .fill(otherAppsContainer)

      // Hide the list if it received no apps, rather than showing an empty container.
      if (adAppsCount <= 0) {
        otherAppsContainer.visibility = View.GONE
      }
    }

    if (isNativeAdVisible) {
      ProblemAppsHelper.loadNativeAd(activity, nativeAdContainer, resources.getString(R.string.admob_native_advanced_daily_problems_id))
    }
  }

  private fun updateSolvedIcons() {
    // Reset the daily progress once the day has changed
    val daysFromStart = (Date().time / 1000 / 60 / 60 / 24).toInt()
    // Any mismatch resets progress, including a clock moved backwards.
    if (daysFromStart != _prefsHelper.getLastDailyDay()) {
      _userData.resetProgress(MyApp.dailyProblemSets()[0])
      _userData.resetProgress(MyApp.dailyProblemSets()[1])
      _userData.resetProgress(MyApp.dailyProblemSets()[2])

      _prefsHelper.setLastDailyDay(daysFromStart)
    }

    // Two flags are read per level, matching holder indices 0 and 1.
    val solvedLevel1 = _userData.getSolvedFlags(MyApp.dailyProblemSets()[0], 2)
    _viewHolders[0][0].imgSolved.visibility = if (solvedLevel1[0]) View.VISIBLE else View.GONE
    _viewHolders[0][1].imgSolved.visibility = if (solvedLevel1[1]) View.VISIBLE else View.GONE

    val solvedLevel2 = _userData.getSolvedFlags(MyApp.dailyProblemSets()[1], 2)
    _viewHolders[1][0].imgSolved.visibility = if (solvedLevel2[0]) View.VISIBLE else View.GONE
    _viewHolders[1][1].imgSolved.visibility = if (solvedLevel2[1]) View.VISIBLE else View.GONE

    val solvedLevel3 = _userData.getSolvedFlags(MyApp.dailyProblemSets()[2], 2)
    _viewHolders[2][0].imgSolved.visibility = if (solvedLevel3[0]) View.VISIBLE else View.GONE
    _viewHolders[2][1].imgSolved.visibility = if (solvedLevel3[1]) View.VISIBLE else View.GONE
  }

  private fun createViewHolders() {
    var problemIndex = 0

    // problemIndex keeps counting across levels, so containers are assigned in reading order. If
    // every level has two problems, level 1 problem 0 gets container 2.
    _viewHolders = Array(MyApp.dailyProblemCounts().size) { levelIndex ->
      Array(MyApp.dailyProblemCounts()[levelIndex]) { problemNumber ->
        // рассматриваем отдельную задачу
        val container = getProblemContainer(problemIndex++)
        // The level is stored 1-based and the number 0-based. onClick passes both unchanged as
        // extras.
        container.setTag(R.id.tag_level, levelIndex + 1)
        container.setTag(R.id.tag_number, problemNumber)
        container.setOnClickListener(this@DailyProblemsFragment)

        ViewHolder().apply {
          boardView = container.findViewById(R.id.board_view) as BoardView
          imgSolved = container.findViewById(R.id.img_problem_solved)
          // Boards are display-only previews, and taps are handled by the container's click
          // listener.
          boardView.setTouchEnabled(false)
        }
      }
    }
  }

  override fun onClick(v: View) {
    val intent = Intent(activity, GameActivity::class.java)
    val level: Int = v.getTag(R.id.tag_level) as Int
    intent.putExtra("GA_B", level)
    val number: Int = v.getTag(R.id.tag_number) as Int
    intent.putExtra("GA_E", number)
    startActivity(intent)
  }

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
