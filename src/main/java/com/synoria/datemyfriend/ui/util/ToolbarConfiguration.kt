/*
 * Holds a toolbar title and whether to show it; noTitle() gives an empty, hidden title.
 */
package com.synoria.datemyfriend.ui.util

class ToolbarConfiguration(val title: CharSequence, val shouldShowTitle: Boolean = true) {
    companion object{
        fun noTitle(): ToolbarConfiguration{
            return ToolbarConfiguration("", false)
        }
    }
}
