/*
 * Clears focus only when this view or one of its descendants holds it.
 */
package com.telmetro.jnativeads

import android.view.View

fun View.clearFocusIfHeld() {
    if (hasFocus()) clearFocus()
}
