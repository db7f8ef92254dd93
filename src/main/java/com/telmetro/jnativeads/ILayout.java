package com.telmetro.jnativeads;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * A template's ad view over the game. A Java interface, so that Kotlin callers read the getter as
 * the property adView.
 */
public interface ILayout {
    NativeAdView getAdView();

    void render(NativeAd nativeAd);

    void show();

    void hide();

    void destroy();
}
