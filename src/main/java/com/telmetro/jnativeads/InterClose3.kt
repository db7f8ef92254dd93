/*
 * Puts a quit control over a native ad that unlocks after a two-stage loading bar: the first fill
 * runs 3 s, then the close box appears and the second fill runs 2 s, after which the quit button
 * becomes clickable and calls nativeOverlay.hide(). Each onShow or showUnlocked places the close
 * box and open_store_button on opposite sides and flips the sides for the next call. The running
 * stage's animator is kept in currentFillAnimator, so onPause can pause and resume it and destroy
 * or a new onShow can stop it; showUnlocked skips the loading stages.
 */
package com.telmetro.jnativeads

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer
import kotlin.random.Random

class InterClose3(
    private val nativeOverlay: UnityNativeOverlay,
    private val nativeAdView: NativeAdView
) : IQuitMethod {

    private val unityActivity: Activity        = UnityPlayer.currentActivity
    private val layoutInflater: LayoutInflater = unityActivity.layoutInflater
    private val quitLayoutContainer = nativeAdView.findViewById<ConstraintLayout>(R.id.quit_layout_container)

    /**
     * Side of open_store_button for the next show; box_close always takes the other side. It
     * starts random and is toggled after every use.
     */
    private var openStoreOnRight = Random.nextBoolean()

    /**
     * Holds only the most recently started stage; stage 2's animateFill replaces stage 1's
     * animator from inside stage 1's end callback.
     */
    private var currentFillAnimator: ValueAnimator? = null

    companion object {
        private val BASE_BOX_CLOSE_SIZE_DP   = 50f
        private val BASE_QUIT_BUTTON_SIZE_DP = 30f
        /**
         * With no pause, the close box shows 3000 ms after the chain starts and the button unlocks
         * 2000 ms later, 5000 ms in total.
         */
        private val LOADING_STAGE_1_MS       = 3000L
        private val LOADING_STAGE_2_MS       = 2000L
        /**
         * Companion vars are shared by every instance, and a setter call only takes effect at the
         * next applyButtonScale, that is, the next onShow or showUnlocked.
         */
        private var quitButtonScale       = 1f
        private var quitButtonImage2Scale = 1.8f

        @JvmStatic
        fun setQuitButtonCircleScale(scale: Float) { quitButtonImage2Scale = scale }

        @JvmStatic
        fun setQuitButtonScale(scale: Float) { quitButtonScale = scale }
    }

    private val quitLayout = layoutInflater.inflate(
        R.layout.quit_inter3,
        quitLayoutContainer
    ) as ConstraintLayout

    private val boxClose        = quitLayout.findViewById<ConstraintLayout>(R.id.box_close)
    private val quitButton      = quitLayout.findViewById<ImageButton>(R.id.quit_button)
    private val quitButtonImage  = quitLayout.findViewById<ImageButton>(R.id.quit_button_img)
    private val quitButtonImage2 = quitLayout.findViewById<ImageButton>(R.id.quit_button_img2)
    private val openStoreButton  = quitLayout.findViewById<View>(R.id.open_store_button)

    // Fill bars of the two loading stages.
    private val loadingFill1 = quitLayout.findViewById<View>(R.id.loading_fill_1)
    private val loadingFill2 = quitLayout.findViewById<View>(R.id.loading_fill_2)


    /** Grows [fillView]'s scaleX from 0 to 1 (pivot on the left) over `durationMs`,
     *  then calls [onEnd]. */
    private fun animateFill(fillView: View, durationMs: Long, onEnd: () -> Unit) {
        fillView.pivotX = 0f
        fillView.scaleX = 0f

        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMs
            addUpdateListener { fillView.scaleX = it.animatedValue as Float }
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
            // Android's cancel() on a started animator also delivers onAnimationEnd, so cancelling
            // alone would still run onEnd.
            override fun onAnimationEnd(animation: Animator) { onEnd() }
        })
        animator.start()
        // Stored after start() so a later cancel or pause reaches the stage that is running now.
        currentFillAnimator = animator
    }

    private fun applyButtonScale() {
        val density = unityActivity.resources.displayMetrics.density

        // With scale 1 and density 2.0, the box is 50*1*2 = 100 px, the inner button 60 px, and
        // quit_button_img2 100*1.8 = 180 px.
        val circleSizePx = (BASE_BOX_CLOSE_SIZE_DP * quitButtonScale * density).toInt()
        boxClose.layoutParams = boxClose.layoutParams.apply { width = circleSizePx; height = circleSizePx }

        val quitButtonSizePx = (BASE_QUIT_BUTTON_SIZE_DP * quitButtonScale * density).toInt()
        quitButton.layoutParams = quitButton.layoutParams.apply { width = quitButtonSizePx; height = quitButtonSizePx }

        // quit_button_img2 is sized relative to the circle.
        val quitButtonImage2SizePx = (circleSizePx * quitButtonImage2Scale).toInt()
        quitButtonImage2.layoutParams = quitButtonImage2.layoutParams.apply { width = quitButtonImage2SizePx; height = quitButtonImage2SizePx }
    }

    private fun applySides(openStoreOnRight: Boolean) {
        // The cast requires box_close's parent to be a ConstraintLayout that also holds
        // open_store_button. The set copies its current constraints, clears both horizontal
        // anchors of each view, and pins the two views to opposite edges with a 10 dp margin.
        val layout = boxClose.parent as ConstraintLayout
        val densityMarginPx = (10f * unityActivity.resources.displayMetrics.density).toInt()
        val constraintSet = ConstraintSet().apply {
            clone(layout)
            clear(R.id.box_close, ConstraintSet.START)
            clear(R.id.box_close, ConstraintSet.END)
            clear(R.id.open_store_button, ConstraintSet.START)
            clear(R.id.open_store_button, ConstraintSet.END)
            if (openStoreOnRight) {
                connect(R.id.box_close,           ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, densityMarginPx)
                connect(R.id.open_store_button,   ConstraintSet.END,   ConstraintSet.PARENT_ID, ConstraintSet.END,   densityMarginPx)
            } else {
                connect(R.id.box_close,           ConstraintSet.END,   ConstraintSet.PARENT_ID, ConstraintSet.END,   densityMarginPx)
                connect(R.id.open_store_button,   ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, densityMarginPx)
            }
        }
        constraintSet.applyTo(layout)
    }

    private fun applyUnlockedState() {
        quitButtonImage.alpha = 1f
        quitButtonImage2.alpha = 0.5f
        boxClose.visibility = View.VISIBLE

        // isUnlocked reads this flag, so it is the single record of the unlocked state.
        quitButton.isClickable = true
        quitButton.setOnClickListener {
            nativeOverlay.hide()
        }
    }

    override fun destroy() {
        // Listeners are removed first so the end callback delivered by cancel() cannot start stage
        // 2 or unlock.
        currentFillAnimator?.apply { removeAllListeners(); cancel() }
        quitLayout.clearFocusIfHeld()
        quitLayoutContainer.removeView(quitLayout)
        quitLayout.removeAllViews()
    }

    override fun isUnlocked(): Boolean = quitButton.isClickable


    override fun onPause(pause: Boolean) {
        // Does nothing before the first show; an animator that has already ended is neither
        // running nor paused, so both branches skip it.
        val animator = currentFillAnimator ?: return
        if (pause) {
            if (animator.isRunning) animator.pause()
        } else {
            if (animator.isPaused) animator.resume()
        }
    }

    override fun onShow() {
        // A chain still running from an earlier show is stopped without its end callback, so it
        // cannot start stage 2 or unlock this show early.
        currentFillAnimator?.apply { removeAllListeners(); cancel() }
        applyButtonScale()
        applySides(openStoreOnRight)
        openStoreOnRight = !openStoreOnRight

        // Keep the close box hidden until the first loading stage finishes.
        openStoreButton.isClickable = false
        boxClose.visibility         = View.INVISIBLE


        quitButton.isClickable  = false
        quitButtonImage.alpha   = 0.2f
        quitButtonImage2.alpha  = 0f

        // Reset fill to 0 so the animation starts from a clean state each ad load.
        loadingFill1.pivotX = 0f
        loadingFill1.scaleX = 0f
        loadingFill2.pivotX = 0f
        loadingFill2.scaleX = 0f

        // post runs the chain after the messages already queued on the view's thread, which
        // include the layout requested by the size and constraint changes above.
        loadingFill1.post {
            animateFill(loadingFill1, LOADING_STAGE_1_MS) {
                boxClose.visibility = View.VISIBLE
                quitButtonImage2.alpha  = 0.2f
                animateFill(loadingFill2, LOADING_STAGE_2_MS) {
                    applyUnlockedState()
                }
            }
        }
    }

    override fun showUnlocked() {
        applyButtonScale()
        applySides(openStoreOnRight)
        openStoreOnRight = !openStoreOnRight

        // The open-store button stays non-clickable here, the same as in onShow.
        openStoreButton.isClickable = false

        // Both fill segments start full since the button is already unlocked.
        loadingFill1.pivotX = 0f
        // Both bars are set to full before applyUnlockedState so the display matches a chain that
        // has already finished.
        loadingFill1.scaleX = 1f
        loadingFill2.pivotX = 0f
        loadingFill2.scaleX = 1f

        applyUnlockedState()
    }
}
