// Stand-in for the Google Mobile Ads SDK's MediaView (no registry here serves the SDK): shows the
// media content's image as its background.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaContent(MediaContent content) {
        setBackground(content == null ? null : content.image);
    }
}
