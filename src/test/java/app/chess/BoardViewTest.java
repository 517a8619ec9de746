package app.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.chess.preference.ThemeEntry;
import app.chess.preference.ThemeList;
import app.chess.preference.ThemePickerDialog;
import app.icons.IconSet;
import chess.ui.themes.BoardTheme;

import java.util.ArrayList;
import java.util.List;

import net.zalneza.chesslib.views.BoardView;
import net.zalneza.chesslib.views.ThemeListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The board view, the board themes and the theme picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardViewTest {

    private static void tap(View view, float x, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void tapsOnTheDrawnBoardPlayAMove() {
        Context context = RuntimeEnvironment.getApplication();
        final Game game = new Game(new PieceMoveGenerator(), true);
        BoardView view = new BoardView(context);
        view.setTheme(BoardTheme.fromName(context, "green", "brown"));
        view.setDisplayedGame(game);
        view.setShowCoords(true);
        view.setShowLegalMoves(true);
        view.setHighlightLastMove(true);
        final List<String> tried = new ArrayList<>();
        view.setBoardListener(new BoardView.BoardListener() {
            public boolean tryMove(int fromFile, int fromRow, int toFile, int toRow) {
                tried.add(fromFile + "," + fromRow + "-" + toFile + "," + toRow);
                return game.playMove(fromFile, fromRow, toFile, toRow, true, 0) == 0;
            }
            public void onMoveAnimationEnd() { }
        });
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 800);

        tap(view, 50, 50);        // a black rook: not the side to move, nothing selected
        tap(view, 450, 650);      // e2
        tap(view, 450, 450);      // e4
        assertEquals("[4,6-4,4]", tried.toString());
        assertEquals(25, game.getCells().getSquares()[4][4]);

        Bitmap bitmap = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        IconSet theme = view.getTheme();
        assertEquals(theme.lightSquareColor, bitmap.getPixel(3, 3));       // a8's corner: the Primary colour
        assertEquals(theme.darkSquareColor, bitmap.getPixel(103, 3));   // b8's corner: the Accent colour
        assertEquals(0xFF81C784, bitmap.getPixel(450, 460));        // the white pawn on e4 (piece_white_pawn)
        assertEquals(0xFF1B5E20, bitmap.getPixel(450, 160));        // the black pawn on e7 (piece_black_pawn)
    }

    @Test
    public void inAScrollingColumnTheBoardTakesTheWidthItIsOffered() {
        BoardView view = new BoardView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(800, view.getMeasuredWidth());
        assertEquals(800, view.getMeasuredHeight());
    }

    @Test
    public void eachThemeDrawsTheColoursOfItsThumbnail() {
        Context context = RuntimeEnvironment.getApplication();
        for (ThemeEntry entry : ThemeList.getThemes()) {
            IconSet set = BoardTheme.fromName(context, entry.name, "brown");
            assertEquals(entry.name, context.getResources().getColor(entry.primaryColor), set.lightSquareColor);
            assertEquals(entry.name, context.getResources().getColor(entry.accentColor), set.darkSquareColor);
        }
        assertEquals(BoardTheme.fromName(context, "brown", "brown").lightSquareColor,
                BoardTheme.fromName(context, "no such theme", "brown").lightSquareColor);
    }

    public static class Settings extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle state, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            ThemeListPreference themes = new ThemeListPreference(getContext());
            themes.setKey("board_theme");
            themes.setValue("brown");
            screen.addPreference(themes);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void aRowOfTheThemePickerStoresItsTheme() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Settings settings = new Settings();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        ThemeListPreference preference = settings.findPreference("board_theme");
        assertEquals("Brown", preference.getSummary().toString());

        ThemePickerDialog dialog = ThemePickerDialog.Companion.newInstance("board_theme");
        dialog.setTargetFragment(settings, 0);
        dialog.show(activity.getSupportFragmentManager(), "theme");
        activity.getSupportFragmentManager().executePendingTransactions();
        ListView list = ((androidx.appcompat.app.AlertDialog) dialog.requireDialog()).getListView();
        list.measure(0, 0);
        list.layout(0, 0, 400, 2000);
        View bookRow = list.getAdapter().getView(2, null, list);
        bookRow.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("book", preference.getValue());
        assertEquals("Book", preference.getSummary().toString());
        assertTrue(!dialog.isAdded() || !dialog.requireDialog().isShowing());
    }
}
