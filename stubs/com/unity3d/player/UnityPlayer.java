// Stand-in for Unity's UnityPlayer, which the engine brings in a real game: only the member the
// plug-in reads. The host (example/ or a test) sets currentActivity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
