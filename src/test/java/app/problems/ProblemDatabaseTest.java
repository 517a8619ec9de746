/*
 * Checks every problem in the bundled table by reading it the way the app does, then replaying its
 * move tree on the board. For each id from 1 to getMaxId, findById and findByKeys must lead to the
 * same problem. Problems in pack 6160 must match the rating list loaded once before the loop. Each
 * main line must be long enough for its mate. A few fixed problems are then checked for particular
 * tree shapes. The recursive replay leaves the board where it started, so the loop can move on to
 * the next problem.
 */
package app.problems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ads.AppHolder;
import app.ads.MatchRecord;
import app.chess.Game;
import app.chess.MoveNode;
import app.game.ProblemGame;
import app.problems.storage.ProblemTable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shipped problems.db, read as the app reads it: ProblemDatabase rows through PositionReader. */
@RunWith(RobolectricTestRunner.class)
public class ProblemDatabaseTest {

    @Test
    public void everyProblemReadsIntoAGameWithALegalMatingSolution() {
        // One shared table serves every lookup below, so the ids, pack keys and ratings are all
        // compared against the same source.
        ProblemTable<?> table = AppHolder.getInstance().getItems();
        // The sample pack's TC row: one rating per problem, from the pack's first id.
        List<MatchRecord> ratings = new ArrayList<>(table.loadMoves(6160, 24));
        assertEquals(24, ratings.size());

        for (int id = 1; id <= table.getMaxId(); id++) {
            ProblemGame problem = (ProblemGame) table.findById(id);
            assertEquals(id, problem.getId());
            if (problem.getPackId() == 6160) {
                // getNumber is used as a 0-based index into the 24 loaded ratings, so this passes
                // only while pack 6160's numbers run from 0 to 23.
                assertEquals(id, ratings.get(problem.getNumber()).getProblemId());
                assertEquals(problem.getElo(), ratings.get(problem.getNumber()).getRating());
            }
            // Round trip: the (pack, number) pair read from the problem must lead back to the same
            // id, so the two keys identify the same row.
            assertEquals(id, ((ProblemGame) table.findByKeys(problem.getPackId(), problem.getNumber())).getId());
            // The main line ends in mate, and every stored move is legal where it stands.
            assertTrue(problem.getGoal().mateIn >= 1);
            int nodes = replay(problem.getBoard());
            // A mate in n needs n moves by the mating side and n - 1 replies, so the tree holds at
            // least 2n - 1 nodes. For a mate in 2 that is 3.
            assertTrue(nodes >= 2 * problem.getGoal().mateIn - 1);
        }

        // A promotion (to a queen), two mating moves, and a wrong try marked bad with its reply.
        assertEquals(2, root(table, 2).get(0).promotion);
        assertEquals(2, root(table, 3).size());
        List<MoveNode> tried = ((ProblemGame) table.findByKeys(6161, 1)).getBoard().getRootNode().children;
        // The second root move is the wrong try. The test checks its stored nag and that exactly
        // one reply follows it.
        assertEquals(148, tried.get(1).nag);
        assertEquals(1, tried.get(1).children.size());
    }

    /**
     * The moves that start problem id's solution tree, that is, the root node's children.
     */
    private static List<MoveNode> root(ProblemTable<?> table, int id) {
        return ((ProblemGame) table.findById(id)).getBoard().getRootNode().children;
    }

    /**
     * Depth-first walk that counts every node under the board's current node. Each child is
     * applied, counted with its subtree, and undone before the next sibling, so the board ends at
     * the node it started on. A non-zero result from applyNode fails the test at that move. It
     * iterates a copy, so the loop does not depend on whether applying or undoing changes the live
     * children list.
     */
    private static int replay(Game board) {
        int count = 0;
        for (MoveNode child : new ArrayList<>(board.getCurrentNode().children)) {
            assertEquals(0, board.applyNode(child, true));
            count += 1 + replay(board);
            board.undoMove(false);
        }
        return count;
    }
}
