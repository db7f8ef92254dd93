/*
 * Checks UnityNativeOverlay through the events recorded by the base callback and the views it
 * adds: creation for each template and quit type, loading, showing, hiding, sequences, click
 * reloads, refresh and destroy. Time moves only through pass(), so tests can look just before and
 * just after a deadline such as the 250 ms click reload or a 5 s refresh. Units joined by
 * underscores form a sequence under inter2. Each rendered headline ends with its unit, which lets
 * tests tell ads apart.
 */
package com.telmetro.jnativeads

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnityNativeOverlayTest : OverlayTestBase() {
    /**
     * Three units joined by underscores, which make a three-slot sequence under inter2.
     */
    private val sequence = "ca-app-pub-1/1_ca-app-pub-1/2_ca-app-pub-1/3"

    /**
     * The slot counter, such as "1 of 3".
     */
    private val label: String get() = find<TextView>(R.id.ad_slot_counter)!!.text.toString()

    @Test
    fun createPutsEachTemplateHiddenWithItsQuitTypesControl() {
        val templates = listOf("portrait", "landscape", "fullscreen2", "landscape_2", "landscape_3", "landscape_4",
                "fullscreen", "banner")
        // Every template places its view at the given rectangle, the banner through the adView's
        // parent, and starts hidden.
        for (template in templates) {
            val overlay = overlay(template = template, rect = listOf(10f, 20f, 200f, 150f))
            val adView = find<View>(R.id.ad_headline)!!.parent.parent as NativeAdView
            val params = (if (template == "banner") adView.parent as View else adView).layoutParams as FrameLayout.LayoutParams
            assertEquals(template, listOf(10, 20, 200, 150), listOf(params.leftMargin, params.topMargin, params.width, params.height))
            assertFalse(template, adShown)
            overlay.destroy()
        }
        // An unknown template name is rejected at construction.
        assertThrows(IllegalArgumentException::class.java) { overlay(template = "square") }

        // Each quit type adds its own control view; close adds no quit button at all.
        val controls = mapOf("native" to R.id.quit_button_img2, "inter" to R.id.time_count_text_view,
                "inter2" to R.id.ad_slot_counter, "inter3" to R.id.open_store_button)
        for ((quit, control) in controls) {
            val overlay = overlay(quit = quit)
            assertNotNull(quit, find(control))
            overlay.destroy()
        }
        overlay(quit = "close")
        assertNull(find(R.id.quit_button))
    }

    @Test
    fun loadReportsSuccessOrTheSdksFailureOnce() {
        // A good unit reports loadSucceed once; a bad one reports loadFailed with the error's
        // message.
        overlay().load()
        pass()
        assertEquals(listOf("loadSucceed"), events)

        events.clear()
        overlay(unit = "not-a-unit").load()
        pass()
        assertEquals(listOf("loadFailed: Invalid ad unit ID: not-a-unit"), events)
    }

    @Test
    fun loadSkipsWhileLoadingShowingOrHoldingAnUnshownAd() {
        // The second load, made while loading, and the third, made while holding an unshown ad,
        // are both skipped, leaving a single loadSucceed.
        val overlay = overlay()
        overlay.load()
        overlay.load()
        pass()
        overlay.load()
        pass()
        assertEquals(listOf("loadSucceed"), events)

        overlay.show()
        pass()
        val shownHeadline = headline
        // A load while showing leaves the shown ad in place and adds no events.
        overlay.load()
        pass()
        assertEquals(shownHeadline, headline)
        assertEquals(listOf("loadSucceed", "impression", "paid 0"), events)
    }

    @Test
    fun loadOfASequenceReportsFailureOnlyWhenEverySlotFailed() {
        // Three bad units give exactly one failure; one good unit among them is enough for
        // success.
        overlay(quit = "inter2", unit = "a_b_c").load()
        pass()
        assertEquals(1, events.size)
        assertTrue(events[0].startsWith("loadFailed"))

        events.clear()
        overlay(quit = "inter2", unit = "a_b_ca-app-pub-1/3").load()
        pass()
        assertEquals(listOf("loadSucceed"), events)
    }

    @Test
    fun showRendersTheLoadedAdAndReportsItsImpressionAndPaidEvent() {
        val overlay = overlay(quit = "inter")
        overlay.load()
        pass()
        overlay.show()
        pass()
        assertTrue(adShown)
        // The headline ends with the unit the ad came from.
        assertTrue(headline.endsWith("of ca-app-pub-1/1"))
        for (text in listOf(R.id.ad_body, R.id.ad_advertiser, R.id.ad_call_to_action)) {
            assertNotEquals("", find<TextView>(text)!!.text.toString())
        }
        assertNotNull(find<ImageView>(R.id.ad_app_icon)!!.drawable)
        assertEquals(View.VISIBLE, find<View>(R.id.media_view)!!.visibility)
        assertEquals("Close ad in 3 sec", find<TextView>(R.id.time_count_text_view)!!.text)
        assertEquals(listOf("loadSucceed", "impression", "paid 0"), events)
    }

    @Test
    fun showBeforeTheAdArrivesShowsItOnArrival() {
        val overlay = overlay()
        // show before load marks the ad to appear on arrival; nothing is visible until pass() runs
        // the load's answer.
        overlay.show()
        overlay.load()
        assertFalse(adShown)
        pass()
        assertTrue(adShown)
        assertEquals(listOf("loadSucceed", "impression", "paid 0"), events)

        // After a hide, show() re-shows the earlier ad until the new one arrives, then shows that.
        val firstHeadline = headline
        // The second show comes before the new ad arrives; after pass() the new ad is on screen
        // and a click reaches it.
        overlay.hide()
        overlay.load()
        overlay.show()
        pass()
        assertNotEquals(firstHeadline, headline)
        events.clear()
        clickAd()
        assertEquals(listOf("clicked"), events)
    }

    @Test
    fun hideReportsClosedOncePerShownToHiddenChange() {
        val overlay = shown(overlay())
        // Only the change from shown to hidden reports closed, so the second hide adds nothing.
        overlay.hide()
        overlay.hide()
        assertFalse(adShown)
        assertEquals(listOf("closed"), events)
    }

    @Test
    fun sequenceLabelsEachAdAndAdvancesToTheNextThenCloses() {
        // Each tap after 5 s moves to the next slot, and a tap on the last slot closes; shown()
        // cleared the first slot's events, so only slots 2 and 3 report impression and paid, then
        // one closed.
        shown(overlay(quit = "inter2", unit = sequence))
        val headlines = mutableListOf(headline)
        assertEquals("1 of 3", label)
        for (next in listOf("2 of 3", "3 of 3")) {
            pass(5000)
            tapQuit()
            assertEquals(next, label)
            headlines.add(headline)
        }
        assertEquals(listOf("1", "2", "3"), headlines.map { it.substringAfterLast("/") })
        pass(5000)
        tapQuit()
        assertFalse(adShown)
        assertEquals(listOf("impression", "paid 0", "impression", "paid 0", "closed"), events)
    }

    @Test
    fun sequenceLeavesFailedSlotsOutOfTheCount() {
        // The bad slot is dropped from the count, so there are two slots and the second ad comes
        // from unit 3.
        shown(overlay(quit = "inter2", unit = "ca-app-pub-1/1_bad_ca-app-pub-1/3"))
        assertEquals("1 of 2", label)
        pass(5000)
        tapQuit()
        assertEquals("2 of 2", label)
        assertTrue(headline.endsWith("ca-app-pub-1/3"))
    }

    @Test
    fun sequenceAppendsALatePrimaryAdAndTheNextLoadTrimsIt() {
        // show before load on a sequence, so the first answer to arrive is shown first.
        val overlay = overlay(quit = "inter2", unit = sequence)
        overlay.show()
        overlay.load()
        pass()
        // Slot 2 answered first and was shown; the primary ad came last and joined at the end.
        assertTrue(headline.endsWith("ca-app-pub-1/2"))
        assertEquals("1 of 3", label)
        repeat(2) {
            pass(5000)
            tapQuit()
        }
        assertTrue(headline.endsWith("ca-app-pub-1/1"))
        assertEquals("3 of 3", label)
        pass(5000)
        tapQuit()

        // A new load starts the sequence again with the primary unit in first place and the count
        // reset to 1 of 3.
        overlay.load()
        pass()
        overlay.show()
        pass()
        assertTrue(headline.endsWith("ca-app-pub-1/1"))
        assertEquals("1 of 3", label)
    }

    @Test
    fun aNewSequenceStartsItsBarAtTheFirstSegment() {
        // After a whole sequence, a new one starts its bar over: 2.5 s in, the first segment is
        // about half full (within 0.05) and the other two are empty.
        val overlay = shown(overlay(quit = "inter2", unit = sequence))
        repeat(3) {
            pass(5000)
            tapQuit()
        }
        overlay.load()
        pass()
        overlay.show()
        pass(2500)
        val fills = listOf(R.id.loading_fill_1, R.id.loading_fill_2, R.id.loading_fill_3).map { find<View>(it)!!.scaleX }
        assertEquals(0.5f, fills[0], 0.05f)
        assertEquals(listOf(0f, 0f), fills.drop(1))
        assertEquals("1 of 3", label)
    }

    @Test
    fun clickReloadsASingleAd250msLaterOrAfterResume() {
        // A click reports clicked, and the single ad is replaced between 200 and 300 ms later.
        val overlay = shown(overlay())
        val first = headline
        clickAd()
        assertEquals(listOf("clicked"), events)
        pass(200)
        assertEquals(first, headline)
        pass(100)
        val second = headline
        assertNotEquals(first, second)

        pass(1000)
        // A click followed by a pause holds the reload until resume, then the new ad arrives
        // within 300 ms.
        clickAd()
        overlay.onApplicationPause(true)
        pass(1000)
        assertEquals(second, headline)
        overlay.onApplicationPause(false)
        pass(300)
        assertNotEquals(second, headline)
    }

    @Test
    fun clickInASequenceAdvancesAfter250msOrOnResume() {
        // In a sequence, a click moves to the next slot within 300 ms; if a pause follows, the
        // move waits for resume and happens one frame after it.
        val overlay = shown(overlay(quit = "inter2", unit = sequence))
        clickAd()
        pass(300)
        assertEquals("2 of 3", label)

        clickAd()
        overlay.onApplicationPause(true)
        pass(1000)
        assertEquals("2 of 3", label)
        overlay.onApplicationPause(false)
        pass()
        assertEquals("3 of 3", label)
    }

    @Test
    fun reloadNowRendersANewAdAtOnceButNotTwiceWithinASecond() {
        // reloadNow renders a new ad at once; a second call about 0.9 s later is ignored, and a
        // third about 1.1 s after the first works.
        val overlay = shown(overlay())
        val first = headline
        overlay.reloadNow()
        pass()
        val second = headline
        assertNotEquals(first, second)
        pass(900)
        overlay.reloadNow()
        pass()
        assertEquals(second, headline)
        pass(200)
        overlay.reloadNow()
        pass()
        assertNotEquals(second, headline)
    }

    @Test
    fun shownSingleAdRefreshesEveryRefreshSecondsUntilHidden() {
        val overlay = shown(overlay(refresh = 5))
        val headlines = mutableListOf(headline)
        // Reloads at 5 s and 10 s; then setRefreshTime(45) at 10.1 s reloads at 40.1 s.
        for ((before, after) in listOf(4900L to 200L, 4800L to 200L, 29900L to 200L)) {
            // Each round checks the ad is unchanged just before its deadline and changed just
            // after it.
            pass(before)
            assertEquals(headlines.last(), headline)
            pass(after)
            assertNotEquals(headlines.last(), headline)
            headlines.add(headline)
            // Runs once, right after the 10 s reload adds the third headline.
            if (headlines.size == 3) overlay.setRefreshTime(45)
        }

        // A hidden overlay stops refreshing, so the headline is unchanged 60 s later.
        overlay.hide()
        val hidden = headline
        pass(60000)
        assertEquals(hidden, headline)
    }

    @Test
    fun sequenceNeverRefreshes() {
        // Neither setRefreshTime nor reloadNow changes a sequence's ad within 12 s.
        val overlay = shown(overlay(quit = "inter2", unit = sequence, refresh = 5))
        val first = headline
        overlay.setRefreshTime(5)
        overlay.reloadNow()
        pass(12000)
        assertEquals(first, headline)
    }

    @Test
    fun destroyRemovesTheViewsAndLaterCallsAndAnswersDoNothing() {
        // destroy right after load removes the views before the answer arrives; that answer and
        // every later call add no events.
        val overlay = overlay()
        overlay.load()
        overlay.destroy()
        pass()
        assertNull(find(R.id.ad_headline))
        overlay.load()
        overlay.show()
        overlay.reloadNow()
        overlay.hide()
        pass(1000)
        assertEquals(emptyList<String>(), events)
    }
}
