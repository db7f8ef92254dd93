// Stand-in for the Google Mobile Ads SDK's AdLoader and its ad server (no registry here serves the
// SDK, and an ad service is not rebuilt). loadAd answers on the main looper after it has returned:
// a unit ID of AdMob's form gets an ad made here, any other a LoadAdError.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import java.util.regex.Pattern;

public class AdLoader {
    private static final Pattern AD_UNIT_ID = Pattern.compile("ca-app-pub-\\d+/\\d+");
    private static int adsServed = 0;

    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdRequest request) {
        new Handler(builder.context.getMainLooper()).post(() -> {
            if (AD_UNIT_ID.matcher(builder.adUnitId).matches()) {
                adsServed++;
                builder.loadedListener.onNativeAdLoaded(
                        new NativeAd(builder.adUnitId, adsServed, builder.adListener));
            } else {
                builder.adListener.onAdFailedToLoad(
                        new LoadAdError("Invalid ad unit ID: " + builder.adUnitId));
            }
        });
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener loadedListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            loadedListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
