/*
 * Shows the main line of a Game's move tree as a scrolling column of clickable text lines. Setting
 * the game or the displayAllMoves flag calls rebuildMoveList. That method follows the first child
 * from the root, makes a MoveItem for each move, and stops at the current move unless all moves
 * are shown. It then binds those items to a pool of ItemViews that is reused from one rebuild to
 * the next. A click on a line passes that move's node to the MoveListener, if one is set.
 */
package net.zalneza.chesslib.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.main.ResourceIds;
import app.chess.Game;
import app.chess.MoveNode;
import app.zenvarix.PieceLetters;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class MoveListView extends ScrollView {

    public Game displayedGame;
    public boolean displayAllMoves;

    public final String languageCode;
    /**
     * Pool of line views indexed like the move items; it grows when a game has more moves but is
     * never trimmed.
     */
    public final ArrayList<ItemView> itemViews;
    /**
     * The scroll view's one child; the item views go in it, one move a line.
     */
    public final LinearLayout itemList;

    public MoveListener listener;

    public MoveListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Read once at construction; later locale changes do not affect the piece letters until
        // the view is recreated.
        languageCode = getResources().getConfiguration().locale.getLanguage();
        itemViews = new ArrayList<ItemView>();
        itemList = new LinearLayout(context);
        itemList.setOrientation(LinearLayout.VERTICAL);
        addView(itemList);
    }

    public final String getLanguageCode() {
        return languageCode;
    }

    public final MoveListener getListener() {
        return listener;
    }

    public final void setListener(MoveListener listener) {
        this.listener = listener;
    }

    public final boolean getDisplayAllMoves() {
        return displayAllMoves;
    }

    public final void setDisplayAllMoves(boolean displayAllMoves){
        this.displayAllMoves = displayAllMoves;
        rebuildMoveList();
    }

    public final Game getDisplayedGame() {
        return displayedGame;
    }

    public final void setDisplayedGame(Game displayedGame) {
        this.displayedGame = displayedGame;
        rebuildMoveList();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public final void rebuildMoveList() {
        final Game board = displayedGame;
        // With no game set, the existing lines are left untouched.
        if (board == null)
            return;

        // The pooled views are detached first because a view cannot be added to a second parent,
        // and reused views still belong to itemList.
        itemList.removeAllViews();

        final ArrayList<MoveItem> moveItems = new ArrayList<MoveItem>();

        MoveNode move = board.getRootNode();
        // Moves up to and including the current one are drawn black, later ones gray; at the root
        // nothing comes before the current node, so every move starts gray.
        boolean bold = !Intrinsics.areEqual(board.getRootNode(), board.getCurrentNode());

        // Only the first child is followed, so side variations never appear.
        while (move.children.size() > 0) {
            move = move.children.get(0);
            boolean current = Intrinsics.areEqual(move, board.getCurrentNode());

            // Every even-indexed item gets a move number: index 0 gets "1.", index 2 gets "2.",
            // index 4 gets "3.", and the odd indices get only the move text.
            boolean printNumber = moveItems.size() % 2 == 0;
            String moveText = PieceLetters.INSTANCE.translate(move.move, languageCode);
            String label = Intrinsics.stringPlus(printNumber ? ((moveItems.size() / 2) + 1) + "." : "", moveText);
            moveItems.add(new MoveItem(move, bold, current, printNumber, label));

            // Without displayAllMoves the list ends at the current move; with it, the walk goes on
            // and later moves turn gray.
            if (current) {
                if (!displayAllMoves)
                    break;

                bold = false;
            }
        }

        // Adds only the missing views, so a list of 5 moves after a list of 3 creates two new
        // ones.
        if (itemViews.size() < moveItems.size()) {
            for (int i = itemViews.size(); i < moveItems.size(); i++) {
                ItemView view = new ItemView(getContext(), null, 0);
                itemViews.add(view);
            }
        }

        for (int i = 0; i < moveItems.size(); i++) {
            MoveItem moveItem = moveItems.get(i);

            ItemView view = itemViews.get(i);
            view.setText(moveItem.getLabel());
            // The highlighted flag marks the current move with a bold typeface, while the bold
            // flag chooses black over gray text.
            view.setTypeface(null, moveItem.isHighlighted() ? Typeface.BOLD : Typeface.NORMAL);
            view.setTextColor(moveItem.isBold() ? Color.BLACK : Color.GRAY);
            // The click handler reads the listener when the click happens, so a listener set after
            // the rebuild still receives clicks.
            view.setOnClickListener(v -> onItemClicked(moveItem, v));

            itemList.addView(view);
        }

        requestLayout();
    }

    /**
     * Clicks are dropped while no listener is set.
     */
    private void onItemClicked(MoveItem moveItem, View view) {
        MoveListener listener = getListener();
        if (listener != null) {
            listener.onMoveSelected(moveItem.getMove());
        }
    }

    public interface MoveListener {
        void onMoveSelected(MoveNode move);
    }

    /**
     * Snapshot of one line, built during a rebuild and read when binding and on click.
     */
    public static final class MoveItem {

        public final MoveNode move;
        public final boolean bold;
        public final boolean highlighted;
        public final boolean numbered;
        public final String label;

        public MoveItem(MoveNode move, boolean bold, boolean highlighted, boolean numbered, String label) {
            this.move = move;
            this.bold = bold;
            this.highlighted = highlighted;
            this.numbered = numbered;
            this.label = label;
        }

        public final MoveNode getMove() {
            return move;
        }

        public final boolean isBold() {
            return bold;
        }

        public final boolean isHighlighted() {
            return highlighted;
        }

        public final String getLabel() {
            return label;
        }
    }

    public static final class ItemView extends TextView {
        public ItemView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            setClickable(true);
            setFocusable(true);
            // Uses a dimension resource read as whole pixels as the value passed to setTextSize.
            setTextSize(getResources().getDimensionPixelSize(ResourceIds.icon3));
        }
    }

}
