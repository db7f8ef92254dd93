/*
 * Shows a close control over a native ad in the Unity activity and keeps it locked for a countdown
 * before the user can hide the overlay. onShow hides the button and runs a CountDownTimer. The
 * timer first counts whole seconds in a text view, then shows a faint button for the last two
 * seconds, and on finish unlocks it so a click calls hide on the overlay. onPause cancels the
 * timer and restarts it from the saved remaining time, and destroy stops it and removes the
 * inflated views. Every instance shares the button scale and corner held in the companion object,
 * and each placement flips the corner for the next one.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer

/**
 * timeClose is the number of seconds counted in the text; the full lock lasts timeClose seconds
 * plus timeDelayButtonActive.
 */
class InterClose(
  private val nativeOverlay: UnityNativeOverlay,
  private val nativeAdView: NativeAdView,
  private val timeClose: Int = 3
): IQuitMethod {
    companion object {
        private const val BASE_QUIT_BUTTON_SIZE_DP = 48f
        private const val BASE_QUIT_BUTTON_IMAGE_SIZE_DP = 126f
        /**
         * Shared by all instances and read whenever the control is placed; it starts at TOP_RIGHT,
         * so the first placement goes to the right corner and later ones alternate.
         */
        private var currentPosition = CloseButtonPosition.TOP_RIGHT
        private var quitButtonScale = 1.0f

        @JvmStatic
        fun setQuitButtonScale(scale: Float) {
            quitButtonScale = scale
        }
    }

    private val unityActivity: Activity = UnityPlayer.currentActivity
    private val layoutInflater: LayoutInflater = unityActivity.layoutInflater

    private val quitLayoutContainer: ConstraintLayout = nativeAdView.findViewById(R.id.quit_layout_container)
    /**
     * Inflating with quitLayoutContainer as the parent attaches the quit layout to it; the views
     * below are then looked up through the returned view.
     */
    private val quitLayout: ConstraintLayout = layoutInflater.inflate(R.layout.quit_inter, quitLayoutContainer) as ConstraintLayout
    val quitButton: ImageButton = quitLayout.findViewById(R.id.quit_button)
    val quitButtonImage: ImageButton = quitLayout.findViewById(R.id.quit_button_img)
    val timeCountTextView: TextView = quitLayout.findViewById(R.id.time_count_text_view)
    private val closeBar: ConstraintLayout = quitLayout.findViewById(R.id.close_bar)

    /**
     * Length in milliseconds of the faint phase at the end of the countdown, during which the
     * button is visible but still not clickable.
     */
    val timeDelayButtonActive = 2000L
    private var quitCountDownTimer: CountDownTimer? = null
    /**
     * Milliseconds left at the last tick; zero means there is nothing to resume, and
     * applyUnlockedState sets it to zero once the button is unlocked.
     */
    internal var remainingCountDownMillis: Long = 0

    private fun applyButtonScale() {
        // Each size is the dp base times the scale times the density, truncated to pixels: with
        // scale 1.5 and density 2, the button is 144 px square and its image 378 px square.
        val density = unityActivity.resources.displayMetrics.density
        
        // 閉じるボタンのサイズを変更
        val quitButtonSize = (BASE_QUIT_BUTTON_SIZE_DP * quitButtonScale * density).toInt()
        val quitButtonParams = quitButton.layoutParams
        quitButtonParams.width = quitButtonSize
        quitButtonParams.height = quitButtonSize
        quitButton.layoutParams = quitButtonParams
        
        // 閉じるボタン画像のサイズを変更
        val quitButtonImageSize = (BASE_QUIT_BUTTON_IMAGE_SIZE_DP * quitButtonScale * density).toInt()
        val quitButtonImageParams = quitButtonImage.layoutParams
        quitButtonImageParams.width = quitButtonImageSize
        quitButtonImageParams.height = quitButtonImageSize
        quitButtonImage.layoutParams = quitButtonImageParams
    }

    /**
     * Zeroing remainingCountDownMillis stops a later onPause(false) from restarting the timer; the
     * button becomes fully visible and clickable, which isUnlocked reports, and a click hides the
     * overlay.
     */
    internal fun applyUnlockedState() {
        remainingCountDownMillis = 0
        timeCountTextView.text = "Close ad"
        quitButton.isClickable = true
        quitButton.alpha = 1.0f
        quitButtonImage.alpha = 1.0f
        quitButton.setOnClickListener {
            nativeOverlay.hide()
        }
    }

    /**
     * Cancels any earlier timer so it stops updating the views, and stores the start value so a
     * pause before the first tick still has a time to resume from.
     */
    private fun startCountDown(millisInFuture: Long) {
        quitCountDownTimer?.cancel()
        remainingCountDownMillis = millisInFuture
        // Ticks once a second; with timeClose 3 the total is 5000 ms, so the text reads 3, 2 and 1
        // sec, the button turns faint for roughly the last 2000 ms, and onFinish unlocks it.
        quitCountDownTimer = object : CountDownTimer(millisInFuture, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                remainingCountDownMillis = millisUntilFinished
                // Whole seconds left before the faint phase, rounded up by floor division. With
                // 5000 ms in total, 5000 and 4001 give 3, 2001 gives 1, and 2000 or less gives 0 or
                // below.
                val timeCount: Long = Math.floorDiv(millisUntilFinished - timeDelayButtonActive + 999, 1000L)
                if (timeCount > 0) {
                    timeCountTextView.text = "Close ad in $timeCount sec"
                } else {
                    // The button stays unclickable in this phase; only onFinish, through
                    // applyUnlockedState, makes it clickable.
                    quitButton.alpha = 0.2f
                    quitButtonImage.alpha = 0.1f
                    timeCountTextView.text = "Close ad"
                }
            }

            override fun onFinish() {
                applyUnlockedState()
            }
        }
        quitCountDownTimer!!.start()
    }

    private fun togglePosition() {
        currentPosition = if (currentPosition == CloseButtonPosition.TOP_LEFT) CloseButtonPosition.TOP_RIGHT else CloseButtonPosition.TOP_LEFT
    }

    /**
     * Places the image, close bar and text for currentPosition and then flips currentPosition, so
     * the next placement by this or any other instance uses the other corner. It writes both a
     * ConstraintSet and the LayoutParams for the same side.
     */
    private fun updateButtonPosition() {
        // The set is cloned from the current layout, so only the start and end constraints cleared
        // below change; clearing both sides and zeroing the margins first keeps anchors from a
        // previous corner from lingering.
        val constraintSet = ConstraintSet()
        constraintSet.clone(quitLayout)

        // LayoutParams を取得
        val quitButtonImageLayoutParams = quitButtonImage.layoutParams as ConstraintLayout.LayoutParams
        val quitButtonLayoutParams = quitButton.layoutParams as ConstraintLayout.LayoutParams
        val closeBarLayoutParams = closeBar.layoutParams as ConstraintLayout.LayoutParams

        // 既存の制約をクリア
        constraintSet.clear(R.id.quit_button_img, ConstraintSet.START)
        constraintSet.clear(R.id.quit_button_img, ConstraintSet.END)
        constraintSet.clear(R.id.close_bar, ConstraintSet.END)
        constraintSet.clear(R.id.close_bar, ConstraintSet.START)

        // LayoutParams のマージンをリセット
        quitButtonImageLayoutParams.marginStart = 0
        quitButtonImageLayoutParams.marginEnd = 0
        closeBarLayoutParams.marginStart = 0
        closeBarLayoutParams.marginEnd = 0

        when (currentPosition) {
            CloseButtonPosition.TOP_LEFT -> {
                // Pins the image to the parent's start edge and places the close bar after it with
                // a 10 px gap; the text aligns toward the start.
                constraintSet.connect(R.id.quit_button_img, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0)
                constraintSet.connect(R.id.close_bar, ConstraintSet.START, R.id.quit_button_img, ConstraintSet.END, 10)
                // LayoutParams の制約も明確に設定
                quitButtonImageLayoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                quitButtonImageLayoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET
                quitButtonLayoutParams.startToStart = R.id.quit_button_img
                quitButtonLayoutParams.endToEnd = R.id.quit_button_img
                closeBarLayoutParams.startToEnd = R.id.quit_button_img
                closeBarLayoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET
                closeBarLayoutParams.marginStart = 10
                timeCountTextView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            }
            CloseButtonPosition.TOP_RIGHT -> {
                // Mirrors the left case: the image sits on the parent's end edge, the close bar 10
                // px before it, and the text aligns toward the end.
                constraintSet.connect(R.id.quit_button_img, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)
                constraintSet.connect(R.id.close_bar, ConstraintSet.END, R.id.quit_button_img, ConstraintSet.START, 10)
                // LayoutParams の制約も明確に設定
                quitButtonImageLayoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET
                quitButtonImageLayoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                quitButtonLayoutParams.startToStart = R.id.quit_button_img
                quitButtonLayoutParams.endToEnd = R.id.quit_button_img
                closeBarLayoutParams.endToStart = R.id.quit_button_img
                closeBarLayoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET
                closeBarLayoutParams.marginEnd = 10
                timeCountTextView.textAlignment = View.TEXT_ALIGNMENT_VIEW_END
            }
        }

        // 更新された LayoutParams を再度設定
        quitButtonImage.layoutParams = quitButtonImageLayoutParams
        closeBar.layoutParams = closeBarLayoutParams
        quitButton.layoutParams = quitButtonLayoutParams

        // ConstraintSet を適用
        constraintSet.applyTo(quitLayout)

        // quit_layout_container の制約も更新
        val parent = quitLayoutContainer.parent
        // The container moves to the matching corner only when its parent is a ConstraintLayout;
        // otherwise it stays where its own layout puts it.
        if (parent is ConstraintLayout) {
            val containerLayoutParams = quitLayoutContainer.layoutParams as ConstraintLayout.LayoutParams
            when (currentPosition) {
                CloseButtonPosition.TOP_LEFT -> {
                    containerLayoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    containerLayoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET
                }
                CloseButtonPosition.TOP_RIGHT -> {
                    containerLayoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET
                    containerLayoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                }
            }
            quitLayoutContainer.layoutParams = containerLayoutParams
        }

        quitLayout.requestLayout()
        quitLayout.invalidate()
        quitLayoutContainer.requestLayout()
        quitLayoutContainer.invalidate()

        // Flipped after placing, not before, so this call uses the corner that was current when it
        // ran.
        togglePosition()
    }

    override fun showUnlocked() {
        applyButtonScale()
        // Posted to run later on the button's message queue, so placement happens after this
        // method returns and after applyUnlockedState below.
        quitButton.post {
            updateButtonPosition()
        }
        applyUnlockedState()
    }

    /**
     * Starts locked, with the button invisible and unclickable, and runs one timer covering the
     * counted seconds plus the faint phase.
     */
    override fun onShow() {
        applyButtonScale()
        quitButton.post {
            updateButtonPosition()
        }
        quitButton.isClickable = false
        quitButton.alpha = 0.0f
        quitButtonImage.alpha = 0.0f
        startCountDown(timeClose * 1000L + timeDelayButtonActive)
    }

    /**
     * Pausing cancels the timer but keeps remainingCountDownMillis from the last tick; resuming
     * restarts from that value and does nothing once it is zero after unlock.
     */
    override fun onPause(pause: Boolean) {
        if (pause) {
            quitCountDownTimer?.cancel()
        } else if (remainingCountDownMillis > 0) {
            startCountDown(remainingCountDownMillis)
        }
    }

    /**
     * True only after applyUnlockedState, because onShow sets the button unclickable and only
     * applyUnlockedState sets it clickable again.
     */
    override fun isUnlocked(): Boolean {
        return quitButton.isClickable
    }

    /**
     * Stops the timer first so that no tick or finish callback updates the views after they are
     * removed.
     */
    override fun destroy() {
        quitCountDownTimer?.cancel()
        quitLayout.clearFocusIfHeld()
        quitLayoutContainer.removeView(quitLayout)
        quitLayout.removeAllViews()
    }
}
