/*
 * Two banner colour themes, light and dark, as named constants.
 */
package com.telmetro.jnativeads

enum class BannerTheme {
    LIGHT,
    DARK
}
