/*
 * Loads Google native ads for a Unity activity and draws them in an overlay whose layout and close
 * control are picked from the template and quitType strings. load, show, hide, destroy,
 * setRefreshTime, setBannerTheme and onApplicationPause post their work to the UI thread, where
 * the ad callbacks and handler timers also run; reloadNow, cancelReload and onQuitRequested run on
 * the caller's thread. A load() cycle fetches the primary ad and, in multi-ad mode, the extra
 * slots. It reports success on the first ad to arrive, or failure once every attempt has failed,
 * and a show() that came too early waits in pendingShow until then. While showing, a single ad
 * refreshes on a timer capped at 30 seconds and after clicks, whereas a multi-ad sequence never
 * refreshes and instead steps from slot to slot on quit or click, hiding after the last. destroy()
 * sets a flag that every later successful load checks, so ads arriving afterwards are destroyed at
 * once.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer
import kotlin.math.min

/**
 * Slot numbers are 1-based: slot 1 is the primary unit held in currentNativeAd, and slots 2 and 3
 * come from the extra IDs and wait in upcomingAds until shown.
 */
class UnityNativeOverlay
/**
 * Each generated overload leaves out one more defaulted parameter, starting from reloadOnClick, so
 * the shortest omits all four defaulted ones including refresh.
 */
@JvmOverloads
constructor(
        internal val callback: UnityNativeOverlayCallback,
        private val unitID: String, // can be a single ID or multiple IDs separated by '_'
        private var refresh: Long = 30, // second
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        private val template: String,
        private val quitType: String,
        val paddingStart: Float,
        val paddingEnd: Float,
        val paddingTop: Float,
        val paddingBottom: Float,
        private val forcePortrait: Boolean = true,
        private val timeClose: Int = 3,
        internal val reloadOnClick: Boolean = true, // when true, reload new native ad after user clicks
) {

    val layoutByAdapter = false
    internal val tag = "UnityNativeOverlay"
    // Built in init from template; ads are rendered, shown and hidden through it, and reading it
    // before the init task has run throws.
    private lateinit var layout: ILayout
    // Built from layout.adView in init; receives click, show, pause and destroy events and, when
    // it is an InterClose2, the sequence counters.
    internal lateinit var quitMethod: IQuitMethod

    // All reload and click-fallback timers are posted here, so they run on the main thread
    // alongside the ad callbacks.
    private val mainHandler = Handler(Looper.getMainLooper())
    // The pending refresh or click reload; scheduleReload, scheduleClickReload and cancelReload
    // replace or clear it, so at most one is tracked.
    private var reloadRunnable: Runnable? = null
    private var clickAdvanceFallbackRunnable: Runnable? = null
    private var isShowing: Boolean = false
    private var isPaused: Boolean = false
    // True while the primary or a reload request is in flight; load() and reloadNow() skip while
    // it is set. Extra slots use isLoadingUpcoming instead.
    internal var isLoading: Boolean = false
    // Set for 1 s after a reload succeeds; a reloadNow during that window only re-arms the timer,
    // e.g. a click reload landing 300 ms after a refresh becomes a later refresh.
    private var isNewAdReloaded: Boolean = false
    /** true once the currently-shown ad has been displayed via setNativeAd. */
    private var currentAdShown: Boolean = false
    // Ad on screen or the primary waiting to be shown; peekAd(1) returns it, and after a sequence
    // advances it holds the later slot's ad.
    private var currentNativeAd: NativeAd? = null
    internal var isDestroyed: Boolean = false
    // Makes each load() cycle report onLoadSucceed or onLoadFailed once; reset at the start of
    // every cycle.
    private var hasReportedLoadResult: Boolean = false

    // Set by show() when nothing is ready; reportSuccessOnce then shows the first ad to arrive.
    // hide() and destroy() drop it.
    private var pendingShow: Boolean = false
    // Carries a click reload that a pause cancelled over to the next resume.
    private var pendingClickReloadOnResume: Boolean = false
    // True only while the queued reload came from scheduleClickReload; cancelReload clears it.
    private var isScheduledReloadFromClick: Boolean = false
    // Set on a multi-ad click so the sequence advances on resume or by the 250 ms fallback;
    // onQuitRequested clears it.
    internal var pendingAdvanceOnResume: Boolean = false
    // Null means nothing waits; otherwise resume calls showUnlocked for true or onShow for false
    // instead of onPause(false).
    private var pendingUnlockedOnResume: Boolean? = null

    // --- Multi-ad ("inter2" with 2 or 3 '_'-separated unit IDs) ---
    private val unityActivity: Activity = UnityPlayer.currentActivity
    // Example: quitType inter2 with unitID "a_ b__c" gives [a, b, c], since parts are trimmed and
    // blank ones dropped. Any other quitType gives an empty list.
    private val multiAdUnitIds: List<String> =
            if (quitType == "inter2") {
                        unitID.split("_").map { it.trim() }.filter { it.isNotEmpty() }
                    } else {
                        emptyList()
                    }
    // With one ID, or four or more, this is false and the whole unitID string, underscores
    // included, is requested as the single unit.
    internal val isMultiAd: Boolean = multiAdUnitIds.size in 2..3
    private val primaryUnitId: String = if (isMultiAd) multiAdUnitIds[0] else unitID
    // Whether slot 1 has loaded in this cycle; slotSurvived counts slot 1 only when this is set.
    private var primaryLoadSucceeded = false
    // 1-based slot now on screen; advancing searches from the slot after it.
    private var currentAdSlot: Int = 1
    // Slot that showAd started from; counter positions and totals count from here, so slots passed
    // over before the first show are left out.
    private var firstShownSlot: Int = 1
    // Indexed by slot - 1; index 0 never receives an ad since slot 1 lives in currentNativeAd. A
    // late primary is appended here, growing the list past the ID count until the next load()
    // trims it.
    private val upcomingAds: MutableList<NativeAd?> = MutableList(multiAdUnitIds.size) { null }
    // Per-slot flag that stops a second request for a slot while one is in flight.
    private val isLoadingUpcoming: MutableList<Boolean> = MutableList(multiAdUnitIds.size) { false }
    // Marks slots whose request failed this cycle; kept the same length as upcomingAds so
    // slotSurvived can index it.
    private val slotFailed: MutableList<Boolean> = MutableList(multiAdUnitIds.size) { false }
    // Counts finished slot requests this cycle, successes and failures alike; onSlotFailed
    // compares it with the slot total.
    private var slotsAttempted: Int = 0

    // Runs on the UI thread to establish the layout and quit method, then hides the layout.
    init {
        // runOnUiThread runs this at once when already on the UI thread and otherwise queues it,
        // so until it runs layout and quitMethod are uninitialized.
        unityActivity.runOnUiThread {
            // When the constructor runs off the UI thread, an unknown template throws on the UI
            // thread rather than in the caller.
            layout =
                    when (template) {
                        "portrait" ->
                                Layout(
                                        this,
                                        R.layout.native_portrait,
                                        LayoutManager.other,
                                        forcePortrait
                                )
                        "landscape" ->
                                Layout(this, R.layout.native_landscape_2, LayoutManager.other)
                        "fullscreen2" -> Layout(this, R.layout.native_landscape, LayoutManager.other)
                        "landscape_2" ->
                                Layout(this, R.layout.native_fullscreen_media_2, LayoutManager.other)
                        "landscape_3" ->
                                Layout(this, R.layout.native_landscape_fan, LayoutManager.other)
                        "landscape_4" ->
                                Layout(this, R.layout.native_landscape_banner, LayoutManager.other)
                        "fullscreen" ->
                                Layout(this, R.layout.native_fullscreen_media, LayoutManager.other)
                        "banner" -> Banner(this, R.layout.native_banner_legacy, LayoutManager.banner, false)
                        else -> throw IllegalArgumentException("Invalid template: $template")
                    }
            // Must follow layout creation because the quit method is bound to layout.adView.
            quitMethod = createQuitMethod(layout.adView)
            // Starts hidden until showAd calls layout.show().
            layout.hide()
        }
    }

    // Any other quitType falls back to NoneClose.
    private fun createQuitMethod(adView: NativeAdView): IQuitMethod {
        return when (quitType) {
            "native" -> NativeClose(this, adView)
            "inter" -> InterClose(this, adView, timeClose)
            "inter2" -> InterClose2(this, adView)
            "inter3" -> InterClose3(this, adView)
            else -> NoneClose()
        }
    }

    // Builds fresh options for every loader: AdChoices at top right for the banner template and
    // bottom right otherwise, with video starting muted and without custom controls or
    // click-to-expand.
    private fun getNativeAdOptions(): NativeAdOptions {
        val adChoicePlacement = if (template == "banner") {
                NativeAdOptions.ADCHOICES_TOP_RIGHT
            } else {
                NativeAdOptions.ADCHOICES_BOTTOM_RIGHT
            }
        val builder = NativeAdOptions.Builder().setAdChoicesPlacement(adChoicePlacement)
        val videoOptions = VideoOptions.Builder()
                .setStartMuted(true)
                .setCustomControlsRequested(false)
                .setClickToExpandRequested(false)
                .build()
        builder.setVideoOptions(videoOptions)
        return builder.build()
    }

    fun load() {
        unityActivity.runOnUiThread {
            if (isDestroyed) {
                Log.d(tag, "load() called after destroy(), skip.")
                return@runOnUiThread
            }
            // Ignore a duplicate/racing load while one is already in flight.
            if (isLoading) {
                Log.d(tag, "load() already in progress, skip.")
                return@runOnUiThread
            }
            // Avoid re-requesting a new ad while the current one on screen is still showing.
            if (isShowing) {
                Log.d(tag, "load() called while already showing, skip.")
                return@runOnUiThread
            }
            // Skip if an ad is already loaded but has not been shown yet.
            if (currentNativeAd != null && !currentAdShown) {
                Log.d(tag, "load() called with an ad already loaded and unshown, skip.")
                return@runOnUiThread
            }

            // Flags and counters are reset before any request starts, so a slot reused below
            // already counts toward this cycle.
            isLoading = true
            hasReportedLoadResult = false
            slotsAttempted = 0
            primaryLoadSucceeded = false

            // A new cycle starts the sequence at slot 1 again.
            firstShownSlot = 1
            currentAdSlot = 1
            // Drops and destroys primaries appended during the previous cycle so both lists match
            // the ID count again, e.g. three IDs and a list of four removes one entry.
            while (upcomingAds.size > multiAdUnitIds.size) {
                upcomingAds.removeAt(upcomingAds.size - 1)?.destroy()
            }
            while (slotFailed.size > multiAdUnitIds.size) {
                slotFailed.removeAt(slotFailed.size - 1)
            }
            // Failures of the last cycle are forgotten so slotSurvived counts every slot again.
            for (i in slotFailed.indices) {
                slotFailed[i] = false
            }

            if (isMultiAd) {
                for (slot in 2..multiAdUnitIds.size) {
                    // A slot still holding its ad is not fetched again but counts as loaded.
                    if (upcomingAds[slot - 1] != null) onSlotLoaded()
                    // loadUpcomingAd returns early for a slot that still holds its ad or is
                    // already loading.
                    loadUpcomingAd(slot)
                }
            }

            // Primary request. Success and failure both clear isLoading before the destroy check,
            // so the flag is reset even after destroy().
            val adLoader = AdLoader.Builder(unityActivity, primaryUnitId).forNativeAd { ad: NativeAd ->
                isLoading = false

                if (isDestroyed) {
                    ad.destroy()
                    return@forNativeAd
                }

                Log.d(tag, "Native Ad First Loaded successfully.")

                // Paid events from every ad this overlay loads go to the same callback.
                ad.setOnPaidEventListener { adValue -> callback.onAdPaid(adValue) }

                primaryLoadSucceeded = true
                // If a sequence is already showing a later slot, the primary joins the end of the
                // sequence as a new slot instead of replacing the ad on screen; slotFailed grows
                // with it to keep indices aligned.
                if (isMultiAd && currentAdSlot != 1) {
                    upcomingAds.add(ad)
                    slotFailed.add(false)
                    // While showing, the counter and close control learn the longer sequence, e.g.
                    // three IDs shown from slot 2 go from 1 of 2 to 1 of 3.
                    if (isShowing) {
                        (quitMethod as? InterClose2)?.refreshSequenceLength(actualSequenceLength())
                        updateAdSlotLabel()
                    }
                } else {
                    // Destroys the earlier ad before replacing it, so each cycle holds at most one
                    // primary ad. When show() already put the earlier ad on screen, this one
                    // replaces it there.
                    currentNativeAd?.destroy()
                    currentNativeAd = ad
                    // Counts as shown only when it goes straight onto the screen; otherwise load()
                    // keeps skipping while it waits.
                    currentAdShown = isShowing
                    if (isShowing) {
                        layout.render(ad)
                        layout.adView.setNativeAd(ad)
                    }
                }

                // Reached on either branch, so the first primary can also trigger a pending show.
                onSlotLoaded()
            }.withAdListener(object : AdListener() {
                // A multi-ad click waits to advance, via resume or the 250 ms fallback; a single
                // ad schedules a reload 250 ms later if reloadOnClick allows.
                override fun onAdClicked() {
                    quitMethod.onAdClicked()
                    callback.onClicked()

                    if (isMultiAd) {
                        pendingAdvanceOnResume = true
                        scheduleClickAdvanceFallback()
                    } else if (reloadOnClick) {
                        scheduleClickReload(250, "onAdClicked")
                    }
                }

                // The failure counts as one finished slot; onLoadFailed fires only once all slots
                // have finished without any success.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    isLoading = false
                    if (isDestroyed) return
                    Log.d(tag, "Native Ad failed to load: ${adError.message}")
                    onSlotFailed(adError)
                }
                override fun onAdImpression() {
                    Log.d(tag, "Native onAdImpression $callback")
                    callback.onImpression()
                }
            }).withNativeAdOptions(getNativeAdOptions()).build()
            adLoader.loadAd(AdRequest.Builder().build())
            Log.d(tag, "Native Ad First loading...")
        }
    }

    private fun scheduleReload(time: Long, from: String) {
        // Replaces any pending reload with a reloadNow after [time] ms; a sequence never refreshes.
        cancelReload()
        if (isMultiAd) {
            Log.d(tag, "$from → multi-ad sequence, auto-refresh disabled, skip.")
            return
        }
        // The runnable is kept so cancelReload can remove it later.
        reloadRunnable = Runnable { reloadNow(from) }.also { mainHandler.postDelayed(it, time) }
    }

    // An ad still held from before hide() counts as ready, since hide() does not clear
    // currentNativeAd; with none ready the first successful load calls showAd.
    fun show() {
        unityActivity.runOnUiThread {
            if (findReadySlotFrom(1) == null) {
                Log.d(tag, "show() called before a native ad was loaded, will show once ready")
                pendingShow = true
                return@runOnUiThread
            }
            pendingShow = false
            showAd()
        }
    }

    // Hiding keeps the loaded ads; onClosed fires only if something was showing, so repeated
    // hide() calls report once.
    fun hide() {
        unityActivity.runOnUiThread {
            layout.hide()
            cancelReload()
            cancelClickAdvanceFallback()
            if (isShowing) callback.onClosed()
            isShowing = false
            pendingShow = false
            // Reset pause state together with the shown state.
            isPaused = false
            pendingUnlockedOnResume = null
        }
    }

    // The new value is stored even after destroy, but only a showing overlay re-arms its timer,
    // capped at 30 s: 10 gives 10000 ms, 90 gives 30000 ms.
    fun setRefreshTime(seconds: Long) {
        unityActivity.runOnUiThread {
            refresh = seconds
            if (isDestroyed) return@runOnUiThread
            if (isShowing) {
                scheduleReload(min(seconds, 30) * 1000, "OnRefreshTimeChanged")
            }
        }
    }

    // Only a Banner layout accepts themes; other templates ignore the call. A value starting with
    // # is passed as a colour and falls back to DARK if setTheme rejects it; any name other than
    // light gives DARK.
    fun setBannerTheme(theme: String) {
        unityActivity.runOnUiThread {
            val banner = layout as? Banner ?: return@runOnUiThread
            if (theme.startsWith("#")) {
                try {
                    banner.setTheme(theme)
                } catch (e: IllegalArgumentException) {
                    Log.w(tag, "Invalid hex_color for banner theme: $theme")
                    banner.setTheme(BannerTheme.DARK)
                }
            } else {
                when (theme.lowercase()) {
                    "light" -> banner.setTheme(BannerTheme.LIGHT)
                    "dark" -> banner.setTheme(BannerTheme.DARK)
                    else -> banner.setTheme(BannerTheme.DARK)
                }
            }
        }
    }

    // Set on the close classes themselves, not on this overlay's quitMethod, so it does not touch
    // the lateinit fields and ignores quitType.
    fun setQuitButtonScale(scale: Float) {
        InterClose.setQuitButtonScale(scale)
        InterClose2.setQuitButtonScale(scale)
        InterClose3.setQuitButtonScale(scale)
        NativeClose.setQuitButtonScale(scale)
    }

    // InterClose is not given a circle scale here; the other three close types are.
    fun setQuitButtonCoverScale(scale: Float) {
        InterClose2.setQuitButtonCircleScale(scale)
        InterClose3.setQuitButtonCircleScale(scale)
        NativeClose.setQuitButtonCircleScale(scale)
    }

    // Also reached from resume and the click fallback. Clearing the advance flag and fallback
    // first keeps a later resume or the 250 ms timer from stepping a second time; a single ad
    // simply hides, a sequence shows its next ready slot or hides after the last.
    fun onQuitRequested() {
        pendingAdvanceOnResume = false
        cancelClickAdvanceFallback()
        if (!isMultiAd) {
            hide()
            return
        }
        advanceToNextAdOrClose()
    }

    // On resume no replacement is fetched immediately; a reload only starts from the pending
    // click-reload timer, the refresh timer armed again here, or an explicit reloadNow() call.
    fun onApplicationPause(pause: Boolean) {
        // Ignored unless showing, so pausing or resuming a hidden overlay leaves timers alone.
        unityActivity.runOnUiThread {
            if (!isShowing) return@runOnUiThread
            if (isDestroyed) return@runOnUiThread

            // isPaused lets the click fallback tell that the click left the app.
            isPaused = pause
            if (pause) {
                cancelClickAdvanceFallback()
                quitMethod.onPause(true)
                // A user click leaves the app, which fires onPause here. The timed reload this
                // click scheduled is cancelled below; reschedule it on resume.
                if (isScheduledReloadFromClick) pendingClickReloadOnResume = true
                // Must come after the check above, since cancelReload clears
                // isScheduledReloadFromClick.
                cancelReload()
            } else if (pendingAdvanceOnResume) {
                onQuitRequested()
            } else {
                val unlockedNow = pendingUnlockedOnResume
                if (unlockedNow != null) {
                    pendingUnlockedOnResume = null
                    if (unlockedNow) {
                        quitMethod.showUnlocked()
                    } else {
                        quitMethod.onShow()
                    }
                } else {
                    quitMethod.onPause(false)
                }
                if (pendingClickReloadOnResume) {
                    pendingClickReloadOnResume = false
                    // Priority click-reload; don't also arm the periodic timer.
                    scheduleClickReload(250, "onAdClickedResume")
                } else {
                    scheduleReload(min(refresh, 30) * 1000, "OnResume")
                }
            }
        }
    }

    /**
     * @param from label used in logs.
     * @param allowReload when false, no reload timer is armed after the reload or a debounced
     * call. Manual callers leave it true.
     */
    fun reloadNow(from: String = "ManualReload", allowReload: Boolean = true) {
        if (isMultiAd) {
            Log.d(tag, "$from → multi-ad sequence, manual reload disabled, skip.")
            return
        }
        if (isNewAdReloaded) {
            if (allowReload && isShowing) {
                scheduleReload(min(refresh, 30) * 1000, "$from-Debounced")
            }
            return
        }
        // Any queued reload is dropped so this request is the only one.
        cancelReload()
        if (isDestroyed) {
            Log.d(tag, "$from → called after destroy(), skip.")
            return
        }
        if (isLoading) {
            Log.d(tag, "$from → Reload already in progress, skip.")
            return
        }
        isLoading = true
        Log.d(tag, "$from → Reloading native ad instantly...")

        val adLoader =
                AdLoader.Builder(unityActivity, primaryUnitId).forNativeAd { ad: NativeAd ->
                    isLoading = false

                    if (isDestroyed) {
                        ad.destroy()
                        return@forNativeAd
                    }
                    Log.d(tag, "$from → Reload success: ${ad.headline}")

                    ad.setOnPaidEventListener { adValue -> callback.onAdPaid(adValue) }
                    // Opens the 1 s debounce window in which further reloadNow calls only re-arm
                    // the timer.
                    isNewAdReloaded = true
                    mainHandler.postDelayed({ isNewAdReloaded = false }, 1000)
                    // The old ad is destroyed right before the new one takes its place on the
                    // view.
                    currentNativeAd?.destroy()
                    currentNativeAd = ad
                    currentAdShown = true
                    layout.render(ad)
                    layout.adView.setNativeAd(ad)
                    if (layoutByAdapter && isShowing) layout.show()

                    // Re-arming only while showing keeps the cycle going: show, wait up to 30 s,
                    // reload, repeat.
                    if (allowReload && isShowing) {
                        scheduleReload(min(refresh, 30) * 1000, "AfterManualReload")
                    }
                }.withAdListener(
                        object : AdListener() {
                            override fun onAdImpression() {
                                callback.onImpression()
                            }
                            override fun onAdClicked() {
                                quitMethod.onAdClicked()
                                callback.onClicked()

                                if (isMultiAd) {
                                    pendingAdvanceOnResume = true
                                    scheduleClickAdvanceFallback()
                                } else if (reloadOnClick) {
                                    scheduleClickReload(250, "onAdClicked")
                                }
                            }

                            // A failed reload keeps the old ad and, while showing, retries after a
                            // fixed 30 s regardless of refresh.
                            override fun onAdFailedToLoad(adError: LoadAdError) {
                                isLoading = false
                                if (isDestroyed) return
                                Log.w(tag, "$from → Reload failed: ${adError.message}")

                                if (isShowing) {
                                    scheduleReload(30000, "RetryAfterManualReloadFail")
                                }
                            }
                        }
                ).withNativeAdOptions(getNativeAdOptions()).build()

        adLoader.loadAd(AdRequest.Builder().build())
        Log.d(tag, "$from Reloading...")
    }

    // Also clears the click-reload flag, so code that needs it must read it first.
    fun cancelReload() {
        reloadRunnable?.let { mainHandler.removeCallbacks(it) }
        reloadRunnable = null
        isScheduledReloadFromClick = false
    }

    // isDestroyed is set first so loads still in flight destroy their ads on arrival; quitMethod
    // and layout are torn down before the ads they display.
    fun destroy() {
        unityActivity.runOnUiThread {
            isDestroyed = true
            cancelReload()
            cancelClickAdvanceFallback()
            isShowing = false
            isLoading = false
            pendingShow = false
            pendingUnlockedOnResume = null
            quitMethod.destroy()
            layout.destroy()
            currentNativeAd?.destroy()
            currentNativeAd = null
            for (i in upcomingAds.indices) {
                upcomingAds[i]?.destroy()
                upcomingAds[i] = null
            }
        }
    }

    // Counts the slot and reports success for the first one to arrive in the cycle.
    private fun onSlotLoaded() {
        slotsAttempted++
        reportSuccessOnce()
    }

    // Example with three IDs: slots 2 and 3 fail, then the primary fails; the third failure brings
    // slotsAttempted to 3 and onLoadFailed gets that last error. After a success has been
    // reported, later failures are ignored.
    private fun onSlotFailed(error: LoadAdError) {
        slotsAttempted++
        if (hasReportedLoadResult) return
        val total = if (isMultiAd) multiAdUnitIds.size else 1
        if (slotsAttempted >= total) {
            hasReportedLoadResult = true
            callback.onLoadFailed(error)
        }
    }

    // A show() that arrived before any ad is carried out here, right after onLoadSucceed.
    private fun reportSuccessOnce() {
        if (hasReportedLoadResult) return
        hasReportedLoadResult = true
        callback.onLoadSucceed()
        if (pendingShow) {
            pendingShow = false
            showAd()
        }
    }

    /** Shows the next ready ad of the sequence, or hides the overlay when none is left. */
    private fun advanceToNextAdOrClose() {
        // Skips failed or still-loading slots, e.g. with slot 2 failed, slot 1 moves straight to
        // 3.
        val nextReadySlot = findReadySlotFrom(currentAdSlot + 1)
        if (nextReadySlot == null) {
            hide()
            return
        }
        val nextAd = peekAd(nextReadySlot) ?: return

        val previousAd = currentNativeAd
        // The slot entry is cleared so the ad is held only in currentNativeAd from now on.
        upcomingAds[nextReadySlot - 1] = null
        currentAdSlot = nextReadySlot
        currentNativeAd = nextAd
        layout.render(nextAd)
        layout.adView.setNativeAd(nextAd)
        updateAdSlotLabel()
        // The previous ad is destroyed only after the view holds the new one.
        previousAd?.destroy()
        (quitMethod as? InterClose2)?.setTotalAdsInSequence(actualSequenceLength())
        (quitMethod as? InterClose2)?.setActiveSlot(displayPositionForSlot(currentAdSlot))
        quitMethod.onShow()
    }

    private fun cancelClickAdvanceFallback() {
        clickAdvanceFallbackRunnable?.let { mainHandler.removeCallbacks(it) }
        clickAdvanceFallbackRunnable = null
    }

    /** Schedules a reload [time] ms after a user click, replacing any pending reload. */
    internal fun scheduleClickReload(time: Long, from: String) {
        cancelReload()
        // Marks the pending reload as click-driven so a pause can carry it over to resume.
        isScheduledReloadFromClick = true
        reloadRunnable = Runnable { reloadNow(from, allowReload = true) }.also {
            mainHandler.postDelayed(it, time)
        }
    }

    // Requests the ad for one extra slot; out-of-range slots, a slot already loading or holding an
    // ad, and a destroyed overlay are skipped.
    private fun loadUpcomingAd(slot: Int) {
        val slotIndex = slot - 1
        if (slotIndex !in upcomingAds.indices) return
        if (isLoadingUpcoming[slotIndex] || upcomingAds[slotIndex] != null || isDestroyed) return

        isLoadingUpcoming[slotIndex] = true
        val unitId = multiAdUnitIds[slotIndex]
        val adLoader = AdLoader.Builder(unityActivity, unitId).forNativeAd { ad: NativeAd ->
            isLoadingUpcoming[slotIndex] = false

            if (isDestroyed) {
                ad.destroy()
                return@forNativeAd
            }
            Log.d(tag, "Multi-ad slot $slot loaded successfully.")
            ad.setOnPaidEventListener { adValue -> callback.onAdPaid(adValue) }
            // Stored, not shown: the slot waits until a show or advance reaches it.
            upcomingAds[slotIndex] = ad
            onSlotLoaded()
        }.withAdListener(object : AdListener() {
            override fun onAdClicked() {
                quitMethod.onAdClicked()
                callback.onClicked()
                // Clicking an extra-slot ad always arms the advance, whatever reloadOnClick says.
                pendingAdvanceOnResume = true
                scheduleClickAdvanceFallback()
            }

            // Marks the slot failed so counters drop it; while showing, the label and close
            // control shrink at once, e.g. 1 of 3 becomes 1 of 2.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                isLoadingUpcoming[slotIndex] = false
                Log.w(tag, "Multi-ad slot $slot failed to load: ${adError.message}")
                slotFailed[slotIndex] = true
                if (isShowing) {
                    (quitMethod as? InterClose2)?.refreshSequenceLength(actualSequenceLength())
                    updateAdSlotLabel()
                }
                onSlotFailed(adError)
            }

            override fun onAdImpression() {
                callback.onImpression()
            }
        }).withNativeAdOptions(getNativeAdOptions()).build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    /** After a click, advances to the next ready ad if the app was not paused within 250 ms. */
    private fun scheduleClickAdvanceFallback() {
        cancelClickAdvanceFallback()
        clickAdvanceFallbackRunnable = Runnable {
            clickAdvanceFallbackRunnable = null
            // A pause cancels this runnable and sets isPaused, so it fires only when the click
            // kept the app in front; with no next ready slot it does nothing and the advance waits
            // for quit or resume.
            if (!isPaused && pendingAdvanceOnResume) {
                val nextSlot = findReadySlotFrom(currentAdSlot + 1)
                if (nextSlot != null) onQuitRequested()
            }
        }.also { mainHandler.postDelayed(it, 250) }
    }

    // Returns the lowest slot from firstSlot on that holds an ad. A single ad checks only slot 1,
    // so asking from slot 2 gives an empty range and null.
    private fun findReadySlotFrom(firstSlot: Int): Int? {
        val lastSlot = if (isMultiAd) upcomingAds.size else 1
        for (slot in firstSlot..lastSlot) {
            if (peekAd(slot) != null) return slot
        }
        return null
    }

    // getOrNull makes any slot past the end of the list read as empty.
    private fun peekAd(slot: Int): NativeAd? {
        return if (slot == 1) currentNativeAd else upcomingAds.getOrNull(slot - 1)
    }

    // Takes the first ready slot, moving a later slot's ad into currentNativeAd, then arms the
    // refresh timer (which returns without arming for sequences) before showing the layout.
    private fun showAd() {
        val firstReadySlot = findReadySlotFrom(1) ?: return
        val ad = peekAd(firstReadySlot) ?: return
        if (firstReadySlot != 1) {
            upcomingAds[firstReadySlot - 1] = null
        }
        currentAdSlot = firstReadySlot
        firstShownSlot = firstReadySlot
        currentNativeAd = ad
        isShowing = true
        currentAdShown = true
        layout.render(ad)
        layout.adView.setNativeAd(ad)
        if (isMultiAd) {
            (quitMethod as? InterClose2)?.setTotalAdsInSequence(actualSequenceLength())
            (quitMethod as? InterClose2)?.setActiveSlot(displayPositionForSlot(currentAdSlot))
            updateAdSlotLabel()
        }
        quitMethod.onShow()
        scheduleReload(min(refresh, 30) * 1000, "OnShow")
        layout.show()
    }

    // A slot that has not finished yet still counts as surviving, except slot 1, which counts only
    // after it has loaded.
    private fun slotSurvived(slot: Int): Boolean {
        return if (slot == 1) primaryLoadSucceeded else slotFailed.getOrNull(slot - 1) != true
    }

    /** Position of [slot] within the ads that actually survived, from the first shown slot. */
    private fun displayPositionForSlot(slot: Int): Int {
        var position = 0
        // Example: first shown slot 1, slot 2 failed, current slot 3 gives position 2.
        for (s in firstShownSlot..slot) {
            if (slotSurvived(s)) position++
        }
        return position
    }

    /** Ads now surviving from [firstShownSlot] to the end. */
    private fun actualSequenceLength(): Int {
        if (!isMultiAd) return 1
        var count = 0
        // Example: three IDs shown from slot 2 with nothing failed gives 2; a late primary
        // appended as slot 4 makes it 3.
        for (slot in firstShownSlot..upcomingAds.size) {
            if (slotSurvived(slot)) count++
        }
        return count
    }

    private fun updateAdSlotLabel() {
        // Only layouts containing the ad_slot_counter view get the label, e.g. "2 of 3"; others
        // are left unchanged.
        val counter = layout.adView.findViewById<TextView>(R.id.ad_slot_counter) ?: return
        val active = displayPositionForSlot(currentAdSlot)
        val total = actualSequenceLength()
        counter.text = "$active of $total"
        counter.visibility = View.VISIBLE
    }
}
