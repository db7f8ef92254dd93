/*
 * Inflates a native ad layout into a NativeAdView, places it inside a FrameLayout at a size and
 * offset taken from the overlay config and clamped to fit, and fills its asset views from a
 * NativeAd. All placement happens at construction. The parent's size bounds the rect, or the real
 * display size if the parent has not been measured yet. With forcePortrait in a landscape parent,
 * the ad view is wrapped in a black container and turned -90°. render() binds text, icon and media
 * and registers those views with the NativeAdView, while show(), hide() and destroy() act on the
 * ad view and, when present, the rotation container.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer
import kotlin.math.max

class Layout(
    protected val nativeOverlay: UnityNativeOverlay,
    protected val layoutId: Int,
    protected val rootLayout: FrameLayout,
    protected val forcePortrait: Boolean = false
) : ILayout {

    protected val unityActivity: Activity = UnityPlayer.currentActivity
    /**
     * Inflated without a parent so init can choose its container; the layout's root must be a
     * NativeAdView or the cast throws.
     */
    protected val nativeAdView: NativeAdView =
        unityActivity.layoutInflater.inflate(layoutId, null, false) as NativeAdView

    /**
     * The headline, call-to-action and icon ids must exist in the layout, because a missing view
     * assigned to a non-null field fails construction; the nullable views are optional.
     */
    protected val headlineView: TextView = nativeAdView.findViewById(R.id.ad_headline)
    protected val bodyView: TextView? = nativeAdView.findViewById(R.id.ad_body)
    protected val advertiserView: TextView? = nativeAdView.findViewById(R.id.ad_advertiser)
    protected val callToActionView: Button = nativeAdView.findViewById(R.id.ad_call_to_action)
    protected val iconView: ImageView = nativeAdView.findViewById(R.id.ad_app_icon)
    protected val mediaView: MediaView? = nativeAdView.findViewById(R.id.media_view)

    /**
     * Optional view whose clicks are forwarded to the call-to-action button.
     */
    private val clickOverlay: View? = nativeAdView.findViewById(R.id.ad_click_overlay)
    private val quitLayoutContainer: ConstraintLayout? =
        nativeAdView.findViewById(R.id.quit_layout_container)

    /** Outer container used when the ad is re-oriented to portrait in a landscape app. */
    private val rotatedOuterContainer: FrameLayout?

    @Suppress("DEPRECATION")
    private fun realScreenSize(): Pair<Int, Int> {
        // Full (real) display size, used when rootLayout has not been measured yet.
        val wm = unityActivity.windowManager
        // API 30 and above reads the largest window bounds; older versions fall back to the
        // display's real metrics.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = wm.maximumWindowMetrics.bounds
            bounds.width() to bounds.height()
        } else {
            val dm = DisplayMetrics()
            wm.defaultDisplay.getRealMetrics(dm)
            dm.widthPixels to dm.heightPixels
        }
    }

    init {
        // Use the parent's size, or the real display size if it has not been laid out yet.
        val (parentW, parentH) = if (rootLayout.width > 0 && rootLayout.height > 0) {
            rootLayout.width to rootLayout.height
        } else {
            realScreenSize()
        }

        // Clamp the requested size/offset so the ad fits inside the parent.
        val reqWidth = nativeOverlay.width.toInt()
        val reqHeight = nativeOverlay.height.toInt()
        // Example: a 1920x1080 parent with a 600x400 request at (1500, 900) gives x clamped to
        // 0..1320 = 1320 and y to 0..680 = 680, so the rect ends at the parent's edges. coerceIn
        // throws if its upper bound is below its lower one, and max(0, …) keeps the bound at zero
        // or more.
        val width = reqWidth.coerceIn(0, parentW)
        val height = reqHeight.coerceIn(0, parentH)
        val x = nativeOverlay.x.toInt().coerceIn(0, max(0, parentW - width))
        val y = nativeOverlay.y.toInt().coerceIn(0, max(0, parentH - height))

        // With forcePortrait in a landscape parent, the ad is shown rotated by -90°.
        val rotate = forcePortrait && parentW > parentH

        if (rotate) {
            // Black container filling the requested rect; holds the click overlay and the
            // rotated ad view.
            val outer = FrameLayout(unityActivity).apply { setBackgroundColor(Color.BLACK) }
            rotatedOuterContainer = outer

            // A view can have only one parent, so the overlay is detached from the ad layout
            // before being added to the outer container, underneath the rotated wrapper.
            if (clickOverlay != null) {
                (clickOverlay.parent as? ViewGroup)?.removeView(clickOverlay)
                outer.addView(clickOverlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            }

            // Centered wrapper with swapped dimensions (width = req height, height = req width),
            // rotated -90° about its center; the ad view fills it.
            val inner = FrameLayout(unityActivity).apply {
                // For a 600x400 rect the wrapper is 400x600 and centered; turning it -90° about
                // its center gives a 600x400 footprint again, so the ad lays out in portrait
                // proportions.
                rotation = -90f
                pivotX = height / 2f
                pivotY = width / 2f
            }
            outer.addView(inner, FrameLayout.LayoutParams(height, width, Gravity.CENTER))
            inner.addView(nativeAdView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

            // The outer container, not the ad view, takes the clamped size and margins in the
            // parent.
            rootLayout.addView(
                outer,
                FrameLayout.LayoutParams(width, height).apply {
                    leftMargin = x
                    topMargin = y
                }
            )
        } else {
            // Assigned in both branches so the val is definitely initialized.
            rotatedOuterContainer = null
            rootLayout.addView(
                nativeAdView,
                FrameLayout.LayoutParams(width, height).apply {
                    leftMargin = x
                    topMargin = y
                }
            )
        }

        // Apply close button padding from the overlay config.
        quitLayoutContainer?.let {
            // The container's layout params must be margin params or the cast throws; reassigning
            // them makes the new margins take effect.
            val lp = it.layoutParams as ViewGroup.MarginLayoutParams
            lp.marginEnd = nativeOverlay.paddingEnd.toInt()
            lp.topMargin = nativeOverlay.paddingTop.toInt()
            it.layoutParams = lp
        }
    }

    override fun getAdView(): NativeAdView = nativeAdView

    override fun destroy() {
        // In the rotated path the ad view's parent is the inner wrapper, so both the ad view and
        // the outer container must be removed to detach everything from rootLayout.
        nativeAdView.mediaView?.setMediaContent(null)
        nativeAdView.clearFocusIfHeld()
        (nativeAdView.parent as? ViewGroup)?.removeView(nativeAdView)
        // Also detach the rotation wrapper (no-op in the normal orientation path).
        rotatedOuterContainer?.let { rootLayout.removeView(it) }
        nativeAdView.removeAllViews()
    }

    override fun hide() {
        nativeAdView.visibility = View.GONE
        rotatedOuterContainer?.visibility = View.GONE
    }

    override fun show() {
        // Each call raises a view within its own parent, in order: the root among its siblings,
        // the rotation container, the ad view, and last the close-button container so it draws
        // above the ad.
        rootLayout.bringToFront()
        rotatedOuterContainer?.bringToFront()
        nativeAdView.bringToFront()
        quitLayoutContainer?.bringToFront()
        // Both levels must be made visible, since hide() sets both to GONE.
        rotatedOuterContainer?.visibility = View.VISIBLE
        nativeAdView.visibility = View.VISIBLE
    }

    override fun render(nativeAd: NativeAd) {
        // Media is shown only when the ad has media content and the layout has a media view;
        // otherwise the media view is cleared and hidden.
        val hasMediaContent = nativeAd.mediaContent != null && mediaView != null

        headlineView.text = nativeAd.headline
        bodyView?.text = nativeAd.body
        advertiserView?.text = nativeAd.advertiser
        callToActionView.text = nativeAd.callToAction

        // A missing icon or drawable clears and hides the icon view so an earlier ad's image does
        // not remain.
        nativeAd.icon?.drawable?.let {
            iconView.setImageDrawable(it)
            iconView.visibility = View.VISIBLE
        } ?: run {
            iconView.setImageDrawable(null)
            iconView.visibility = View.GONE
        }

        if (hasMediaContent) {
            mediaView?.setMediaContent(nativeAd.mediaContent)
            mediaView?.visibility = View.VISIBLE
        } else {
            mediaView?.setMediaContent(null)
            mediaView?.visibility = View.GONE
        }

        // Optional views absent from the layout are registered as null.
        nativeAdView.headlineView   = headlineView
        nativeAdView.bodyView       = bodyView
        nativeAdView.callToActionView = callToActionView
        nativeAdView.iconView       = iconView
        nativeAdView.advertiserView = advertiserView

        // The media view is registered only when it shows content, matching the visibility chosen
        // above.
        if (hasMediaContent) {
            nativeAdView.mediaView = mediaView
        } else {
            nativeAdView.mediaView = null
        }

        // Taps anywhere on the overlay act as a tap on the call-to-action button.
        clickOverlay?.setOnClickListener { callToActionView.performClick() }

        // Posted to run after the updates above, raising the close-button container again so it
        // stays on top.
        quitLayoutContainer?.post { quitLayoutContainer.bringToFront() }
    }
}
