/*
 * Runs the interactive chess-problem screen: it loads problems from a Navigator that
 * createProblemList builds, shows the current one on a BoardView, and reacts to board touches,
 * button clicks, game state changes and engine output. The game being played sits in the
 * companion's currentGame, so it outlives view recreation and every callback reads it. After an
 * accepted user move the board is locked and DelayHandler posts MSG_PLAY_REPLY, which plays the
 * opponent's reply 400 ms later and unlocks the board. Optional engine analysis replaces the
 * problem info panel with a score and draws the best move on the board. onCreate must run before
 * onViewCreated because the settings, sound player and icons it creates are read as soon as the
 * first problem loads.
 */
package app.browser

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteException
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.core.content.res.ResourcesCompat
import app.core.puzzles.game.PositionSelectedEvent
import app.core.puzzles.game.SolvedStateEvent
import app.game.ProblemGame
import app.daily.settings.AppSettings
import app.sound.SoundPlayer
import app.chess.Game
import app.chess.Move
import app.chess.Square
import app.chess.notation.PgnWriter
import chess.ui.themes.BoardTheme
import com.google.android.gms.ads.AdSize
import app.ads.BaseProblemApp
import app.main.CrashReporter
import app.ads.interstitial.InterstitialManager
import app.gdpr.EventLogger
import app.prefs.list.withArguments
import app.main.AppBase
import app.ui.BaseActivity
import app.ui.BaseFragment
import app.util.AppStoreHelper
import commonlib.util.ScreenUtils
import net.zalneza.commonlib.util.DensityUtils
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.zalneza.android.chess_problems.R
import net.zalneza.android.chess_problems.chess.engines.LREngine
import net.zalneza.android.chess_problems.chess.engines.UCIChessEngine
import net.zalneza.android.chess_problems.chess.engines.UCIInfo
import net.zalneza.android.chess_problems.ui.SettingsActivity
import net.zalneza.chesslib.views.BoardView
import net.zalneza.problemappslib.api.ApiResultList
import app.ads.AppHolder
import app.report.ReportSender
import app.core.problems.storage.model.Bookmark
import app.navigation.CollectionNavigator
import app.navigation.Navigator
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The fragment is its own listener for the board, the game, clicks, results and the engine, and
 * nearly every callback dereferences currentGame. A game must therefore be loaded before any of
 * them fire.
 */
open class GameFragment : BaseFragment(), BoardView.BoardListener, Game.Listener, View.OnClickListener, ProblemGame.Listener, UCIChessEngine.Listener {

    private lateinit var soundPlayer: SoundPlayer
    /**
     * Read by updateBoardSettings and set in onCreate through setBoardHelper, so any access before
     * onCreate throws because the property is lateinit.
     */
    private lateinit var boardHelper: AppSettings

    /**
     * Built by createProblemList in onViewCreated and null before that, which is why the
     * navigation methods use it with !!.
     */
    var problemList: Navigator<ProblemGame>? = null
        private set

    /**
     * -1 means the argument has not been read yet; see problemId.
     */
    private var cachedProblemId = -1
    /**
     * True while the board waits for the delayed reply. updateButtons then disables every button
     * and the board refuses touches.
     */
    private var interactionsDisabled = false
    /**
     * Bookmark state of the problem on screen, filled asynchronously by requestBookmarkStatusAsync
     * and BookmarkTask. It only selects the title of the bookmark menu item.
     */
    private var bookmarked = false

    /**
     * Index from the fragment arguments, or -1 when none was given.
     */
    private var startIndex = 0
    /**
     * Mirrors the show-instructions setting; when false, updateGoalTitle blanks the action bar
     * subtitle.
     */
    private var showGoal = false
    /**
     * Set at the end of each navigateTo and cleared once updateStatusIcon has submitted a finished
     * result, so each navigation submits at most one result.
     */
    private var pendingResultSubmit = false
    /**
     * Hint presses since the last loadGame, sent with every hint event.
     */
    private var clickCount = 0

    /**
     * Non-null only while analysis mode is on. While it is set, lockBoardTemporarily schedules no
     * reply.
     */
    private var engine: LREngine? = null
    /**
     * Latest engine line on screen; null switches the info area back to the problem panel.
     */
    private var lastEngineInfo: UCIInfo? = null
    private var optionsMenu: Menu? = null

    /**
     * Carries the delayed reply and load-next messages, and setAnalysisMode also hands it to the
     * engine's init.
     */
    val delayHandler = DelayHandler()

    private var adManager: InterstitialManager.BannerAd? = null
    private lateinit var boardView: BoardView
    private lateinit var topInfoText1: TextView
    private lateinit var topInfoText2: TextView
    private lateinit var problemInfoText: TextView
    private lateinit var analysisInfoText: TextView
    private lateinit var nextButton: View
    private lateinit var previousButton: View
    private lateinit var restartButton: View
    private lateinit var undoButton: View
    private lateinit var hintButton: View
    private lateinit var additionalInfoPanel: View
    private lateinit var eloPanel: View
    private lateinit var analysisInfoPanel: View
    private lateinit var problemInfoPanel: View
    private lateinit var statusFlipper: ViewFlipper
    private lateinit var pieceIcon: Drawable
    private lateinit var checkMarkIcon: Drawable
    private lateinit var crossIcon: Drawable

    /**
     * Handler() with no Looper binds to the thread that constructs the fragment. Its messages run
     * playReply or navigateProblem(true) on that thread.
     */
    inner class DelayHandler : Handler() {
        fun sendDelayed(delayMillis: Long) {
            sendMessageDelayed(obtainMessage(MSG_PLAY_REPLY), delayMillis)
        }

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_PLAY_REPLY -> playReply()
                MSG_LOAD_NEXT -> navigateProblem(true)
            }
        }
    }

    /**
     * Hook whose value is sent as totalPuzzles in each submitted result; the base returns 0.
     */
    open fun getTotalPuzzles(): Int {
        return 0
    }

    companion object {
        private val TAG = GameFragment::class.java.simpleName

        /**
         * Argument keys. ARG_CURRENT_INDEX appears only in the saved-state bundle, never in the
         * arguments.
         */
        private const val ARG_PROBLEM_ID = "gf_k"
        private const val ARG_START_INDEX = "gf_a"
        private const val ARG_CURRENT_INDEX = "gf_b"

        private const val REQUEST_GLOBAL_SETTINGS = 701

        private const val MSG_PLAY_REPLY = 1
        const val MSG_LOAD_NEXT = 2

        /**
         * Kept in the companion so it survives the fragment being recreated. onViewCreated reuses
         * it only when a saved state also exists. After process death it starts out null again,
         * and a fresh problem is loaded.
         */
        var currentGame: ProblemGame? = null
            private set

        /**
         * Puts the icon at the same position to the left of each text row, with 16 dp padding.
         * icons must have at least as many entries as the adapter, or getView throws.
         */
        private class PromotionAdapter(private val icons: IntArray, context: Context) :
            ArrayAdapter<String>(context, android.R.layout.simple_list_item_1) {

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getView(position, convertView, parent)
                val text = v.findViewById<View>(android.R.id.text1) as TextView
                text.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0)
                text.compoundDrawablePadding = DensityUtils.dpToPx(context, 16f).roundToInt()
                return v
            }
        }

        /**
         * problemId selects the collection through createProblemList. A non-negative startIndex
         * opens that problem; otherwise onViewCreated steps forward with navigateProblem(true).
         */
        fun newInstance(problemId: Int, startIndex: Int): GameFragment {
            return GameFragment().withArguments { args ->
                args.putInt(ARG_PROBLEM_ID, problemId)
                args.putInt(ARG_START_INDEX, startIndex)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked.
        setHasOptionsMenu(true)
        adManager = AppBase.Companion.getAdmobHelper()?.newBannerAd("YOUR_AD_UNIT_ID", null)
        // The settings and sound player must exist before onViewCreated calls updateBoardSettings,
        // which reads both.
        setBoardHelper(AppSettings(requireActivity()))
        setSoundPlayer(SoundPlayer(requireActivity()))
        // !! makes a missing drawable fail here at creation, not later when the status icon is
        // drawn.
        crossIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_red_cross, null)!!
        checkMarkIcon =
            ResourcesCompat.getDrawable(resources, R.drawable.ic_green_check_mark, null)!!
        pieceIcon = ResourcesCompat.getDrawable(resources, R.drawable.piece_icon, null)!!
        // Without a start index argument, -1 makes onViewCreated step to the
        // next problem instead.
        startIndex = requireArguments().getInt(ARG_START_INDEX, -1)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Find all views
        boardView = view.findViewById(R.id.board_view)
        statusFlipper = view.findViewById(R.id.status_flipper)
        topInfoText1 = view.findViewById(R.id.txt_info_top_1)
        topInfoText2 = view.findViewById(R.id.txt_info_top_2)
        problemInfoText = view.findViewById(R.id.txt_problem_info)
        analysisInfoText = view.findViewById(R.id.txt_analysis_info)
        setPreviousButton(view.findViewById(R.id.btn_nav_previous))
        nextButton = view.findViewById(R.id.btn_nav_next)
        restartButton = view.findViewById(R.id.btn_restart)
        hintButton = view.findViewById(R.id.btn_hint)
        undoButton = view.findViewById(R.id.btn_undo)
        additionalInfoPanel = view.findViewById(R.id.panel_additional_info)
        eloPanel = view.findViewById(R.id.elo_panel)
        analysisInfoPanel = view.findViewById(R.id.analysis_info_panel)
        problemInfoPanel = view.findViewById(R.id.problem_info_panel)

        // Load game list and the current game, if there is one
        val restoring = savedInstanceState != null && currentGame != null
        // Restoring requires both a saved bundle and a game still held in currentGame. If either
        // is missing, a problem is loaded fresh below.
        try {
            problemList = createProblemList()
            // The saved list position is used when restoring, defaulting to 0; otherwise -1 is
            // passed.
            problemList!!.seek(if (restoring) savedInstanceState!!.getInt(ARG_CURRENT_INDEX, 0) else -1)
        } catch (e: IOException) {
            // A failure to build the list is rethrown unchecked, so it ends the screen with a
            // crash.
            throw RuntimeException(e)
        }

        // Applied before any game loads. The updateGoalTitle call inside does nothing while
        // currentGame is still null.
        updateBoardSettings()

        // When restoring, the game object is reattached as it stands, keeping its moves, rather
        // than being reloaded from the list.
        if (restoring) {
            loadGame(currentGame)
        } else {
            if (startIndex >= 0) {
                loadProblemAt(startIndex)
            } else {
                navigateProblem(true)
            }
        }

        // Register listeners
        getPreviousButton().setOnClickListener(this)
        // updateButtons later sets these listeners to null on any button it disables and back to
        // this when it enables one.
        nextButton.setOnClickListener(this)
        restartButton.setOnClickListener(this)
        undoButton.setOnClickListener(this)
        hintButton.setOnClickListener(this)
        boardView.boardListener = this

        if (AppBase.Companion.isAdFree()) {
            adManager?.setPaused(true)
        } else {
            val size = ScreenUtils.getScreenSize(requireActivity().windowManager)
            // The banner appears only when the longer screen side is at least 510 dp. For example,
            // a screen whose longer side is 480 dp hides the ad container and pauses the ad.
            val useSmallBanner =
                ScreenUtils.pxToDp(requireActivity(), max(size.x, size.y)) < 510f

            adManager?.setPaused(useSmallBanner)

            val adContainer = view.findViewById<ViewGroup>(R.id.ad_container)
            adContainer.visibility = if (useSmallBanner) View.GONE else View.VISIBLE
            if (!useSmallBanner) {
                adManager?.loadBanner(
                    requireContext(),
                    adContainer,
                    AdSize.BANNER
                )
            }
        }

        updateButtons()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the list position is saved; the game itself stays in currentGame.
        val list = problemList
        if (list != null) {
            outState.putInt(ARG_CURRENT_INDEX, list.position)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_game, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.ab_game_fragment, menu)

        // The win item exists only in test mode.
        if (!AppBase.Companion.getTestMode()) {
            menu.removeItem(R.id.menu_win)
        }

        val lang = resources.configuration.locale.language
        val reportUrl = getString(R.string.report_server_url)
        // The report item is removed for these languages, or when the report URL is shorter than 5
        // characters.
        if (lang.startsWith("ja") || lang.startsWith("ko") || lang.startsWith("zh") || lang.startsWith(
                "ru"
            ) || lang.startsWith("es") || lang.startsWith("tr") || lang.startsWith("it") || lang.startsWith(
                "pt"
            ) || reportUrl.length < 5
        ) {
            menu.removeItem(R.id.menu_report)
        }

        // Kept so that later state changes can update menu items; until this runs, updateMenuItems
        // returns at once.
        optionsMenu = menu
        updateMenuItems()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_export_pgn -> {
                exportPgn()
                return true
            }

            R.id.menu_report -> {
                reportProblem()
                return true
            }

            R.id.menu_analyze -> {
                toggleAnalysis()
                return true
            }

            R.id.menu_settings -> {
                val intent = Intent(activity, SettingsActivity::class.java)
                startActivityForResult(intent, REQUEST_GLOBAL_SETTINGS)
                return true
            }

            R.id.menu_toggle_bookmark -> {
                toggleBookmark()
                return true
            }

            // Records a solve directly, without any moves being played.
            R.id.menu_win -> {
                recordResult(ProblemGame.RESULT_SOLVED)
                return true
            }

            android.R.id.home -> {
                requireActivity().finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The result code of the settings screen is ignored; any return from it reapplies every board
     * setting.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_GLOBAL_SETTINGS) {
            updateBoardSettings()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onPause() {
        super.onPause()
        // Every pause restores the action bar, turns analysis off and releases the list, so the
        // engine never keeps running in the background.
        setFullscreen(false)
        setAnalysisMode(false)
        problemList!!.release()
        adManager?.pauseBanner()
    }

    override fun onResume() {
        super.onResume()
        setFullscreen(true)
        adManager?.resumeBanner()
    }

    /**
     * The sound player is released here to match its creation in onCreate, while the listeners and
     * the ad are released in onDestroyView along with the view.
     */
    override fun onDestroy() {
        super.onDestroy()
        getSoundPlayer().release()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        unregisterListeners()
        adManager?.destroy()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_nav_previous -> navigateProblem(false)
            R.id.btn_nav_next -> onNextClicked()
            R.id.btn_restart -> restartProblem()
            R.id.btn_undo -> {
                // Undo changes the position without a state callback here, so refreshAll updates
                // the icons, buttons and menu.
                currentGame!!.undo()
                refreshAll()
            }

            R.id.btn_hint -> showHints()
        }
    }

    /**
     * Hook for subclasses to change what Next does; the base steps forward.
     */
    open fun onNextClicked() {
        navigateProblem(true)
    }

    override fun onPromotionNeeded() {
        // When underpromotion is not allowed, code 2 is passed without asking, the same code the
        // first dialog row maps to.
        if (currentGame!!.canUnderpromote()) {
            val icons =
                intArrayOf(R.drawable.queen_promote, R.drawable.rook_promote, R.drawable.knight_promote, R.drawable.bishop_promote)
            val adapter = PromotionAdapter(icons, requireActivity())
            adapter.add(getString(R.string.piece_queen))
            adapter.add(getString(R.string.piece_rook))
            adapter.add(getString(R.string.piece_knight))
            adapter.add(getString(R.string.piece_bishop))

            AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_title_promote_to)
                .setAdapter(adapter) { di, i ->
                    var chessPiece = 0
                    // Maps each dialog row to the piece code promote expects. An index outside
                    // 0..3 leaves 0, and the chessPiece > 0 check then skips the promotion.
                    when (i) {
                        0 -> chessPiece = 2
                        1 -> chessPiece = 5
                        2 -> chessPiece = 4
                        3 -> chessPiece = 3
                    }

                    // A successful promotion completes the user's move, so the reply is scheduled.
                    // Unlike tryMove, the board is locked here without checking isOngoing.
                    if (chessPiece > 0 && currentGame!!.promote(chessPiece)) {
                        refreshAll()
                        lockBoardTemporarily()
                    }
                }.show()
        } else {
            // This branch neither refreshes the views nor locks the board.
            currentGame!!.promote(2)
        }
    }

    /**
     * Every game state change restarts the engine on the new position when analysis is on, and
     * clears any hint markers.
     */
    override fun onStateChanged() {
        ponderCurrentPosition()
        boardView.showHints(null)
        boardView.invalidate()
    }

    override fun onMoveAnimationEnd() {
        getSoundPlayer().playMove()
    }

    override fun recordResult(result: Int) {
        if (result > 0) {
            // Only positive results are saved as solved, under the collection found by problemId
            // at the current list index.
            val level = AppHolder.getInstance().getCatalog().findById(problemId)
            val currentIndex = currentIndex()
            // findById may return null here; then nothing is saved, but the list and the bus still
            // get the result.
            if (level != null) AppHolder.getInstance().getBilling()
                .saveResult(level.getKey(), currentIndex, true)
        }

        // Every result, positive or not, goes to the list, and SolvedStateEvent is posted
        // afterwards.
        problemList!!.onResult(result)

        AppBase.Companion.getBus().post(SolvedStateEvent())
    }

    /**
     * Returns the game's verdict to the board view. An accepted move plays a sound, refreshes
     * everything and, if the game is still ongoing, schedules the opponent's reply.
     */
    override fun tryMove(fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
        val result = currentGame!!.tryMove(fromX, fromY, toX, toY)
        if (result) {
            getSoundPlayer().playMove()
            refreshAll()

            if (currentGame!!.isOngoing()) {
                lockBoardTemporarily()
            }
        }
        return result
    }

    override fun onUCIInfoReceived(info: UCIInfo) {
        // Engine info can arrive after the fragment has left its activity. Analysis is then torn
        // down here and no views are touched.
        if (activity == null) {
            engine?.removeListener(this)
            engine?.stopPondering()
            engine = null
            return
        }

        // Shallow lines are filtered out. A mate report always passes; otherwise the depth must be
        // 9 or more, so depth 8 is dropped and depth 9 is shown.
        if (info.mateIn != null || info.depth > 8) {
            setEngineInfo(info)
        }
    }

    private fun setFullscreen(fullscreen: Boolean) {
        val windowSize = ScreenUtils.getScreenSize(requireActivity().windowManager)
        // Full screen applies only to small screens, where the longer side is under 470 dp.
        val maxWindowDimension = Math.max(windowSize.x, windowSize.y)
        val makeFullscreen =
            fullscreen && ScreenUtils.pxToDp(requireActivity(), maxWindowDimension) < 470f

        // The mask argument limits setFlags to FLAG_FULLSCREEN, so passing 0 clears only that
        // flag.
        val flag = if (makeFullscreen) WindowManager.LayoutParams.FLAG_FULLSCREEN else 0
        requireActivity().window.setFlags(flag, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The host must be a BaseActivity with a support action bar; otherwise the cast or the !!
        // throws.
        val baseActivity = activity as BaseActivity
        if (makeFullscreen) {
            baseActivity.supportActionBar!!.hide()
        } else {
            baseActivity.supportActionBar!!.show()
        }
    }

    open val problemId: Int
        get() {
            // Read from the arguments on first use and cached. If the argument is missing, the
            // value stays -1 and is read again on every access.
            if (cachedProblemId < 0) {
                cachedProblemId = requireArguments().getInt(ARG_PROBLEM_ID, -1)
            }
            return cachedProblemId
        }

    /**
     * A game must be loaded first, because updateStatusIcon dereferences currentGame.
     */
    fun refreshAll() {
        updateStatusIcon()
        updateAnalysisInfo()
        updateButtons()
        updateMenuItems()
    }

    private fun updateMenuItems() {
        if (optionsMenu == null) {
            return
        }

        val analyzeItem = optionsMenu!!.findItem(R.id.menu_analyze)
        val bookmarkItem = optionsMenu!!.findItem(R.id.menu_toggle_bookmark)

        // Items removed in onCreateOptionsMenu, or missing from the menu, come back as null and
        // are skipped.
        if (analyzeItem != null) {
            if (canAnalyzePosition()) {
                analyzeItem.setVisible(true)
                analyzeItem.setTitle(if (engine == null) R.string.analyze_position else R.string.analyze_position_stop)
                analyzeItem.setIcon(if (engine == null) R.drawable.ic_action_play_circle else R.drawable.ic_action_stop)
            } else {
                analyzeItem.setVisible(false)
            }
        }

        bookmarkItem?.setTitle(if (bookmarked) R.string.menu_remove_bookmark else R.string.menu_add_bookmark)
    }

    private fun updateButtons() {
        val analyzable = canAnalyzePosition()
        val game = currentGame
        val list = problemList
        // Restart and undo share one condition: analysis must be allowed, the board unlocked, and
        // the game able to undo. So restart is offered only once a move has been made.
        setButtonEnabled(
            restartButton,
            analyzable && !interactionsDisabled && game != null && game.canUndo()
        )
        setButtonEnabled(undoButton, analyzable && !interactionsDisabled && game != null && game.canUndo())
        setButtonEnabled(
            hintButton,
            analyzable && !interactionsDisabled && game != null && game.isOngoing()
        )
        setButtonEnabled(
            getPreviousButton(),
            !interactionsDisabled && list != null && list.hasPrevious()
        )
        // Written in negated form, but equivalent to the previous-button condition: unlocked, the
        // list exists, and hasNext is true.
        setButtonEnabled(
            nextButton,
            !(interactionsDisabled || list == null || !list.hasNext())
        )
    }

    private fun setButtonEnabled(button: View, enabled: Boolean) {
        button.isEnabled = enabled
        // Disabled buttons also lose their click listener; enabling a button sets it back to this.
        button.setOnClickListener(if (enabled) this else null)
    }

    @SuppressLint("StringFormatInvalid")
    fun updateGoalTitle() {
        if (currentGame == null) {
            return
        }
        // Any exception while building the goal text is reported to CrashReporter and not
        // rethrown.
        try {
            val mateIn = currentGame!!.getGoal().mateIn
            val who =
                getString(if (currentGame!!.getPlayerColor() == 1) R.string.goal_white else R.string.goal_black)
            // A positive mateIn picks the plural mate string, with the side and the count as
            // arguments; for example, mateIn 2 selects the quantity form for 2. Zero or less falls
            // back to the standard goal string.
            val goalString = if (mateIn > 0) {
                resources.getQuantityString(
                    R.plurals.goal_mate_fmt,
                    mateIn,
                    who,
                    mateIn
                )
            } else {
                getString(R.string.goal_standard, who)
            }

            val ab = (activity as BaseActivity).supportActionBar
            if (ab != null) {
                // When showGoal is false, the subtitle is set to empty text rather than removed.
                ab.setSubtitle(if (showGoal) goalString else "")
            }
        } catch (ex: Exception) {
            CrashReporter.instance.reportException(ex)
        }
    }

    private fun updateStatusIcon() {
        val updatedProblemStatus = currentGame!!.getStatus()
        val currentIndex = statusFlipper.displayedChild
        val newIndex: Int
        val icon: Drawable
        val text: TextView

        // Flipper child 0 is the to-play view and child 1 the result view.
        if (updatedProblemStatus == ProblemGame.STATUS_PLAYING) {
            newIndex = 0
            text = topInfoText1
            icon = pieceIcon
            // The icon level picks the drawable state: level 0 for player color 1, level 1 for any
            // other color.
            icon.level = if (currentGame!!.getPlayerColor() == 1) 0 else 1
            topInfoText1.setText(R.string.player_to_play)
        } else {
            newIndex = 1
            // Statuses -1 and 0 count as wrong, and any other non-playing status counts as solved.
            // navigateTo sets -1 when leaving a problem that is still being played.
            val result = !(updatedProblemStatus == -1 || updatedProblemStatus == 0)
            text = topInfoText2
            icon = if (result) checkMarkIcon else crossIcon
            text.setText(if (result) R.string.result_solved else R.string.result_wrong)

            // Submission happens here, the first time a finished status is drawn after a
            // navigation. The flag is then cleared, so later refreshes do not submit again.
            if (pendingResultSubmit) {

                val entry = ApiResultList.Entry()
                entry.appVersion = AppStoreHelper.INSTANCE.getVersionCode(requireContext())
                entry.pid = currentGame!!.getId()
                entry.playerElo = getPlayerElo()
                entry.problemElo = currentGame!!.getElo()
                entry.totalPuzzles = getTotalPuzzles()
                entry.win = if (result) 1 else 0

                (AppBase.Companion.getApp() as BaseProblemApp).apiManager.addProblemResult(entry)

                pendingResultSubmit = false
            }
        }

        if (currentIndex != newIndex) {
            statusFlipper.displayedChild = newIndex
        }

        // setCompoundDrawables uses the drawable's current bounds, so they are set explicitly
        // first.
        val iconSize = resources.getDimensionPixelSize(R.dimen.problem_status_icon_size)
        icon.setBounds(0, 0, iconSize, iconSize)
        text.setCompoundDrawables(icon, null, null, null)
    }

    /**
     * Hook for the player rating sent with results; the base returns 0.
     */
    protected open fun getPlayerElo(): Int {
        return 0
    }

    /**
     * The lookup runs on the IO dispatcher and is bound to lifecycleScope, so it is cancelled when
     * the fragment is destroyed.
     */
    fun requestBookmarkStatusAsync(problemId: Int, currentIndex: Int): Job {
        return lifecycleScope.launch {
            val isBookmarked = withContext(Dispatchers.IO) {
                AppHolder.getInstance().getBookmarkDatabase()
                    .isBookmarked(problemId, currentIndex)
            }

            // An answer arriving after the user has moved to another problem or index is
            // discarded, so an earlier query cannot overwrite the current state.
            if (problemId == this@GameFragment.problemId &&
                currentIndex == this@GameFragment.currentIndex()
            ) {
                bookmarked = isBookmarked
                updateMenuItems()
            }
        }
    }

    private fun updateAnalysisInfo() {
        val analysis = lastEngineInfo
        val showingAnalysis = analysis != null

        problemInfoPanel.visibility = if (showingAnalysis) View.INVISIBLE else View.VISIBLE
        analysisInfoPanel.visibility = if (showingAnalysis) View.VISIBLE else View.INVISIBLE

        if (analysis != null) {
            var score = analysis.score
            var mateIn: Int? = analysis.mateIn
            // The engine's values are negated when the side to move is not the player's color, so
            // the shown score is from the player's side. For example, a score of 150 with the
            // opponent to move becomes -150 and is formatted as -1.5.
            val flipScore = (currentGame!!.getPlayerColor() != currentGame!!.getBoard().getSideToMove())

            if (flipScore) {
                score = -score
                if (mateIn != null) {
                    mateIn = -mateIn
                }
            }

            val scoreStr: CharSequence

            // mateIn 0 shows the checkmate text; any other mate count shows the mate-in string
            // with its sign as adjusted above.
            if (mateIn != null) {
                scoreStr =
                    if (mateIn == 0) getString(R.string.engine_info_checkmate) else getString(
                        R.string.engine_info_mate_in,
                        mateIn
                    )
            } else {
                // Format the score
                val scoreColor =
                    ResourcesCompat.getColor(resources, R.color.analysis_text_depth, null)

                // The score is in hundredths, so dividing by 100 turns 35 into 0.35 before
                // formatting.
                val scoreStrV = getString(
                    R.string.engine_info_score,
                    score / 100.0f
                ) + " "
                scoreStr = getString(R.string.engine_info_depth, analysis.depth)

                val text = scoreStrV + scoreStr
                val spannable = SpannableString(text)
                // Only the depth part is colored: the span starts after the score text and its
                // trailing space and runs to the end.
                spannable.setSpan(ForegroundColorSpan(scoreColor), scoreStrV.length, text.length, 0)

                // Assign the text to the text view
                analysisInfoText.text = spannable
                // return skips the plain assignment below, which is used only for mate text.
                return
            }
            analysisInfoText.text = scoreStr
        } else {
            // Update the problem info panel
            eloPanel.visibility = if (showInstructions()) View.VISIBLE else View.GONE
            // The elo panel and the additional info panel swap places depending on
            // showInstructions.
            additionalInfoPanel.visibility = if (showInstructions()) View.GONE else View.VISIBLE
            // The list position is 0-based and shown 1-based, so position 4 in a list of 20
            // appears as 5 and 20.
            problemInfoText.text = getString(
                R.string.info_problem_number,
                (problemList!!.position + 1),
                problemList!!.size()
            )
        }
    }

    fun setEngineInfo(info: UCIInfo?) {
        lastEngineInfo = info
        updateAnalysisInfo()

        // Null info or mate 0 removes the best-move arrow.
        if (info == null || (info.mateIn != null && info.mateIn.toInt() == 0)) {
            boardView.displayedVectors = null
        } else {
            // Without a best move, the method returns and the arrow from the previous line stays
            // on the board.
            val bestMove = info.getBestMove() ?: return

            val vectors = ArrayList<Move>()
            vectors.add(bestMove)

            // Depth 0 hides the arrow even when a best move is present.
            boardView.displayedVectors = if (info.depth > 0) vectors else null
        }
    }

    private fun updateBoardSettings() {
        val keepScreenOn = getBoardHelper().getKeepScreenOn()
        val canFlipBoard = getBoardHelper().getCanFlipBoard()
        val showLegalMoves = getBoardHelper().getShowLegalMoves()
        val highlightLastMove = getBoardHelper().getHighlightLastMove()
        val highlightCheck = getBoardHelper().getHighlightCheck()
        val soundEnabled = getBoardHelper().isSoundEnabled()
        val showCoordinates = getBoardHelper().getShowBoardCoords()
        val themeName = getBoardHelper().getBoardTheme()

        boardView.canFlipBoard = canFlipBoard
        boardView.showLegalMoves = showLegalMoves
        boardView.highlightLastMove = highlightLastMove
        boardView.highlightCheck = highlightCheck
        boardView.showCoords = showCoordinates
        // The third argument, "brown", is what fromName receives besides the stored theme name.
        boardView.theme = BoardTheme.fromName(requireContext(), themeName, "brown")
        getSoundPlayer().setEnabled(soundEnabled)

        showGoal = getBoardHelper().getShowInstructions()
        updateGoalTitle()

        // Keep-screen-on is set or cleared through the mask, in the same way setFullscreen handles
        // FLAG_FULLSCREEN.
        requireActivity().window.setFlags(
            if (keepScreenOn) WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON else 0,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
    }

    private fun navigateProblem(next: Boolean) {
        navigateTo(next, -1)
    }

    fun loadProblemAt(index: Int) {
        navigateTo(false, index)
    }

    open fun navigateTo(next: Boolean, index: Int) {
        // With a negative index this steps to the next or previous problem and returns silently at
        // either end of the list. A non-negative index jumps with no bounds check here.
        if (index < 0 && (next && !problemList!!.hasNext() || !next && !problemList!!.hasPrevious())) {
            return
        }

        // Leaving an unfinished problem marks it -1, which updateStatusIcon treats as wrong.
        if (currentGame != null && currentGame!!.getStatus() == ProblemGame.STATUS_PLAYING) {
            currentGame!!.setStatus(-1)
        }

        try {
            if (index < 0) {
                loadGame(if (next) problemList!!.next() else problemList!!.previous())
            } else {
                loadGame(problemList!!.getProblem(index))
            }
        } catch (ex: Exception) {
            val activity = activity
            if (activity != null) {
                Toast.makeText(activity, "An unexpected error occurred", Toast.LENGTH_SHORT)
                    .show()
            }
            ex.printStackTrace()
        }

        // Posted after the load, so listeners receive the list's new position.
        AppBase.Companion.getBus().post(PositionSelectedEvent(problemList!!.position))

        setAnalysisMode(false)

        adManager?.showIfReady()
        // Set after loadGame has already run refreshAll, so the first finished status shown for
        // this problem is the one that gets submitted.
        pendingResultSubmit = true
    }

    /**
     * Detaches from both the game and its board. loadGame calls this before replacing currentGame,
     * so the fragment never listens to two games at once.
     */
    private fun unregisterListeners() {
        currentGame?.removeListener(this)
        currentGame?.getBoard()?.removeListener(this)
    }

    private fun ponderCurrentPosition() {
        if (engine == null) {
            return
        }

        // The stored score and mate count are negated in place because the side to move has just
        // changed. This keeps updateAnalysisInfo's flip consistent until the engine sends its
        // first line for the new position.
        if (lastEngineInfo != null) {
            val analysis = lastEngineInfo
            if (analysis!!.mateIn != null) {
                analysis.mateIn = -analysis.mateIn!!
            }
            analysis.score = -analysis.score
        }

        // Any engine failure is reported and analysis is switched off by dropping the engine.
        try {
            engine!!.ponderPosition(currentGame!!.getBoard())
        } catch (e: Exception) {
            e.printStackTrace()
            CrashReporter.instance.reportException(e)
            engine!!.removeListener(this)
            engine!!.stopPondering()
            engine = null
        }
    }

    /**
     * With analysis on, no reply is scheduled and the board stays unlocked.
     */
    private fun lockBoardTemporarily() {
        if (engine == null) {
            setInteractionsDisabled(true)
            // After 400 ms MSG_PLAY_REPLY reaches playReply, which plays the reply and unlocks the
            // board.
            delayHandler.sendDelayed(400)
        }
    }

    private fun restartProblem() {
        currentGame!!.restart()
        refreshAll()
    }

    // Access fields
    fun getBoardHelper(): AppSettings {
        return boardHelper
    }

    fun setBoardHelper(boardHelper: AppSettings) {
        this.boardHelper = boardHelper
    }

    fun getPreviousButton(): View {
        return previousButton
    }

    fun setPreviousButton(previousButton: View) {
        this.previousButton = previousButton
    }

    fun getSoundPlayer(): SoundPlayer {
        return soundPlayer
    }

    fun setSoundPlayer(soundPlayer: SoundPlayer) {
        this.soundPlayer = soundPlayer
    }

    /**
     * Hook for the index used in saved results and bookmarks; the base returns the list position.
     */
    open fun currentIndex(): Int {
        return problemList!!.position
    }

    /**
     * Enabling only starts an engine when none is running, and disabling only stops a running one.
     * In every case the menu refreshes and the shown engine info is cleared.
     */
    protected fun setAnalysisMode(enable: Boolean) {
        if (enable && engine == null) {
            engine = LREngine.getInstance()
            engine!!.addListener(this)
            // The engine receives the fragment's delay handler.
            engine!!.init(delayHandler)
            ponderCurrentPosition()

            EventLogger.instance.logEvent("analysis_mode_enabled", null)
        } else if (!enable && engine != null) {
            engine!!.removeListener(this)
            engine!!.stopPondering()
            engine = null
        }

        updateMenuItems()
        setEngineInfo(null)
    }

    fun toggleAnalysis() {
        setAnalysisMode(engine == null)
    }

    fun showHints() {
        // A first press marks only the origin square. If hints are already showing, the press also
        // adds the destination.
        val detailed = boardView.hasDisplayedHints
        val hintSquares = ArrayList<Square>()

        // Only the first next move scored RESULT_SOLVED is used. If there is none, an empty list
        // is passed and no square is marked.
        for (move in currentGame!!.getNextMoves()) {
            if (move.score == ProblemGame.RESULT_SOLVED) {
                hintSquares.add(Square(move.fromRow, move.fromCol))
                if (detailed) {
                    hintSquares.add(Square(move.toRow, move.toCol))
                }
                break
            }
        }

        boardView.showHints(hintSquares)

        clickCount++

        // log hint click
        EventLogger.instance.logEventWith("show_hints") {
            it.putString("click_count", clickCount.toString())
        }
    }

    // Hooks
    open fun getGameTitle(): String {
        // The catalog lookup result is dereferenced directly here.
        return AppHolder.getInstance().getCatalog()
            .findById(problemId).getTitle(requireContext())
    }

    /**
     * Hook for the problem source; the base builds a CollectionNavigator for the collection found
     * by problemId.
     */
    protected open fun createProblemList(): Navigator<ProblemGame> {
        val pack = AppHolder.getInstance().getCatalog().findById(problemId)
        return CollectionNavigator(pack, AppHolder.getInstance().getProgressPrefs(), AppHolder.getInstance().getPrice(pack), AppHolder.getInstance().getItems())
    }

    /**
     * Null games are ignored. The old listeners are removed before currentGame is replaced so that
     * they come off the old game.
     */
    protected fun loadGame(game: ProblemGame?) {
        if (game == null) {
            return
        }
        unregisterListeners()

        clickCount = 0

        currentGame = game

        boardView.displayedGame = game.getBoard()
        // Player color 2 shows the board flipped.
        boardView.flipBoard = game.getPlayerColor() == 2
        boardView.allowInteractions = true
        boardView.showHints(null)
        boardView.clearSelection()

        game.addListener(this)
        game.getBoard().addListener(this)

        // Uses the list index that navigateTo has already moved to the new problem.
        requestBookmarkStatusAsync(this@GameFragment.problemId, currentIndex())

        var title = getGameTitle()
        // In test mode the title is prefixed with the game id in brackets.
        if (AppBase.Companion.getTestMode()) {
            title = "[" + game.getId() + "] " + title
        }
        requireActivity().title = title
        onProblemLoaded(false, 0)
        updateGoalTitle()
        refreshAll()
    }

    private fun playReply() {
        // The game is asked for its reply before the activity is checked, so the game state
        // advances even when the fragment is detached. Only the unlock and redraw are skipped
        // then.
        val replied = currentGame != null && currentGame!!.playReply()
        if (activity == null) {
            return
        }
        setInteractionsDisabled(false)
        if (replied) {
            boardView.startMoveAnimation()
            refreshAll()
        }
    }

    /**
     * This is the only place the board lock changes, and it keeps the flag, the board view and the
     * buttons in step.
     */
    fun setInteractionsDisabled(disabled: Boolean) {
        interactionsDisabled = disabled
        boardView.allowInteractions = !disabled
        updateButtons()
    }

    private fun setBookmarked(bookmarked: Boolean) {
        this.bookmarked = bookmarked
    }

    /**
     * Asks for the opposite of the current state. bookmarked changes only after the database call
     * reports success.
     */
    fun toggleBookmark() {
        val task = BookmarkTask(problemId, currentIndex(), !bookmarked)
        task.execute()
    }

    /**
     * The database work runs on the AsyncTask background thread, and onPostExecute applies the
     * result on the main thread.
     */
    protected inner class BookmarkTask(private val problemId: Int, private val levelIndex: Int, private val addBookmark: Boolean) :
        AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg voids: Void?): Boolean {
            return try {
                if (addBookmark) {
                    AppHolder.getInstance().getBookmarkDatabase().addBookmark(
                        Bookmark(
                            System.currentTimeMillis(),
                            problemId,
                            levelIndex
                        )
                    )
                } else {
                    AppHolder.getInstance().getBookmarkDatabase().removeBookmark(
                        problemId,
                        levelIndex
                    )
                }
            } catch (e: SQLiteException) {
                // An SQLite failure yields false, so the state does not change and no toast is
                // shown.
                e.printStackTrace()
                false
            }

        }

        override fun onPostExecute(result: Boolean) {
            if (result) {
                setBookmarked(addBookmark)

                // The bookmark state is updated even when the fragment is detached; the toast and
                // the menu refresh need an attached activity.
                if (activity != null) {
                    val messageId = if (addBookmark) R.string.bookmark_added_message else R.string.bookmark_removed_message

                    if (addBookmark) {
                        // Logs the collection key and the index joined by a dash; for example,
                        // index 3 gives the key followed by -3.
                        EventLogger.instance.logEventWith("puzzle_bookmarked") {
                            it.putString("level_id", AppHolder.getInstance().getCatalog().findById(problemId).getKey() + "-" + levelIndex)
                        }
                    }

                    Toast.makeText(activity, messageId, Toast.LENGTH_SHORT).show()
                    updateMenuItems()
                }
            }
        }
    }

    private fun reportProblem() {
        val number = currentGame!!.getNumber()
        // Uses the game's own pack id and number, not the fragment's problemId and list index.
        val levelKey = AppHolder.getInstance().getCatalog().findById(currentGame!!.getPackId()).getKey()
        ReportSender(requireContext()).showReportDialog(requireContext(), levelKey, number)
    }

    private fun exportPgn() {
        val exporter = PgnWriter()
        val pgn = exporter.gameToPgn(currentGame!!.getBoard())
        Log.v(TAG, pgn)

        val shareIntent = Intent(Intent.ACTION_SEND)
        // Shares the PGN text through a chooser under the PGN MIME type; the text is also written
        // to the verbose log.
        shareIntent.type = "application/x-chess-pgn"
        shareIntent.putExtra(Intent.EXTRA_TEXT, pgn)
        startActivity(Intent.createChooser(shareIntent, null))
    }

    // Methods to be overridden in descendants
    /** False when the fragment handled the back key itself. */
    open fun handleBackPressed(): Boolean {
        return true
    }

    /** Called after a problem was loaded and shown. */
    open fun onProblemLoaded(failed: Boolean, hintUsed: Int) {
    }

    /**
     * Hook for subclasses; the base returns true.
     */
    open fun isNavigationEnabled(): Boolean {
        return true
    }

    /**
     * Controls the analyze menu item and the restart, undo and hint buttons.
     */
    open fun canAnalyzePosition(): Boolean {
        return true
    }

    /**
     * When true, the elo panel replaces the additional info panel in the problem info area.
     */
    open fun showInstructions(): Boolean {
        return false
    }

}
