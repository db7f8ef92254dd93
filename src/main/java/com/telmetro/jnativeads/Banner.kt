/*
 * Places an inflated native ad layout as an overlay inside a Unity activity's root FrameLayout,
 * sized and positioned from the overlay's geometry. Construction inflates the layout, looks up the
 * asset views, takes the larger of the overlay size and an optional dp minimum, clamps the
 * position so the container stays on screen, and attaches it. render then fills the text and icon
 * and registers each view with the NativeAdView, setTheme recolors them, show and hide toggle
 * visibility, and destroy detaches everything. Minimum sizes depend only on a flag fixed at
 * construction.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer

open class Banner(
    protected val nativeOverlay: UnityNativeOverlay,
    protected val layoutId: Int,
    protected val rootLayout: FrameLayout,
    initialEnforceMinMediaSize: Boolean = false
) : ILayout {

    companion object {
        /**
         * Minimale Breite in dp für Native Ads ohne Media View.
         */
        private const val MIN_WIDTH_FOR_OTHER_ELEMENT_DP = 100f

        /**
         * Minimale Höhe in dp, wenn die Mindestgröße für den Media View erzwungen wird.
         */
        private const val ADMOB_MIN_MEDIA_VIEW_DP = 121f
    }

    protected val unityActivity: Activity = UnityPlayer.currentActivity

    /**
     * Inflated without a parent so the init block can attach it with its own FrameLayout params.
     */
    protected val adContainer: ConstraintLayout = unityActivity.layoutInflater.inflate(layoutId, null, false) as ConstraintLayout
    protected val nativeAdView: NativeAdView = adContainer.findViewById(R.id.native_ad_view)
    protected val headlineView: TextView = nativeAdView.findViewById(R.id.ad_headline)
    protected val bodyView: TextView = nativeAdView.findViewById(R.id.ad_body)
    protected val callToActionView: Button = nativeAdView.findViewById(R.id.ad_call_to_action)
    protected val iconView: ImageView = nativeAdView.findViewById(R.id.ad_app_icon)
    private val adLabelTopRight: TextView = nativeAdView.findViewById(R.id.ad_label_top_right)
    /**
     * Nullable because only some layouts contain this container; when it is absent the init block
     * skips its margins.
     */
    private val quitLayoutContainer: ConstraintLayout? = nativeAdView.findViewById(R.id.quit_layout_container)

    private val enforceMinMediaSize = initialEnforceMinMediaSize

    init {
        // Media content is not known yet, so the smaller no-media minimum is used for the width.
        // With the flag off both minimums are 0 and the overlay size is used unchanged.
        val containerWidthPx = Math.max(nativeOverlay.width.toInt(), minContainerWidthPx(hasMediaContent = false))
        val containerHeightPx = Math.max(nativeOverlay.height.toInt(), minContainerHeightPx(hasMediaContent = false))
        val (clampedLeft, clampedTop) = clampedMargins(containerWidthPx, containerHeightPx)
        val layoutParams = FrameLayout.LayoutParams(
            containerWidthPx,
            containerHeightPx
        ).apply {
            leftMargin = clampedLeft
            topMargin = clampedTop
        }
        rootLayout.addView(adContainer, layoutParams)
        // The overlay's end and top padding become the quit container's margins, which offsets it
        // from the ad's top-right corner.
        quitLayoutContainer?.let { container ->
            val params = container.layoutParams as ConstraintLayout.LayoutParams
            params.marginEnd = nativeOverlay.paddingEnd.toInt()
            params.topMargin = nativeOverlay.paddingTop.toInt()
            container.layoutParams = params
        }
    }

    private fun applyContainerMinSize(hasMediaContent: Boolean) {
        val layoutParams = adContainer.layoutParams as FrameLayout.LayoutParams
        val containerWidthPx = Math.max(nativeOverlay.width.toInt(), minContainerWidthPx(hasMediaContent))
        val containerHeightPx = Math.max(nativeOverlay.height.toInt(), minContainerHeightPx(hasMediaContent))
        val (clampedLeft, clampedTop) = clampedMargins(containerWidthPx, containerHeightPx)
        // Params are reassigned only when a value differs, because setting layoutParams requests a
        // new layout pass.
        if (layoutParams.width != containerWidthPx ||
            layoutParams.height != containerHeightPx ||
            layoutParams.leftMargin != clampedLeft ||
            layoutParams.topMargin != clampedTop
        ) {
            layoutParams.width = containerWidthPx
            layoutParams.height = containerHeightPx
            layoutParams.leftMargin = clampedLeft
            layoutParams.topMargin = clampedTop
            adContainer.layoutParams = layoutParams
        }
    }

    private fun applyThemeColors(backgroundColor: Int, textColor: Int) {
        nativeAdView.setBackgroundColor(backgroundColor)
        headlineView.setTextColor(textColor)
        bodyView.setTextColor(textColor)
    }

    private fun clampedMargins(widthPx: Int, heightPx: Int): Pair<Int, Int> {
        // Before the root layout has been measured its size reads 0, so the full display size is
        // used instead.
        val (screenWidthPx, screenHeightPx) = if (rootLayout.width > 0 && rootLayout.height > 0) {
            rootLayout.width to rootLayout.height
        } else {
            realScreenSize()
        }
        // Example: a 1080 px wide area, a 400 px container and x = 900 clamp to 680. A container
        // wider than the area has an upper bound of 0 and is pinned to the left edge.
        val left = nativeOverlay.x.toInt().coerceIn(0, maxOf(0, screenWidthPx - widthPx))
        val top = nativeOverlay.y.toInt().coerceIn(0, maxOf(0, screenHeightPx - heightPx))
        return left to top
    }

    private fun isColorLight(color: Int): Boolean {
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        // Weighted sum of the channels on a 0 to 1 scale. Mid-grey 128,128,128 gives about 0.502,
        // which counts as light and gets black text.
        val luminance = (0.299 * r + 0.587 * g + 0.114 * b) / 255
        return luminance >= 0.5
    }

    /**
     * The height minimum depends only on enforceMinMediaSize. At density 2 with the flag on it is
     * 242 px.
     */
    private fun minContainerHeightPx(hasMediaContent: Boolean): Int {
        val density = unityActivity.resources.displayMetrics.density
        val minSizeDp = if (enforceMinMediaSize) ADMOB_MIN_MEDIA_VIEW_DP else 0f
        return (minSizeDp * density).toInt()
    }

    /**
     * Returns the minimum container width in px.
     *
     * When enforceMinMediaSize is false no minimum is needed, so 0 is returned.
     */
    private fun minContainerWidthPx(hasMediaContent: Boolean): Int {
        val density = unityActivity.resources.displayMetrics.density
        if (!enforceMinMediaSize) return 0
        // At density 3 this yields 663 px with media and 300 px without.
        val minSizeDp = if (hasMediaContent) {
            221f
        } else {
            MIN_WIDTH_FOR_OTHER_ELEMENT_DP
        }
        return (minSizeDp * density).toInt()
    }

    private fun realScreenSize(): Pair<Int, Int> {
        val wm = unityActivity.windowManager
        // From API 30 the maximum window bounds are used. Older versions read the display's real
        // metrics, which include the system bars.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = wm.maximumWindowMetrics.bounds
            bounds.width() to bounds.height()
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealMetrics(metrics)
            metrics.widthPixels to metrics.heightPixels
        }
    }

    override fun destroy() {
        adContainer.clearFocusIfHeld()

        // Media content is detached before the views are removed and the container leaves the root
        // layout.
        nativeAdView.mediaView?.setMediaContent(null)
        nativeAdView.removeAllViews()
        rootLayout.removeView(adContainer)
    }

    override fun getAdView(): NativeAdView = nativeAdView
    override fun render(nativeAd: NativeAd) {
        headlineView.text = nativeAd.headline
        callToActionView.text = nativeAd.callToAction
        bodyView.visibility = View.VISIBLE
        bodyView.text = nativeAd.body

        // A missing icon clears any previous drawable, but the icon view is still made visible
        // below.
        iconView.setImageDrawable(nativeAd.icon?.drawable)

        headlineView.visibility = View.VISIBLE
        callToActionView.visibility = View.VISIBLE
        iconView.visibility = View.VISIBLE

        // Assigning each view to the NativeAdView registers it as that asset's view, which the ads
        // SDK uses for click handling.
        nativeAdView.headlineView = headlineView
        nativeAdView.callToActionView = callToActionView
        nativeAdView.iconView = iconView
        nativeAdView.bodyView = bodyView
    }

    fun setTheme(theme: BannerTheme) {
        when (theme) {
            BannerTheme.LIGHT -> applyThemeColors(Color.WHITE, Color.BLACK)
            BannerTheme.DARK -> applyThemeColors(Color.BLACK, Color.WHITE)
        }
    }
    fun setTheme(hexColor: String) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse. The text
        // color is picked to contrast with the background.
        val backgroundColor = Color.parseColor(hexColor)
        applyThemeColors(backgroundColor, if (isColorLight(backgroundColor)) Color.BLACK else Color.WHITE)
    }

    override fun show() {
        // This raises the root layout within its own parent, not the ad container within the root
        // layout.
        rootLayout.bringToFront()
        adContainer.visibility = View.VISIBLE
    }
    override fun hide() {
        adContainer.visibility = View.GONE
    }
}
