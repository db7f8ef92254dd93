/*
 * Checks when each quit type's close control becomes visible and tappable, and where it sits.
 * Virtual time moves only through pass(), and tapQuit() reaches the button only while it is shown
 * and clickable, as a user's tap would. shown() clears the events, so each list holds only what
 * follows the show. Sides are read from ConstraintLayout parent constraints, and showAgain() gives
 * a fresh show so tests can compare placement across shows.
 */
package com.telmetro.jnativeads

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloseControlTest : OverlayTestBase() {
    /**
     * The inter countdown text, such as "Close ad in 3 sec".
     */
    private val countdown: String get() = find<TextView>(R.id.time_count_text_view)!!.text.toString()

    private val boxShown: Boolean get() = find<View>(R.id.box_close)!!.isShown

    /** The edges of its ConstraintLayout that [id] is pinned to: "left", "right" or both. */
    private fun side(id: Int): String {
        val params = find<View>(id)!!.layoutParams as ConstraintLayout.LayoutParams
        val parent = ConstraintLayout.LayoutParams.PARENT_ID
        return listOfNotNull("left".takeIf { params.startToStart == parent }, "right".takeIf { params.endToEnd == parent })
                .joinToString(" and ")
    }

    /**
     * Hide then show starts a new show, when controls choose their side and size again; pass()
     * runs what show posted.
     */
    private fun showAgain(overlay: UnityNativeOverlay) {
        overlay.hide()
        overlay.show()
        pass()
    }

    @Test
    fun nativeUnlocksAfterTimeCloseAndThenCloses() {
        // With the default timeClose of 3, the button is still locked at 2.9 s and the tap is
        // ignored; by 3.1 s it is opaque and a tap closes, giving exactly one closed event.
        shown(overlay(quit = "native"))
        pass(2900)
        assertFalse(quitButton.isClickable)
        tapQuit()
        assertTrue(adShown)
        pass(200)
        assertEquals(1.0f, quitButton.alpha)
        tapQuit()
        assertFalse(adShown)
        assertEquals(listOf("closed"), events)
    }

    @Test
    fun interCountsDownHiddenThenShowsFaintlyFor2sThenCloses() {
        // With timeClose 3, the countdown runs 3, 2, 1 while the button is invisible, then the
        // button shows at alpha 0.2 still locked for two seconds, and unlocks at 5 s.
        shown(overlay(quit = "inter", timeClose = 3))
        val seen = mutableListOf(countdown)
        repeat(4) {
            pass(1000)
            seen.add("$countdown ${quitButton.alpha} ${quitButton.isClickable}")
        }
        assertEquals(listOf("Close ad in 3 sec", "Close ad in 2 sec 0.0 false", "Close ad in 1 sec 0.0 false",
                "Close ad 0.2 false", "Close ad 0.2 false"), seen)
        pass(1000)
        assertTrue(quitButton.isClickable)
        tapQuit()
        assertFalse(adShown)
    }

    @Test
    fun interPutsTheButtonOnAlternatingSides() {
        // Across two shows the button sits once on each side, in either order.
        val overlay = shown(overlay(quit = "inter"))
        val first = side(R.id.quit_button_img)
        showAgain(overlay)
        assertEquals(setOf("left", "right"), setOf(first, side(R.id.quit_button_img)))
    }

    @Test
    fun inter2AndInter3ShowTheBoxAfter3sAndUnlockAfter5s() {
        // Both types show the box at 3 s and accept a tap at 5 s; each overlay is destroyed so the
        // next loop finds only its own views, and the quit name labels any failed assertion.
        for (quit in listOf("inter2", "inter3")) {
            val overlay = shown(overlay(quit = quit))
            pass(2900)
            assertFalse(quit, boxShown)
            pass(200)
            assertTrue(quit, boxShown)
            assertFalse(quit, quitButton.isClickable)
            pass(2000)
            tapQuit()
            assertEquals(quit, listOf("closed"), events)
            overlay.destroy()
        }
    }

    @Test
    fun inter3PutsTheStoreButtonOppositeTheBoxOnAlternatingSides() {
        // The store button sits opposite the box, and the box moves to the other side on the next
        // show.
        val overlay = shown(overlay(quit = "inter3"))
        val boxSide = side(R.id.box_close)
        assertEquals(setOf("left", "right"), setOf(boxSide, side(R.id.open_store_button)))
        showAgain(overlay)
        assertEquals(setOf("left", "right"), setOf(boxSide, side(R.id.box_close)))
    }

    @Test
    fun pauseHoldsTheCountdownOrAnimationUntilResume() {
        // Paused at 1 s, the countdown stays at 2 sec through 5 s of paused time and reads 1 sec
        // one second after resume.
        val inter = shown(overlay(quit = "inter"))
        pass(1000)
        inter.onApplicationPause(true)
        pass(5000)
        assertEquals("Close ad in 2 sec", countdown)
        inter.onApplicationPause(false)
        pass(1000)
        assertEquals("Close ad in 1 sec", countdown)
        inter.destroy()

        // Paused at 1 s, inter3 keeps the box hidden; after resume, 2.1 s more pass the 3 s mark
        // and the box appears.
        val inter3 = shown(overlay(quit = "inter3"))
        pass(1000)
        inter3.onApplicationPause(true)
        pass(5000)
        assertFalse(boxShown)
        inter3.onApplicationPause(false)
        pass(2100)
        assertTrue(boxShown)
    }

    @Test
    fun quitButtonScalesApplyToEveryOverlayFromTheNextShow() {
        val overlay = shown(overlay(quit = "native"))
        // Sizes are in dp, so expected pixels are dp times density, truncated.
        val density = activity.resources.displayMetrics.density
        try {
            // New scales do not touch the button already shown; it stays at 30 dp until the next
            // show.
            overlay.setQuitButtonScale(2f)
            overlay.setQuitButtonCoverScale(1f)
            assertEquals((30 * density).toInt(), quitButton.layoutParams.width)
            showAgain(overlay)
            // Scale 2 doubles the native button to 60 dp, and cover scale 1 gives a 100 dp cover
            // image.
            assertEquals((60 * density).toInt(), quitButton.layoutParams.width)
            assertEquals((100 * density).toInt(), find<View>(R.id.quit_button_img2)!!.layoutParams.width)
            overlay.destroy()
            // A new inter overlay also gets the doubled size, 96 dp, so the scale carries over to
            // overlays created later.
            shown(overlay(quit = "inter"))
            assertEquals((96 * density).toInt(), quitButton.layoutParams.width)
        } finally {
            overlay.setQuitButtonScale(1f)
            overlay.setQuitButtonCoverScale(1.8f)
        }
    }
}
