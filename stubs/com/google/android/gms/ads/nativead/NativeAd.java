// Stand-in for the Google Mobile Ads SDK's NativeAd (no registry here serves the SDK). Its texts
// are made from the unit ID and the running number of the ads served; its icon and media are
// solid colours. NativeAdView reports its impression, with a paid event of 0 micros, and clicks.
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;

public class NativeAd {
    private static final int[] COLORS = {Color.RED, Color.BLUE, Color.GREEN, Color.MAGENTA};

    private final String headline;
    private final String body;
    private final String advertiser;
    private final String callToAction;
    private final Image icon;
    private final MediaContent mediaContent;
    private final AdListener adListener;
    private OnPaidEventListener paidEventListener;
    private boolean impressionRecorded = false;
    private boolean destroyed = false;

    /**
     * Unlike the SDK, where NativeAd is abstract and comes only from the loader, this stub has a
     * public constructor.
     */
    public NativeAd(String adUnitId, int number, AdListener adListener) {
        headline = "Ad " + number + " of " + adUnitId;
        body = "Body of ad " + number;
        advertiser = "Advertiser " + number;
        callToAction = "Install " + number;
        // The colour cycles with the running number: ad 5 gives 5 % 4 = 1, so blue.
        int color = COLORS[number % COLORS.length];
        icon = new Image(new ColorDrawable(color));
        mediaContent = new MediaContent(new ColorDrawable(color));
        this.adListener = adListener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public Image getIcon() {
        return icon;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidEventListener = listener;
    }

    /**
     * Here destroy only sets a flag that stops later impression and click callbacks.
     */
    public void destroy() {
        destroyed = true;
    }

    void recordImpression() {
        if (impressionRecorded || destroyed) return;
        impressionRecorded = true;
        adListener.onAdImpression();
        if (paidEventListener != null) paidEventListener.onPaidEvent(new AdValue(0));
    }

    void recordClick() {
        if (!destroyed) adListener.onAdClicked();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public static class Image {
        private final Drawable drawable;

        Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
