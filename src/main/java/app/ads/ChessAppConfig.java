/*
 * Supplies the shared problem-app code with this app's parts. The constructor hands AppConfig a
 * preferences-backed progress store, the bookmark and rating databases, the problem table and the
 * product catalog. The overrides then turn list taps into intents: the game screen is named by its
 * class string and gets the chosen level, pack ids or problem keys as extras, and the store screen
 * is opened the same way. Daily-problem previews are boards that take no input, and bindItemView
 * fills them from a ProblemGame. The application context kept here serves the label methods and
 * the daily-id lookup.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.daily.settings.AppSettings;
import app.daily.settings.DailyProblemCache;
import app.game.ProblemGame;
import app.problems.storage.BookmarkDatabase;
import app.problems.storage.ProblemTable;
import app.problems.storage.RatingDatabase;
import app.util.AppStoreHelper;
import chess.ui.themes.BoardTheme;

import java.util.List;

import net.zalneza.android.chess_problems.R;
import net.zalneza.chesslib.views.BoardView;
import net.zalneza.commonlib.helpers.AppListBuilder;

/**
 * The chess problems app's configuration: its stores, its packs, and the screens its lists open.
 */
public final class ChessAppConfig extends AppConfig {

    /**
     * A pack that is for sale and not owned shows this many problems before it is bought.
     */
    public static final int SAMPLE_PROBLEMS = 3;

    /**
     * The screens the lists open, by name: they are built on this configuration.
     */
    public static final String GAME_ACTIVITY = "net.zalneza.android.chess_problems.ui.GameActivity";
    public static final String STORE_ACTIVITY = "net.zalneza.problemappslib.ui.StoreActivity";

    /**
     * The application context, not the one passed in, so this object never holds on to whatever
     * screen built it.
     */
    public final Context context;

    public ChessAppConfig(Context context, ProblemTable<? extends Problem> items, ProductCatalog catalog) {
        // The store offers the bundle of every pack ("all_packs") and shows no rank line; no SKU
        // prefix, the daily cell layout, the app icon for the rate prompt and the about screen,
        // no native ad unit.
        super(context, new PrefsStorageBackend(context.getSharedPreferences("progress", 0)), 1.0, SAMPLE_PROBLEMS, true, false,
                "", R.layout.item_daily_problem, R.drawable.app_icon, R.drawable.app_icon, "", "all_packs",
                items, new BookmarkDatabase(context, "bookmarks.db"), new RatingDatabase(context, "ratings.db"), catalog);
        this.context = context.getApplicationContext();
    }

    /**
     * One daily problem: the level (1-based) and its index in today's list.
     */
    @Override
    public Intent createLaunchIntent(Context context, int level, int index) {
        return new Intent().setClassName(context, GAME_ACTIVITY).putExtra("GA_B", level).putExtra("GA_E", index);
    }

    /**
     * Rated mode over the chosen packs.
     */
    @Override
    public Intent createRatedModeIntent(Context context, List<String> keys) {
        // Keeps the order of the keys: e.g. two keys whose products have ids 4 and 9 give [4, 9]
        // under GA_C.
        int[] packIds = new int[keys.size()];
        for (int i = 0; i < packIds.length; i++) {
            packIds[i] = getCatalog().findByKey(keys.get(i)).getId();
        }
        return new Intent().setClassName(context, GAME_ACTIVITY).putExtra("GA_C", packIds);
    }

    @Override
    public Intent createProductIntent(Context context, Product product) {
        // Only the product's id is passed, under GA_A.
        return new Intent().setClassName(context, GAME_ACTIVITY).putExtra("GA_A", product.getId());
    }

    @Override
    public Intent createPurchaseIntent(Context context, Product product) {
        // Every product opens the same store screen; the product itself is not passed along.
        return new Intent().setClassName(context, STORE_ACTIVITY);
    }

    /**
     * One problem given by its pack key and index, as a list of one "packId-index" key.
     */
    @Override
    public Intent createProblemIntent(Context context, String key, int index) {
        // E.g. a pack whose product id is 12, with index 3, gives the single key "12-3".
        String[] keys = new String[]{getCatalog().findByKey(key).getId() + "-" + index};
        return new Intent().setClassName(context, GAME_ACTIVITY).putExtra("GA_D", keys).putExtra("GA_D1", 0);
    }

    @Override
    public Intent createStoreIntent(Context context) {
        return AppStoreHelper.INSTANCE.createStoreIntent(context.getPackageName(), null);
    }

    /**
     * The preview of a daily problem: a board in the chosen theme that takes no input.
     */
    @Override
    public View createPreviewView(Context context) {
        BoardView board = new BoardView(context);
        board.setAllowInteractions(false);
        // The theme is read from the settings each time a preview is built, so a theme change
        // shows on every preview made after it.
        board.setTheme(BoardTheme.fromName(context, new AppSettings(context).getBoardTheme(), "brown"));
        return board;
    }

    /**
     * The view must be a BoardView such as createPreviewView makes, and a non-null problem must be
     * a ProblemGame, or the casts throw ClassCastException; a null problem passes null to the
     * board.
     */
    @Override
    public void bindItemView(View view, Problem problem) {
        ((BoardView) view).setDisplayedGame(problem == null ? null : ((ProblemGame) problem).getBoard());
        view.invalidate();
    }

    /**
     * Nothing is cached here that a new start must reload.
     */
    @Override
    public void refresh() {
    }

    /**
     * Progress is kept across starts; it is reset only on the user's request.
     */
    @Override
    public void resetProgress() {
    }

    @Override
    public void buildPrimaryList(AppListBuilder builder) {
        builder.addAppByPackage("net.zalneza.chess_openings")
                .addAppByPackage("net.zalneza.codewords")
                .addAppByPackage("net.zalneza.wordfit")
                .addAppByPackage("net.zalneza.word_search")
                .addAppByPackage("net.zalneza.cube_connect")
                .addAppByPackage("zalneza.games.ego");
    }

    @Override
    public void buildSecondaryList(AppListBuilder builder) {
        // Both lists show the same apps in the same order.
        buildPrimaryList(builder);
    }

    @Override
    public String formatEloLevel(int elo, Integer reference) {
        // E.g. elo 1400 with no reference uses the single-level format; with a reference of 1600
        // the range format gets 1400 and 1600.
        return reference == null ? context.getString(R.string.elo_level_format, elo)
                : context.getString(R.string.elo_range_format, elo, reference);
    }

    /**
     * A rating below 0 means no rated problem has been played yet.
     */
    @Override
    public String getLevelLabel(Context context, int level) {
        // E.g. -1 gives the unrated label, and 1500 gives the same text formatEloLevel gives for
        // 1500 without a reference.
        return level < 0 ? context.getString(R.string.level_unrated) : context.getString(R.string.elo_level_format, level);
    }

    @Override
    public String getRankLabel(int rank, int total) {
        // E.g. rank 3 of 10 gives "3 / 10".
        return rank + " / " + total;
    }

    /**
     * Today's problems of a daily level (1-based).
     */
    @Override
    public int[] getDailyProblemIds(int level) {
        // Builds a new cache over the application context on every call; nothing is kept between
        // calls.
        return new DailyProblemCache(context).loadProblemIds(level);
    }
}
