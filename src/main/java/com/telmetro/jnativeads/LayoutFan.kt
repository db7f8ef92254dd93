/*
 * Inflates a native ad layout into a NativeAdView and adds it to a FrameLayout at the overlay
 * config's size and offset exactly as given, with no clamping or rotation. render() fills the
 * headline, body, advertiser, call-to-action and icon and registers those views with the
 * NativeAdView, with no media view. show() raises and reveals the ad view, hide() sets it to GONE,
 * and destroy() clears media, detaches the view and empties it.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer

class LayoutFan(
    protected val nativeOverlay: UnityNativeOverlay,
    protected val layoutId: Int,
    protected val rootLayout: FrameLayout
) : ILayout {

    protected val unityActivity: Activity = UnityPlayer.currentActivity
    /**
     * The layout's root must be a NativeAdView or the cast throws; it is inflated without a parent
     * and attached in init.
     */
    protected val nativeAdView: NativeAdView =
        unityActivity.layoutInflater.inflate(layoutId, null, false) as NativeAdView

    /**
     * The headline, call-to-action and icon ids are required, since a missing view fails
     * construction; body and advertiser are optional.
     */
    protected val headlineView: TextView = nativeAdView.findViewById(R.id.ad_headline)
    protected val bodyView: TextView? = nativeAdView.findViewById(R.id.ad_body)
    protected val advertiserView: TextView? = nativeAdView.findViewById(R.id.ad_advertiser)
    protected val callToActionView: Button = nativeAdView.findViewById(R.id.ad_call_to_action)
    protected val iconView: ImageView = nativeAdView.findViewById(R.id.ad_app_icon)

    private val clickOverlay: View? = nativeAdView.findViewById(R.id.ad_click_overlay)
    private val quitLayoutContainer: ConstraintLayout? =
        nativeAdView.findViewById(R.id.quit_layout_container)

    init {
        // Size and margins are used as given, so a size larger than the parent or an offset past
        // its edge is passed through unchanged.
        val params = FrameLayout.LayoutParams(
            nativeOverlay.width.toInt(),
            nativeOverlay.height.toInt()
        )
        params.leftMargin = nativeOverlay.x.toInt()
        params.topMargin  = nativeOverlay.y.toInt()

        rootLayout.addView(nativeAdView, params)

        // Click forwarding is set once at construction rather than on each render().
        clickOverlay?.setOnClickListener { callToActionView.performClick() }

        // Apply close button padding from the overlay config.
        quitLayoutContainer?.let {
            // The close-button container must have ConstraintLayout params, or the cast throws.
            val lp = it.layoutParams as ConstraintLayout.LayoutParams
            lp.marginEnd = nativeOverlay.paddingEnd.toInt()
            lp.topMargin = nativeOverlay.paddingTop.toInt()
            it.layoutParams = lp
        }
    }

    override fun getAdView(): NativeAdView = nativeAdView

    override fun destroy() {
        nativeAdView.mediaView?.setMediaContent(null)
        // The ad view is a direct child of rootLayout here, so removing it from rootLayout
        // detaches it fully.
        rootLayout.removeView(nativeAdView)
        nativeAdView.removeAllViews()
    }

    override fun hide() {
        nativeAdView.visibility = View.GONE
    }

    override fun show() {
        rootLayout.bringToFront()
        // The close-button container is raised last so it draws above the other children of its
        // parent.
        nativeAdView.bringToFront()
        quitLayoutContainer?.bringToFront()
        nativeAdView.visibility = View.VISIBLE
    }

    override fun render(nativeAd: NativeAd) {
        Log.d("LayoutFan", "render() nativeAd")

        headlineView.text = nativeAd.headline
        bodyView?.text = nativeAd.body
        advertiserView?.text = nativeAd.advertiser
        callToActionView.text = nativeAd.callToAction

        // A missing icon clears and hides the icon view so an earlier ad's image does not remain.
        nativeAd.icon?.drawable?.let {
            iconView.setImageDrawable(it)
            iconView.visibility = View.VISIBLE
        } ?: run {
            iconView.setImageDrawable(null)
            iconView.visibility = View.GONE
        }

        nativeAdView.headlineView   = headlineView
        nativeAdView.bodyView       = bodyView
        nativeAdView.callToActionView = callToActionView
        nativeAdView.iconView       = iconView
        nativeAdView.advertiserView = advertiserView

        // Posted to run after the updates above, raising the close-button container again.
        quitLayoutContainer?.post { quitLayoutContainer.bringToFront() }
    }
}
