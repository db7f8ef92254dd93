// Stand-in for the Google Mobile Ads SDK's OnPaidEventListener (no registry here serves the SDK).
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
