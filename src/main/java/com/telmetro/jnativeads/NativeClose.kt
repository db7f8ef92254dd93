/*
 * Adds a quit button to a native ad view that stays dimmed and unclickable for a countdown, and
 * hides the overlay once tapped. Construction inflates the quit layout into the ad's container.
 * Each onShow resizes the views from the shared scale values and restarts the timer. destroy
 * cancels the timer and detaches the layout. Scales live in the companion object, so a setter call
 * affects every instance at its next onShow.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.widget.ImageButton

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer

class NativeClose(
    private val nativeOverlay: UnityNativeOverlay,
    private val nativeAdView: NativeAdView,
    private val timeClose: Int = 3
) : IQuitMethod {

    private val unityActivity: Activity = UnityPlayer.currentActivity
    private val layoutInflater: LayoutInflater = unityActivity.layoutInflater

    private val quitLayoutContainer = nativeAdView.findViewById<ConstraintLayout>(R.id.quit_layout_container)
    /**
     * Inflation runs at construction, so the quit views are attached to the container before
     * onShow is ever called.
     */
    private val quitLayout = layoutInflater.inflate(R.layout.quit_now, quitLayoutContainer) as ConstraintLayout
    private val boxClose: ConstraintLayout = quitLayout.findViewById(R.id.box_close)
    private val quitButton: ImageButton = quitLayout.findViewById(R.id.quit_button)
    private val quitButtonImage2: ImageButton = quitLayout.findViewById(R.id.quit_button_img2)
    private var quitCountDownTimer: CountDownTimer? = null

    private fun applyButtonScale() {
        val density = unityActivity.resources.displayMetrics.density

        // Example: scale 1.0 at density 2.0 gives 1.0 × 50 × 2 = 100 px; toInt truncates any
        // fraction.
        val boxCloseSize = (quitButtonScale * BASE_BOX_CLOSE_SIZE_DP * density).toInt()
        boxClose.layoutParams = boxClose.layoutParams.apply {
            width = boxCloseSize
            height = boxCloseSize
        }

        val quitButtonSize = (quitButtonScale * BASE_QUIT_BUTTON_SIZE_DP * density).toInt()
        quitButton.layoutParams = quitButton.layoutParams.apply {
            width = quitButtonSize
            height = quitButtonSize
        }

        // Derived from the box's pixel size rather than a dp base: a 100 px box × 1.8 gives 180
        // px, so quitButtonScale also enlarges this image.
        val quitButtonImage2Size = (boxCloseSize * quitButtonImage2Scale).toInt()
        quitButtonImage2.layoutParams = quitButtonImage2.layoutParams.apply {
            width = quitButtonImage2Size
            height = quitButtonImage2Size
        }
    }


    override fun destroy() {
        // Cancelling prevents a pending onFinish from re-enabling the button after teardown; it is
        // null if onShow never ran.
        quitCountDownTimer?.cancel()
        quitLayout.clearFocusIfHeld()
        quitLayoutContainer.removeView(quitLayout)
        quitLayout.removeAllViews()
    }

    override fun onAdClicked() {
        super.onAdClicked()
    }

    override fun onShow() {
        applyButtonScale()
        quitButton.isClickable = false
        quitButton.alpha = 0.5f
        // Keep the quit button disabled until the countdown ends; a new show restarts it.
        quitCountDownTimer?.cancel()
        // timeClose is in seconds: the default 3 gives 3000 ms with 1000 ms ticks, and only
        // onFinish acts.
        val timer = object : CountDownTimer(timeClose * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                quitButton.isClickable = true
                quitButton.alpha = 1.0f
                // No listener exists during the countdown; it is attached only when the countdown
                // ends.
                quitButton.setOnClickListener { nativeOverlay.hide() }
            }
        }
        timer.start()
        // Kept so a later onShow or destroy can cancel it.
        quitCountDownTimer = timer
    }

    override fun onPause(isPause: Boolean) {
        super.onPause(isPause)
    }

    override fun showUnlocked() {
        super.showUnlocked()
    }

    companion object {
        private const val BASE_BOX_CLOSE_SIZE_DP = 50.0f
        private const val BASE_QUIT_BUTTON_SIZE_DP = 30.0f

        /**
         * These are shared by all instances and read in applyButtonScale, so changes apply at the
         * next onShow.
         */
        private var quitButtonScale = 1.0f
        private var quitButtonImage2Scale = 1.8f

        @JvmStatic
        fun setQuitButtonCircleScale(scale: Float) {
            quitButtonImage2Scale = scale
        }

        @JvmStatic
        fun setQuitButtonScale(scale: Float) {
            quitButtonScale = scale
        }
    }
}
