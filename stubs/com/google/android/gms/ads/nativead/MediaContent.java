// Stand-in for the Google Mobile Ads SDK's MediaContent (no registry here serves the SDK): a
// still image that MediaView shows.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

public class MediaContent {
    final Drawable image;

    MediaContent(Drawable image) {
        this.image = image;
    }
}
