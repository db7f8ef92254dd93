/*
 * Checks where a template's view lands in its root frame, whether it is turned for forcePortrait,
 * and the banner colours. placed() climbs from the headline to the root frame's child and reads
 * its margins and size. rotation() sums the rotation of every ancestor, so a turn applied at any
 * level counts.
 */
package com.telmetro.jnativeads

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LayoutTest : OverlayTestBase() {
    /** The view that the template put in its root frame, as [left, top, width, height]. */
    private fun placed(): List<Int> {
        // The walk stops when the grandparent is the activity's content, which leaves the child of
        // the overlay's root frame.
        var view = find<View>(R.id.ad_headline)!!
        while (((view.parent as View).parent as View).id != android.R.id.content) view = view.parent as View
        val params = view.layoutParams as FrameLayout.LayoutParams
        return listOf(params.leftMargin, params.topMargin, params.width, params.height)
    }

    private fun rotation(): Float {
        var view = find<View>(R.id.ad_headline)!!
        var rotation = 0f
        // Climbs to the top of the hierarchy rather than stopping at the root frame.
        while (view.parent is View) {
            view = view.parent as View
            rotation += view.rotation
        }
        return rotation
    }

    @Test
    fun theRectangleIsClampedToTheParentAndAPortraitParentIsNotRotated() {
        val screen = activity.resources.displayMetrics
        // Width 5000 exceeds the screen, so it is cut to the screen width and x 100 moves to 0 to
        // fit; y 50 and height 200 are kept.
        overlay(template = "portrait", rect = listOf(100f, 50f, 5000f, 200f))
        assertEquals(listOf(0, 50, screen.widthPixels, 200), placed())
        assertEquals(0f, rotation())
    }

    @Test
    @Config(qualifiers = "land")
    fun portraitWithForcePortraitIsRotatedInALandscapeParent() {
        // In landscape with forcePortrait, the view turns -90 degrees but keeps the rectangle as
        // given; without forcePortrait it is not turned.
        overlay(template = "portrait", rect = listOf(10f, 20f, 400f, 200f)).also {
            assertEquals(-90f, rotation())
            assertEquals(listOf(10, 20, 400, 200), placed())
        }.destroy()
        overlay(template = "portrait", forcePortrait = false)
        assertEquals(0f, rotation())
    }

    @Test
    fun bannerThemeSetsBackgroundAndTextByLuminanceAndFallsBackToDark() {
        val overlay = shown(overlay(template = "banner"))
        // Applies a theme and reads back the background of the native ad view and the headline's
        // text colour.
        fun colours(theme: String): List<Int> {
            overlay.setBannerTheme(theme)
            val background = (find<View>(R.id.native_ad_view)!!.background as ColorDrawable).color
            return listOf(background, find<TextView>(R.id.ad_headline)!!.currentTextColor)
        }
        val white = 0xFFFFFFFF.toInt()
        val black = 0xFF000000.toInt()
        // Theme names match in any case; a hex colour becomes the background, with black text on
        // bright yellow and white text on red, chosen by luminance.
        assertEquals(listOf(white, black), colours("light"))
        assertEquals(listOf(black, white), colours("DARK"))
        assertEquals(listOf(0xFFFFEE00.toInt(), black), colours("#FFEE00"))
        assertEquals(listOf(0xFFFF0000.toInt(), white), colours("#FF0000"))
        // A five-digit hex or an unknown name falls back to dark; each check starts from light so
        // the fallback is visible as a change.
        for (fallback in listOf("#12345", "sepia")) {
            colours("light")
            assertEquals(listOf(black, white), colours(fallback))
        }
    }
}
