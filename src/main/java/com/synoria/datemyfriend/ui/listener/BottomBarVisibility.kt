/*
 * Declares the two callbacks for hiding and showing a bottom bar.
 */
package com.synoria.datemyfriend.ui.listener

interface BottomBarVisibility {

    fun hideBottomBar()

    fun showBottomBar()

}
