/*
 * Names the home screen's tabs as a fixed set of enum constants.
 */
package com.synoria.datemyfriend.ui.home

enum class TabType {
    FRIENDS,
    CHAT,
    SETTINGS
}
