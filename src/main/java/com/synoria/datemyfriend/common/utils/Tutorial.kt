/*
 * Contract a screen implements to name its tab, supply spotlight targets and record tutorial start
 * and completion.
 */
package com.synoria.datemyfriend.common.utils

import com.synoria.datemyfriend.ui.home.TabType
import com.takusemba.spotlight.Target

interface Tutorial {

    fun showTutorialForTab(): TabType
    fun shouldShowTutorial(): Boolean
    fun setOnTutorialStarted()
    fun setOnTutorialCompleted(hasCompleted: Boolean)
    fun getTargets(): Array<Target>

}
