/*
 * Lets the user pick which problem packs feed progress mode, and then starts that mode.
 * refreshList rebuilds the entries from the billing object's visible products and saved tags,
 * sorts them by order and binds them to a reused pool of row views. Tapping a row flips its entry
 * and recomputes the selected total. The start button saves the selected keys as tags and launches
 * rated mode; the menu offers a progress reset and the score history screen. updateHeader fills
 * level and score and then calls refreshList. It needs the views found in onViewCreated, so it may
 * run only after that.
 */
package net.zalneza.problemappslib.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

import app.main.CrashReporter;
import app.gdpr.EventLogger;
import app.ui.BaseFragment;
import app.ads.AppConfig;
import app.ads.AppHolder;
import app.ads.IdRes;
import app.ads.LayoutRes;
import app.ads.MenuRes;
import app.ads.Product;
import app.ads.StringRes;
import app.core.problems.storage.model.SolveStats;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.zalneza.problemappslib.EloLevel;

public final class StartProgressModeFragment extends BaseFragment {

    /**
     * One entry per visible product, rebuilt and sorted on each refreshList; entry i is shown by
     * rows[i].
     */
    public List<SelectableSet> entries;

    /**
     * Reused row views of the current view. This list only grows while that view lives; rows beyond
     * the entry count are hidden.
     */
    public List<ProgressRow> rows;

    /**
     * These views are looked up in onViewCreated and stay null before it. Any method that writes
     * to them must run after that.
     */
    public TextView levelText;

    public TextView scoreText;

    public TextView selectedCountText;

    public ViewGroup listContainer;

    public static final Factory factory = new Factory(null);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lists are created once per fragment instance, so they outlive a view recreation;
        // rows is emptied again in onViewCreated.
        this.setHasOptionsMenu(true);
        this.entries = new ArrayList<>();
        this.rows = new ArrayList<>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.progress_mode, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching; the fragment manager attaches it to the
        // container.
        return inflater.inflate(LayoutRes.fragment_start_progress_mode, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        if (itemId == IdRes.menu_reset_progress) {
            this.showResetDialog();
        } else if (itemId == IdRes.menu_score_history) {
            this.startActivity(new Intent(this.getActivity(), ScoreHistoryActivity.class));
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Header and list are reloaded on every resume, so changes made on other screens show up
        // on return.
        this.updateHeader();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.levelText = view.findViewById(IdRes.txt_level);
        this.scoreText = view.findViewById(IdRes.txt_score);
        this.selectedCountText = view.findViewById(IdRes.txt_selected_total);
        this.listContainer = view.findViewById(IdRes.pack_list);
        // Rows of an earlier view of this fragment are in its discarded container.
        this.rows.clear();
        view.findViewById(IdRes.btn_start).setOnClickListener(clicked -> onStartButtonClicked(this, clicked));
        this.updateHeader();
    }

    /**
     * Sums getPrice of each selected entry rather than counting entries. For example, two selected
     * packs priced 30 and 20 show 50; with nothing selected it shows 0.
     */
    public final void updateSelectedCount() {
        int total = 0;

        for (SelectableSet entry : this.entries) {
            if (entry.isSelected()) {
                total += AppHolder.getInstance().getPrice(entry.getProblemSet());
            }
        }

        this.selectedCountText.setText(this.getString(StringRes.selected_total, Integer.valueOf(total)));
    }

    public final void updateHeader() {
        // A rating below 0 means no rating yet. EloLevel then starts from INITIAL_RATING, and the
        // label gets -1. Otherwise the level's rating is rounded, e.g. 1234.6 becomes 1235.
        SolveStats stats = AppHolder.getInstance().getBilling().getStats();
        EloLevel level = new EloLevel(stats.getRating() < 0 ? EloLevel.INITIAL_RATING : stats.getRating(), stats.getTotal());
        // Until the first rated result the label stays "unrated" (a level below 0).
        String levelLabel = AppHolder.getInstance().getLevelLabel(this.requireContext(), stats.getRating() < 0 ? -1 : MathKt.roundToInt(level.getRating()));
        // For example, 12 solved of 40 gives "12 / 40".
        String score = stats.getSolved() + " / " + stats.getTotal();
        this.levelText.setText(levelLabel);
        this.scoreText.setText(score);
        this.refreshList();
    }

    public final void toggleItem(StartProgressModeFragment.ProgressRow row) {
        // Only the selection in memory changes here; it reaches the saved tags when progress is
        // started. updateViews(true) lets the checkbox animate its change.
        row.getEntry().setSelected(!row.getEntry().isSelected());
        row.updateViews(true);
        this.updateSelectedCount();
    }

    public final void showResetDialog() {
        // Confirming runs onResetConfirmed; cancel only dismisses the dialog.
        new androidx.appcompat.app.AlertDialog.Builder(this.requireActivity())
                .setTitle(StringRes.reset_title)
                .setMessage(StringRes.reset_message)
                .setPositiveButton(StringRes.reset_confirm, (dialog, which) -> onResetConfirmed(this, dialog, which))
                .setNegativeButton(StringRes.cancel, null)
                .show();
    }

    public final void startProgress() {
        // Keys are collected in display order, because entries was sorted in refreshList.
        List<SelectableSet> selected = new ArrayList<>();
        for (SelectableSet entry : this.entries) {
            if (entry.isSelected()) {
                selected.add(entry);
            }
        }

        ArrayList<String> keys = new ArrayList<>();
        Iterator<SelectableSet> iterator = selected.iterator();
        while (iterator.hasNext()) {
            keys.add(iterator.next().getProblemSet().getKey());
        }

        // An empty selection is never saved or launched; the user only gets a short toast.
        if (keys.isEmpty()) {
            FragmentActivity activity = this.getActivity();
            if (activity != null) {
                Toast.makeText(activity, StringRes.nothing_selected, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Saving the keys as tags first means the next refreshList shows the same packs as
        // selected.
        AppHolder.getInstance().getBilling().replaceTags(keys);
        this.startActivity(AppHolder.getInstance().createRatedModeIntent(this.requireContext(), keys));
        EventLogger.logEventDefault(EventLogger.instance, "progress_mode_started", null, 2, null);
    }

    public final void refreshList() {
        this.entries.clear();
        List<Product> products = AppHolder.getInstance().getBilling().getVisibleProblems();
        // This tag list is appended to in place below before being saved back.
        List<String> selectedKeys = AppHolder.getInstance().getBilling().getTags();
        // Empty tags count as nothing chosen, so every visible pack is selected and that choice is
        // saved. For example, products A and B with no tags give tags [A, B], and both rows show
        // checked.
        if (selectedKeys.isEmpty()) {
            // Nothing chosen yet: select every pack
            Iterator<Product> iterator = products.iterator();
            while (iterator.hasNext()) {
                selectedKeys.add(iterator.next().getKey());
            }
            AppHolder.getInstance().getBilling().replaceTags(selectedKeys);
        }

        for (Product product : products) {
            // Selection is read from the tag list alone. A saved key with no visible product
            // matches nothing and creates no entry.
            SelectableSet entry = new SelectableSet(product, selectedKeys.contains(product.getKey()));
            entry.setSelected(selectedKeys.contains(product.getKey()));
            this.entries.add(entry);
        }

        // Sorts ascending by the product's order value. Kotlin's sortWith on a list is stable, so
        // equal orders keep billing's product order.
        CollectionsKt.sortWith(this.entries, (first, second) -> compareByLevel(first, second));
        LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        int count = this.entries.size();
        // The row pool only grows here; surplus rows are hidden, not removed.
        int rowCount = this.rows.size();

        // Inflate the rows that are still missing
        if (rowCount < count) {
            // Each pass inflates one row unattached, then appends it to both the pool and the
            // container, keeping the two in the same order. For example, 5 entries and 3 rows add
            // 2 rows.
            do {
                rowCount++;
                View view = inflater.inflate(LayoutRes.item_progress_pack, this.listContainer, false);
                this.rows.add(new ProgressRow(view));
                this.listContainer.addView(view);
            } while (rowCount < count);
        }

        // The loop covers every pooled row, not just the entries, so rows left over from a longer
        // list get hidden. For example, 3 entries with 5 rows hide rows 3 and 4.
        int last = this.rows.size() - 1;
        for (int index = 0; index <= last; index++) {
            ProgressRow row = this.rows.get(index);
            boolean visible = index < count;

            row.getRoot().setVisibility(visible ? View.VISIBLE : View.GONE);
            // The first visible row has no divider above it
            row.getDivider().setVisibility(visible && index > 0 ? View.VISIBLE : View.GONE);
            if (visible) {
                // Binding replaces the row's entry and click target, so a reused row toggles the
                // entry now shown in it.
                row.bind(this.entries.get(index));
            }
        }

        // The total is recomputed because the selection may have changed with the rebuilt entries.
        this.updateSelectedCount();
    }

    /**
     * Static bridges used by the lambdas for row clicks, the start button and the reset dialog.
     */
    public static final void onItemToggled(StartProgressModeFragment fragment, StartProgressModeFragment.ProgressRow row) {
        fragment.toggleItem(row);
    }

    public static final void onStartButtonClicked(StartProgressModeFragment fragment, View view) {
        fragment.startProgress();
    }

    public static final void onResetConfirmed(StartProgressModeFragment fragment, DialogInterface dialog, int which) {
        try {
            // Reset stores -1 as the last progress problem, then resets billing and the selector.
            // An exception stops the remaining steps, is reported and shows a short toast.
            AppHolder.getInstance().getProgressPrefs().setLastProgressProblem(-1);
            AppHolder.getInstance().getBilling().reset();
            AppHolder.getInstance().getSelector().reset();
            EventLogger.logEventDefault(EventLogger.instance, "progress_mode_reset", null, 2, null);
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.instance.reportException(e);
            Toast.makeText(fragment.getActivity(), "Sorry, an unknown error occurred", Toast.LENGTH_SHORT).show();
        }

        // The header and list are refreshed whether or not the reset succeeded.
        fragment.updateHeader();
    }

    /**
     * Orders by the product's order value, the same value each row formats as its level.
     */
    public static final int compareByLevel(StartProgressModeFragment.SelectableSet first, StartProgressModeFragment.SelectableSet second) {
        return Intrinsics.compare(first.getProblemSet().getOrder(), second.getProblemSet().getOrder());
    }

    /**
     * A product paired with a mutable selection flag. The flag lives only in memory until
     * startProgress or refreshList's default saves tags.
     */
    public static final class SelectableSet {

        public boolean selected;

        public final Product problemSet;

        public final boolean isSelected() {
            return this.selected;
        }

        public final Product getProblemSet() {
            return this.problemSet;
        }

        public final void setSelected(boolean selected) {
            this.selected = selected;
        }

        public SelectableSet(Product problemSet, boolean selected) {
            this.problemSet = problemSet;
            this.selected = selected;
        }
    }

    /**
     * Holds the views of one inflated pack row and the entry bound to it. entry stays null until
     * bind, so updateViews must not run before that.
     */
    public final class ProgressRow {

        public StartProgressModeFragment.SelectableSet entry;

        public final View root;

        public final View rowContainer;

        public final CheckBox checkBox;

        public final TextView nameText;

        public final TextView levelText;

        public final TextView progressText;

        public final View divider;

        public static final void onRowClicked(StartProgressModeFragment fragment, ProgressRow row, View view) {
            StartProgressModeFragment.onItemToggled(fragment, row);
        }

        /**
         * A new click listener is set on each bind, so taps act on the row's current entry.
         */
        public final void bind(StartProgressModeFragment.SelectableSet entry) {
            this.entry = entry;
            this.rowContainer.setOnClickListener(clicked -> onRowClicked(StartProgressModeFragment.this, this, clicked));
            // No animation here: a reused row may now show a different entry, so its checkbox
            // should jump straight to the state.
            this.updateViews(false);
        }

        public final View getDivider() {
            return this.divider;
        }

        public final StartProgressModeFragment.SelectableSet getEntry() {
            return this.entry;
        }

        public final View getRoot() {
            return this.root;
        }

        public final void updateViews(boolean animate) {
            this.checkBox.setChecked(this.entry.isSelected());
            if (!animate) {
                // Skips the check animation and shows the final drawable state at once.
                this.checkBox.jumpDrawablesToCurrentState();
            }

            this.nameText.setText(this.entry.getProblemSet().getTitle(StartProgressModeFragment.this.getContext()));
            // The level text is formatted from the pack's order value with the formatter's default
            // second argument.
            this.levelText.setText(AppConfig.formatEloLevel$default(AppHolder.getInstance(), this.entry.getProblemSet().getOrder(), null, 2, null));
            this.progressText.setText(this.root.getContext().getString(StringRes.pack_total, Integer.valueOf(AppHolder.getInstance().getPrice(this.entry.getProblemSet()))));
        }

        public ProgressRow(View root) {
            this.root = root;
            // Each child view is looked up once, at construction; the row layout must contain all
            // of these ids.
            this.rowContainer = root.findViewById(IdRes.row_container);
            this.checkBox = root.findViewById(IdRes.checkbox);
            this.nameText = root.findViewById(IdRes.txt_name);
            this.levelText = root.findViewById(IdRes.txt_level);
            this.progressText = root.findViewById(IdRes.txt_pack_total);
            this.divider = root.findViewById(IdRes.divider);
        }
    }

    /**
     * Creates new fragment instances. The marker constructor only delegates to the no-argument
     * one.
     */
    public static final class Factory {

        public final StartProgressModeFragment newInstance() {
            return new StartProgressModeFragment();
        }

        public Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }
}
