/*
 * Callback a help screen uses to send its title to the host.
 */
package com.synoria.datemyfriend.ui.help

interface HelpScreenListener {
    fun showTitle(title: String)
}
