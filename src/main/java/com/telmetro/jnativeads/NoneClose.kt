/*
 * Quit method with no close control: onShow and destroy do nothing, and the other callbacks defer
 * to IQuitMethod's defaults.
 */
package com.telmetro.jnativeads

class NoneClose : IQuitMethod {

    override fun onAdClicked() {
        super.onAdClicked()
    }

    override fun onShow() {
    }

    override fun onPause(isPause: Boolean) {
        super.onPause(isPause)
    }

    override fun showUnlocked() {
        super.showUnlocked()
    }

    override fun destroy() {
    }
}
