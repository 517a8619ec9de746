/*
 * Shows a chart of score history filtered by a period picked in a spinner. The period day counts
 * come from a resource int array loaded in onCreate, and the spinner position indexes that array
 * and is saved in preferences. onViewCreated binds the views and restores the saved period before
 * onResume calls refreshData. refreshData works out a start time and fetches entries on the IO
 * dispatcher, then updates the chart, view visibility and summary on the main thread. Each spinner
 * choice saves its position and reloads the same way.
 */
package app.bookmarks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import app.ads.AppHolder
import app.ads.R
import app.ui.BaseFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.zalneza.problemappslib.views.ScoreHistoryView
import java.util.Calendar

class ScoreHistoryFragment : BaseFragment(), AdapterView.OnItemSelectedListener {

    /**
     * Zero or less loads everything (start time 0), 1 loads from today's local midnight, and N
     * above 1 loads from N days before that midnight.
     */
    private var selectedPeriodDays: Int = 0
    /**
     * Indexed by spinner position, so it needs at least as many entries as the spinner has.
     */
    private lateinit var periodDays: IntArray

    private lateinit var emptyView: View
    private lateinit var progressView: View
    private lateinit var contentView: View
    private lateinit var summaryText: TextView
    private lateinit var historyView: ScoreHistoryView
    private lateinit var periodSpinner: Spinner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        periodDays = resources.getIntArray(R.array.score_history_period_days)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_score_history, container, false)
    }

    fun selectPeriod(days: Int) {
        selectedPeriodDays = days
        refreshData()
    }

    /**
     * Each call starts a new coroutine in lifecycleScope without cancelling earlier ones, so two
     * quick calls can finish in either order. The views must already be bound in onViewCreated.
     */
    fun refreshData() = lifecycleScope.launch {
        // Show progress while loading
        progressView.visibility = View.VISIBLE

        // Load history in background thread
        val history = withContext(Dispatchers.IO) {
            val now = Calendar.getInstance()
            val nowMillis = now.timeInMillis

            val timeFrom = if (selectedPeriodDays > 0) {
                val date = Calendar.getInstance()
                // Sets the hour and clears the smaller fields, leaving today's local midnight.
                date[Calendar.HOUR_OF_DAY] = 0
                date.clear(Calendar.MINUTE)
                date.clear(Calendar.SECOND)
                date.clear(Calendar.MILLISECOND)
                // Example: for 7 days with midnight M, the start is M − 7·86,400,000 = M −
                // 604,800,000 ms, which is the seven days before today plus today so far. The 24L
                // keeps the product in Long.
                if (selectedPeriodDays > 1) date.timeInMillis - selectedPeriodDays * 24L * 3600L * 1000L
                else date.timeInMillis
            } else 0L

            // The range runs from timeFrom up to the moment the load began.
            AppHolder.getInstance().billing.getHistory(timeFrom, nowMillis)
        }

        // Display results
        with (historyView) {
            setHistory(history)
        }

        // Update visibility of views
        val hasHistory = history.entryCount() > 0
        // Either the empty view or the content shows, never both.
        emptyView.visibility = if (hasHistory) View.GONE else View.VISIBLE
        contentView.visibility = if (hasHistory) View.VISIBLE else View.GONE
        // The spinner stays up until the load finishes.
        progressView.visibility = View.GONE

        // Update summary
        summaryText.text = getString(R.string.score_history_summary_format, history.entryCount() - 1)
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Ignores selection events from any other AdapterView that uses this listener.
        if (parent == periodSpinner) {
            // Saves the position so that onViewCreated restores it next time.
            AppHolder.getInstance().preferences.selectedScoreHistoryDateFilter = position
            selectPeriod(periodDays[position])
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    override fun onResume() {
        super.onResume()

        refreshData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        emptyView = view.findViewById(R.id.emptyView)
        progressView = view.findViewById(R.id.progressView)
        contentView = view.findViewById(R.id.contentView)
        summaryText = view.findViewById(R.id.summaryText)

        periodSpinner = view.findViewById(R.id.periodSpinner)
        historyView = view.findViewById(R.id.historyView)

        // Setup score history view
        with (historyView) {
            // Uses requireContext, so labels can only be formatted while the fragment is attached.
            setLevelFormatter { AppHolder.getInstance().getLevelLabel(requireContext(), it) }
        }

        // Setup period spinner
        val selectedPeriodIndex = AppHolder.getInstance().preferences.selectedScoreHistoryDateFilter
        // The saved index has to be in range for periodDays, or this throws.
        selectedPeriodDays = periodDays[selectedPeriodIndex]
        // Sets the saved selection before attaching the listener. selectedPeriodDays is set
        // directly, and the first load comes from onResume.
        periodSpinner.setSelection(selectedPeriodIndex)
        periodSpinner.onItemSelectedListener = this
    }

    companion object {

        fun newInstance(): ScoreHistoryFragment {
            return ScoreHistoryFragment()
        }
    }
}
