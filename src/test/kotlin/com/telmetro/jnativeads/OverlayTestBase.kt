package com.telmetro.jnativeads

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.unity3d.player.UnityPlayer
import java.time.Duration
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Does the host's part, as example/ does: the game's activity, a recording callback, time. */
abstract class OverlayTestBase {
    lateinit var activity: Activity
    val events = mutableListOf<String>()

    private val recordingCallback = object : UnityNativeOverlayCallback {
        override fun onLoadSucceed() { events.add("loadSucceed") }
        override fun onLoadFailed(error: LoadAdError) { events.add("loadFailed: ${error.message}") }
        override fun onImpression() { events.add("impression") }
        override fun onClicked() { events.add("clicked") }
        override fun onClosed() { events.add("closed") }
        override fun onAdPaid(adValue: AdValue) { events.add("paid ${adValue.valueMicros}") }
    }

    @Before
    fun startActivity() {
        ShadowChoreographer.setPaused(true)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
    }

    fun overlay(
            template: String = "fullscreen",
            quit: String = "",
            unit: String = "ca-app-pub-1/1",
            refresh: Long = 30,
            rect: List<Float> = listOf(0f, 0f, 300f, 400f),
            forcePortrait: Boolean = true,
            timeClose: Int = 3,
    ) = UnityNativeOverlay(recordingCallback, unit, refresh, rect[0], rect[1], rect[2], rect[3], template, quit,
            0f, 0f, 0f, 0f, forcePortrait, timeClose, true)

    /**
     * Lets [millis] ms pass a frame at a time, running what falls due on the way; by default one
     * frame, after which what a call posted has run, as on a device.
     */
    fun pass(millis: Long = ShadowChoreographer.getFrameDelay().toMillis()) {
        val end = SystemClock.uptimeMillis() + millis
        while (SystemClock.uptimeMillis() < end) {
            val frame = minOf(ShadowChoreographer.getFrameDelay().toMillis(), end - SystemClock.uptimeMillis())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frame))
        }
    }

    fun <T : View> find(id: Int): T? = activity.findViewById(id)

    val headline: String get() = find<TextView>(R.id.ad_headline)!!.text.toString()

    val adShown: Boolean get() = find<View>(R.id.ad_headline)!!.isShown

    val quitButton: View get() = find(R.id.quit_button)!!

    /** A user's tap on the quit button, which reaches it only while it is shown and clickable. */
    fun tapQuit() {
        if (quitButton.isShown && quitButton.isClickable) quitButton.performClick()
    }

    fun clickAd() {
        find<View>(R.id.ad_call_to_action)!!.performClick()
    }

    /** Creates, loads and shows an overlay, and forgets the callbacks so far. */
    fun shown(overlay: UnityNativeOverlay): UnityNativeOverlay {
        overlay.load()
        pass()
        overlay.show()
        pass()
        events.clear()
        return overlay
    }
}
