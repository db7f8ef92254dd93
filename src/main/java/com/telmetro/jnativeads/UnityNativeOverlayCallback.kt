package com.telmetro.jnativeads

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError

/** What UnityNativeOverlay tells its caller; Unity's C# side implements it. */
interface UnityNativeOverlayCallback {
    fun onLoadSucceed()

    fun onLoadFailed(error: LoadAdError)

    fun onImpression()

    fun onClicked()

    fun onClosed()

    fun onAdPaid(adValue: AdValue)
}
