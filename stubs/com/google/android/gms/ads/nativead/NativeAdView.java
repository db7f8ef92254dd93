// Stand-in for the Google Mobile Ads SDK's NativeAdView (no registry here serves the SDK). Binding
// an ad records its impression once; a click on a registered asset view reports an ad click.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private View iconView;
    private View advertiserView;
    private MediaView mediaView;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Asset views set after this call get no click listener, and any listener already on them is
     * replaced; the impression comes at binding, not when the ad is shown as in the SDK.
     */
    public void setNativeAd(NativeAd ad) {
        View[] assetViews = {headlineView, bodyView, callToActionView, iconView, advertiserView, mediaView};
        for (View view : assetViews) {
            if (view != null) view.setOnClickListener(clicked -> ad.recordClick());
        }
        ad.recordImpression();
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public View getIconView() {
        return iconView;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public View getAdvertiserView() {
        return advertiserView;
    }

    public void setAdvertiserView(View view) {
        advertiserView = view;
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }
}
