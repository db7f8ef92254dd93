/*
 * The two top corners where a close button can sit.
 */
package com.telmetro.jnativeads

enum class CloseButtonPosition {
    TOP_LEFT,
    TOP_RIGHT
}
