/*
 * Drives one overlay off-device as a runnable Robolectric test. It sets a fresh activity as
 * UnityPlayer.currentActivity before building the overlay, because the root frames are added to
 * that activity. It then runs each named step in order, letting one choreographer frame pass after
 * each so that posted work runs. Time moves only through pass(), which idles the paused main
 * looper a frame at a time, so countdowns and animations unfold as on a device. After each step,
 * screen() reads the ad views back out of the activity to build the printed line.
 */
package com.telmetro.jnativeads.example

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.telmetro.jnativeads.R
import com.telmetro.jnativeads.UnityNativeOverlay
import com.telmetro.jnativeads.UnityNativeOverlayCallback
import com.unity3d.player.UnityPlayer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * The host: does what Unity does for the plug-in, and no more. It builds the game's activity,
 * creates the overlay from -D properties, runs the comma-separated -Dsteps and prints a line of
 * what the screen shows after each step. See the README for the command and the steps.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * Returns the system property, or the default only when it is unset; a property set to an
     * empty string comes back empty.
     */
    private fun property(name: String, default: String): String = System.getProperty(name) ?: default

    /**
     * Only prints, so callback lines appear in the output in the order they fire, between the step
     * lines.
     */
    private val printingCallback = object : UnityNativeOverlayCallback {
        override fun onLoadSucceed() = println("callback: onLoadSucceed")
        override fun onLoadFailed(error: LoadAdError) = println("callback: onLoadFailed: ${error.message}")
        override fun onImpression() = println("callback: onImpression")
        override fun onClicked() = println("callback: onClicked")
        override fun onClosed() = println("callback: onClosed")
        override fun onAdPaid(adValue: AdValue) = println("callback: onAdPaid: ${adValue.valueMicros} micros")
    }

    @Test
    fun run() {
        // Empty by default, which keeps Robolectric's default configuration; a value such as land
        // must be set before the activity is built so the overlay sees a landscape parent.
        RuntimeEnvironment.setQualifiers(property("qualifiers", ""))
        // Animation frames run as time passes, as on a device, rather than all at once.
        ShadowChoreographer.setPaused(true)
        // setup() takes the activity through create, start and resume, so its content view exists
        // before the overlay adds frames to it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Must precede the constructor: LayoutManager reads this field to find the activity for
        // its root frames.
        UnityPlayer.currentActivity = activity
        // One value serves as the padding on all four sides.
        val padding = property("padding", "0").toFloat()
        // An unknown template makes the constructor throw IllegalArgumentException; the run prints
        // the message and stops before any step.
        val overlay = try {
            UnityNativeOverlay(
                    printingCallback,
                    property("unit", "ca-app-pub-1/1"),
                    property("refresh", "30").toLong(),
                    property("x", "0").toFloat(),
                    property("y", "0").toFloat(),
                    property("width", "300").toFloat(),
                    property("height", "400").toFloat(),
                    property("template", "fullscreen"),
                    property("quit", "inter"),
                    padding, padding, padding, padding,
                    property("forcePortrait", "true").toBoolean(),
                    property("timeClose", "3").toInt(),
                    property("reloadOnClick", "true").toBoolean(),
            )
        } catch (e: IllegalArgumentException) {
            println("error: ${e.message}")
            return
        }
        // Virtual time: with the looper paused, SystemClock advances only through idleFor, so the
        // printed seconds are simulated, not wall-clock.
        val start = SystemClock.uptimeMillis()
        // Runs what the constructor posted without advancing the clock, so the created line
        // already shows the added views.
        shadowOf(Looper.getMainLooper()).idle()
        println("created: ${screen(activity)}")
        // Steps are split on commas, trimmed, and blank ones dropped; for example "load,
        // show,,wait:2" gives load, show and wait:2.
        for (step in property("steps", "load,show").split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
            // Everything after the first colon is the argument, or empty if there is no colon;
            // wait:1.5 gives the name wait and the argument 1.5, which becomes 1500 ms.
            val argument = step.substringAfter(":", "")
            // Only the name before the colon is matched; steps that take an argument convert it
            // here, so a missing number throws and ends the run.
            when (step.substringBefore(":")) {
                "load" -> overlay.load()
                "show" -> overlay.show()
                "hide" -> overlay.hide()
                "reload" -> overlay.reloadNow()
                "destroy" -> overlay.destroy()
                "click" -> tap(activity, R.id.ad_call_to_action)
                "quit" -> tap(activity, R.id.quit_button)
                "pause" -> overlay.onApplicationPause(true)
                "resume" -> overlay.onApplicationPause(false)
                "wait" -> pass((argument.toDouble() * 1000).toLong())
                "refresh" -> overlay.setRefreshTime(argument.toLong())
                "theme" -> overlay.setBannerTheme(argument)
                "scale" -> overlay.setQuitButtonScale(argument.toFloat())
                "cover" -> overlay.setQuitButtonCoverScale(argument.toFloat())
                else -> println("unknown step: $step")
            }
            // One frame passes, as on a device, so that what the step posted runs.
            pass(ShadowChoreographer.getFrameDelay().toMillis())
            // Elapsed seconds are virtual: after wait:2 the value has grown by 2 s plus the one
            // frame passed above.
            println("[%.2fs] %s: %s".format((SystemClock.uptimeMillis() - start) / 1000.0, step, screen(activity)))
        }
    }

    /** Lets [millis] ms pass a frame at a time, as on a device, running what falls due on the way. */
    private fun pass(millis: Long) {
        // The end is fixed before the loop, so the total passed is exactly millis; zero passes
        // nothing.
        val end = SystemClock.uptimeMillis() + millis
        while (SystemClock.uptimeMillis() < end) {
            // Each slice is one frame delay or what remains, whichever is smaller, so the last
            // slice ends exactly at end; with a 16 ms delay, 50 ms idles 16, 16, 16 and 2.
            val frame = minOf(ShadowChoreographer.getFrameDelay().toMillis(), end - SystemClock.uptimeMillis())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frame))
        }
    }

    /** A user's tap: it reaches a view only while the view is shown and clickable. */
    private fun tap(activity: Activity, id: Int) {
        // The view is looked up on every tap because steps can destroy or rebuild the overlay's
        // views.
        val view = activity.findViewById<View>(id)
        // A missing, hidden or unclickable view gets a printed line instead of a click, as a
        // locked quit button ignores a real tap.
        if (view != null && view.isShown && view.isClickable) view.performClick() else println("tap: nothing to tap")
    }

    /**
     * Appends a part only for the views that exist, so one function describes every template and
     * quit type.
     */
    private fun screen(activity: Activity): String {
        // With no headline, no template view is attached (for example after destroy), and the line
        // ends here.
        val headline = activity.findViewById<TextView>(R.id.ad_headline) ?: return "no ad view"
        val line = StringBuilder(if (headline.isShown) "ad visible" else "ad hidden")
        // Climbs from the headline to the child of the overlay's root frame, summing ancestor
        // rotations on the way; forcePortrait in a landscape parent shows up as -90.
        var top: View = headline
        var rotation = 0f
        // Up to the view in the overlay's root frame, which lies in the activity's content.
        while ((top.parent.parent as View).id != android.R.id.content) {
            top = top.parent as View
            rotation += top.rotation
        }
        // That child's margins and size are the rectangle the overlay placed; x=10, y=20,
        // width=400, height=200 prints "at 10,20 400x200".
        val rect = top.layoutParams as FrameLayout.LayoutParams
        line.append(" at ${rect.leftMargin},${rect.topMargin} ${rect.width}x${rect.height}")
        if (rotation != 0f) line.append(" rotated $rotation")
        line.append(", headline \"${headline.text}\"")
        activity.findViewById<TextView>(R.id.ad_call_to_action)?.let { line.append(", call to action \"${it.text}\"") }
        activity.findViewById<View>(R.id.native_ad_view)?.let {
            // The cast requires a plain colour background, which is what the banner theme sets;
            // both colours print as ARGB hex.
            val background = (it.background as ColorDrawable).color
            line.append(", colours #%08X on #%08X".format(headline.currentTextColor, background))
        }
        // The slot counter, such as "1 of 3" in an inter2 sequence, is printed only while it is
        // shown.
        activity.findViewById<TextView>(R.id.ad_slot_counter)?.takeIf { it.isShown }?.let { line.append(", label \"${it.text}\"") }
        // Only visible segments of the progress bar are listed; each scaleX is that segment's fill
        // fraction, such as 0.50/0.00/0.00 halfway through the first ad.
        val fills = listOf(R.id.loading_fill_1, R.id.loading_fill_2, R.id.loading_fill_3)
                .mapNotNull { activity.findViewById<View>(it)?.takeIf { fill -> fill.isShown } }
        if (fills.isNotEmpty()) line.append(", bar " + fills.joinToString("/") { "%.2f".format(it.scaleX) })
        activity.findViewById<View>(R.id.quit_button)?.let {
            // "Locked" means taps are ignored; alpha shows the faint 0.2 phase that inter has
            // before it unlocks.
            val state = if (it.isClickable) "clickable" else "locked"
            line.append(", quit button $state alpha ${it.alpha} size ${it.layoutParams.width}px")
        }
        activity.findViewById<View>(R.id.box_close)?.let { line.append(", close box " + if (it.isShown) "shown" else "hidden") }
        (activity.findViewById(R.id.box_close) ?: activity.findViewById<View>(R.id.quit_button_img))?.let {
            // The close box, or else the quit button image, gives the side: its end pinned to the
            // parent's end means right, anything else means left.
            val onRight = (it.layoutParams as ConstraintLayout.LayoutParams).endToEnd == ConstraintLayout.LayoutParams.PARENT_ID
            line.append(if (onRight) " on the right" else " on the left")
        }
        // The countdown text as shown, such as "Close ad in 3 sec".
        activity.findViewById<TextView>(R.id.time_count_text_view)?.let { line.append(", countdown \"${it.text}\"") }
        return line.toString()
    }
}
