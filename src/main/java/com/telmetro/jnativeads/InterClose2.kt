package com.telmetro.jnativeads

import android.animation.ValueAnimator
import android.app.Activity
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer
import kotlin.random.Random

/**
 * InterClose method 2: the quit button unlocks after a countdown while a segmented
 * loading bar shows the progress of each ad in the sequence. The close box changes
 * side whenever the first ad of a sequence is shown, and all quit controls hide
 * when the user taps through to the ad during a sequence.
 */
class InterClose2(
    private val nativeOverlay: UnityNativeOverlay,
    private val nativeAdView:  NativeAdView
) : IQuitMethod {

    private val unityActivity: Activity        = UnityPlayer.currentActivity
    private val layoutInflater: LayoutInflater = unityActivity.layoutInflater
    private val quitLayoutContainer =
        nativeAdView.findViewById<ConstraintLayout>(R.id.quit_layout_container)

    private var quitCountDownTimer:  CountDownTimer? = null
    private var segmentFillAnimator: ValueAnimator?  = null
    internal var remainingCountDownMillis = 0L

    /**
     * 1-based position of the shown ad. setActiveSlot sets it before onShow.
     */
    private var currentAdIndexInSequence  = 1
    private var totalAdsInSequence        = 1

    // Side of box_close for the next sequence start; flipped after each use.
    private var boxOnRight = Random.nextBoolean()

    companion object {
        private val BASE_BOX_CLOSE_SIZE_DP    = 50f
        private val BASE_QUIT_BUTTON_SIZE_DP  = 30f
        // Shared by every instance. A new scale takes effect at the next onShow or showUnlocked.
        private var quitButtonScale           = 1f
        private var quitButtonImage2Scale     = 1.8f

        /** Sets the size of quit_button_img2 relative to the close box. */
        @JvmStatic
        fun setQuitButtonCircleScale(scale: Float) { quitButtonImage2Scale = scale }

        @JvmStatic
        fun setQuitButtonScale(scale: Float) {
            quitButtonScale = scale
        }
    }

    private val quitLayout = layoutInflater.inflate(
        R.layout.quit_inter2,
        quitLayoutContainer
    ) as ConstraintLayout

    private val quitButton      = quitLayout.findViewById<ImageButton>(R.id.quit_button)
    internal val quitButtonImage  = quitLayout.findViewById<ImageButton>(R.id.quit_button_img)
    internal val quitButtonImage2 = quitLayout.findViewById<ImageButton>(R.id.quit_button_img2)
    internal val boxClose       = quitLayout.findViewById<ConstraintLayout>(R.id.box_close)

    // Loading bar with one segment per ad in the sequence (up to three).
    private val loadingBarRow   = quitLayout.findViewById<View>(R.id.loading_bar_row)
    private val loadingTrack2   = quitLayout.findViewById<View>(R.id.loading_track_2)
    private val loadingTrack3   = quitLayout.findViewById<View>(R.id.loading_track_3)
    private val loadingFills: List<View> = listOf(
        quitLayout.findViewById(R.id.loading_fill_1),
        quitLayout.findViewById(R.id.loading_fill_2),
        quitLayout.findViewById(R.id.loading_fill_3)
    )

    /**
     * With scale 1 and density 2 the box is 100 px, the inner button 60 px and quit_button_img2
     * 180 px. toInt truncates any fraction.
     */
    private fun applyButtonScale() {
        val density   = unityActivity.resources.displayMetrics.density
        // Close box.
        val circlePx  = (BASE_BOX_CLOSE_SIZE_DP * quitButtonScale * density).toInt()
        boxClose.layoutParams = boxClose.layoutParams.apply { width = circlePx; height = circlePx }
        // Inner tap button.
        val innerPx   = (BASE_QUIT_BUTTON_SIZE_DP * quitButtonScale * density).toInt()
        quitButton.layoutParams = quitButton.layoutParams.apply { width = innerPx; height = innerPx }
        // quit_button_img2 is sized relative to the close box.
        val ximgPx    = (circlePx * quitButtonImage2Scale).toInt()
        quitButtonImage2.layoutParams = quitButtonImage2.layoutParams.apply { width = ximgPx; height = ximgPx }
    }

    private fun applySides(boxOnRight: Boolean) {
        val layout = boxClose.parent as ConstraintLayout
        // A 10 dp margin, for example 30 px at density 3.
        val densityMarginPx = (10f * unityActivity.resources.displayMetrics.density).toInt()
        val constraintSet = ConstraintSet().apply {
            clone(layout)
            // Both horizontal anchors are cleared first. A box tied to both parent edges would sit
            // centred instead of on one side.
            clear(R.id.box_close, ConstraintSet.START)
            clear(R.id.box_close, ConstraintSet.END)
            if (boxOnRight) {
                connect(R.id.box_close, ConstraintSet.END,   ConstraintSet.PARENT_ID, ConstraintSet.END,   densityMarginPx)
            } else {
                connect(R.id.box_close, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, densityMarginPx)
            }
        }
        constraintSet.applyTo(layout)
    }

    private fun randomizeBoxClosePosition() {
        applySides(boxOnRight)
        // Alternates after the random first pick, so consecutive sequences use opposite sides.
        boxOnRight = !boxOnRight
    }

    /** Shows the second and third track only when the sequence has that many ads. */
    private fun configureSegmentVisibility() {
        loadingTrack2.visibility = if (totalAdsInSequence >= 2) View.VISIBLE else View.GONE
        loadingTrack3.visibility = if (totalAdsInSequence >= 3) View.VISIBLE else View.GONE
    }

    /** Fills the segments of the ads already shown and animates the current ad's
     *  segment from empty to full over 5 s. */
    private fun animateCurrentSegment() {
        // Cancels the previous animator so two animators never write the same fill.
        segmentFillAnimator?.cancel()
        configureSegmentVisibility()
        // Needs totalAdsInSequence of at most three, the size of loadingFills. With three ads and
        // slot 2, fill 1 is full, fill 2 animates and fill 3 stays empty.
        for (i in 0 until totalAdsInSequence) {
            val fill = loadingFills[i]
            fill.pivotX = 0f
            fill.scaleX = if (i < currentAdIndexInSequence - 1) 1f else 0f
        }
        // A slot outside 1..3 leaves every shown segment empty and starts no animator.
        val activeFill = loadingFills.getOrNull(currentAdIndexInSequence - 1) ?: return
        segmentFillAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 5000L
            addUpdateListener { activeFill.scaleX = it.animatedValue as Float }
            start()
        }
    }

    /** Hides the quit controls and stops the countdown and the segment animation.
     *  Does nothing when the sequence has a single ad. */
    private fun hideQuitButtonImmediately() {
        // With a single ad the controls stay as they are, even after a tap on the quit button.
        if (totalAdsInSequence <= 1) return
        quitCountDownTimer?.cancel()
        segmentFillAnimator?.cancel()
        quitButton.isClickable = false
        quitButton.alpha = 0f
        quitButtonImage.alpha = 0f
        quitButtonImage2.alpha = 0f
        boxClose.visibility = View.INVISIBLE
    }

    private fun applyUnlockedState() {
        remainingCountDownMillis = 0L
        quitButton.isClickable  = true
        quitButton.alpha        = 0.5f
        quitButtonImage.alpha   = 1f
        quitButtonImage2.alpha  = 0.5f
        quitButton.setOnClickListener {
            hideQuitButtonImmediately()
            nativeOverlay.onQuitRequested()
        }
        boxClose.visibility = View.VISIBLE
    }

    /** Counts down `millis`; the close box appears for the last 2 s and the
     *  button unlocks when the timer ends. */
    private fun startCountDown(millis: Long) {
        quitCountDownTimer?.cancel()
        remainingCountDownMillis = millis
        // Ticks every second and once at the start. With 5000 ms the close box appears at the tick
        // with about 2000 ms left.
        quitCountDownTimer = object : CountDownTimer(millis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                remainingCountDownMillis = millisUntilFinished
                if (millisUntilFinished <= 2000L) {
                    quitButtonImage.alpha  = 0.2f
                    quitButtonImage2.alpha  = 0.2f
                    boxClose.visibility     = View.VISIBLE
                }
            }
            override fun onFinish() { applyUnlockedState() }
        }.start()
    }

    override fun destroy() {
        quitCountDownTimer?.cancel()
        segmentFillAnimator?.cancel()
        quitLayout.clearFocusIfHeld()
        quitLayoutContainer.removeView(quitLayout)
        quitLayout.removeAllViews()
    }

    /**
     * Also false after hideQuitButtonImmediately, so after a click-through the button reports as
     * locked again.
     */
    override fun isUnlocked(): Boolean = quitButton.isClickable

    /** User tapped through to the ad. Hides the quit controls and stops the
     *  countdown; onShow restarts them on the next show. */
    override fun onAdClicked() {
        hideQuitButtonImmediately()
    }

    override fun onPause(pause: Boolean) {}

    override fun onShow() {
        applyButtonScale()

        // Hide the quit controls until the countdown brings them back.
        quitButton.isClickable      = false
        quitButton.alpha            = 0f
        quitButtonImage.alpha       = 0f
        quitButtonImage2.alpha      = 0f
        animateCurrentSegment()

        boxClose.visibility         = View.INVISIBLE
        // Only the first ad of a sequence moves the box. Later ads keep its side.
        if (currentAdIndexInSequence == 1) randomizeBoxClosePosition()

        startCountDown(5000L)
    }

    override fun showUnlocked() {
        applyButtonScale()
        // Unlocks at once. It leaves the segments as they are and starts no countdown.
        applyUnlockedState()
    }

    fun setActiveSlot(index: Int) {
        // 1-based. The next onShow reads it and animates this slot's segment.
        currentAdIndexInSequence = index
    }

    fun setTotalAdsInSequence(count: Int) {
        totalAdsInSequence = count
    }

    /** Updates the number of ads in the sequence. Segments added after the
     *  current one start empty. */
    fun refreshSequenceLength(count: Int) {
        if (count == totalAdsInSequence) return
        val grew = count > totalAdsInSequence
        totalAdsInSequence = count
        configureSegmentVisibility()
        if (grew) {
            // i is 0-based here, so this starts at the segment after the current ad. Slot 2
            // growing from 2 to 3 ads clears fill 3 only. Shrinking only hides tracks.
            for (i in currentAdIndexInSequence until totalAdsInSequence) {
                loadingFills.getOrNull(i)?.apply {
                    pivotX = 0f
                    scaleX = 0f
                }
            }
        }
    }
}
