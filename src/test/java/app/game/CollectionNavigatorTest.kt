/*
 * Checks CollectionNavigator over the sample pack, limited to a count of unlocked problems. The
 * place stays within 0 to count - 1 through next, previous and getProblem. It is stored in the
 * progress preferences when release is called, and a later navigator starts from it, clamped to
 * its own count.
 */
package app.game

import app.ads.AppHolder
import app.navigation.CollectionNavigator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A pack's problems over the bundled database, limited to the ones the user may open. */
@RunWith(RobolectricTestRunner::class)
class CollectionNavigatorTest {

    /**
     * These are getters, so every use reads AppHolder's current instance.
     */
    private val config get() = AppHolder.getInstance()
    private val pack get() = config.getCatalog().getProductList().first { it.isSample() }

    private fun navigator(count: Int) = CollectionNavigator(pack, config.getProgressPrefs(), count, config.getItems())

    @Test
    fun staysWithinTheUnlockedProblemsAndKeepsItsPlace() {
        val nav = navigator(3)
        // From seek(-1), next gives number 0. previous at the start stays on 0.
        nav.seek(-1)
        assertEquals(0, nav.next()!!.getNumber())
        assertFalse(nav.hasPrevious())
        assertEquals(0, nav.previous()!!.getNumber())

        assertEquals(1, nav.next()!!.getNumber())
        assertEquals(2, nav.next()!!.getNumber())
        assertFalse(nav.hasNext())
        // next past the end neither fails nor moves.
        assertEquals("past the end stays on the last one", 2, nav.next()!!.getNumber())
        // getProblem clamps its index: 7 gives the last unlocked problem (2) and -4 gives the
        // first.
        assertEquals(2, nav.getProblem(7)!!.getNumber())
        assertEquals(0, nav.getProblem(-4)!!.getNumber())
        assertEquals(pack.getId(), nav.getProblem(1)!!.getPackId())

        // After release, a new navigator starts from the stored place, so the same seek(-1) now
        // leads to 1 rather than 0.
        nav.release()
        val again = navigator(3)
        again.seek(-1)
        assertTrue(again.hasNext())
        assertEquals(1, again.next()!!.getNumber())
        // With count 1 the only place is 0.
        assertEquals("a smaller count clamps the stored place", 0, navigator(1).position)
    }
}
