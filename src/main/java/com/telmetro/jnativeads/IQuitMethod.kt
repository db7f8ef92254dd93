package com.telmetro.jnativeads

/**
 * A close control of an overlay. A control without a countdown or a click reaction keeps the
 * default bodies.
 */
interface IQuitMethod {
    fun onShow()

    fun destroy()

    fun onAdClicked() {
    }

    fun onPause(pause: Boolean) {
    }

    fun showUnlocked() {
    }

    fun isUnlocked(): Boolean = false
}
