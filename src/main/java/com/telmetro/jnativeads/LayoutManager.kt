package com.telmetro.jnativeads

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.unity3d.player.UnityPlayer

/**
 * The root frames that the templates are added to: full-size frames over the Unity activity's
 * content, one for the banner template and one for the others, made and added on first use in
 * each activity.
 */
object LayoutManager {
    private var otherFrame: FrameLayout? = null
    private var bannerFrame: FrameLayout? = null

    val other: FrameLayout
        get() = frameIn(otherFrame).also { otherFrame = it }

    val banner: FrameLayout
        get() = frameIn(bannerFrame).also { bannerFrame = it }

    private fun frameIn(frame: FrameLayout?): FrameLayout {
        val activity: Activity = UnityPlayer.currentActivity
        if (frame != null && frame.context === activity) return frame
        return FrameLayout(activity).also {
            val matchParent = ViewGroup.LayoutParams.MATCH_PARENT
            activity.addContentView(it, ViewGroup.LayoutParams(matchParent, matchParent))
        }
    }
}
