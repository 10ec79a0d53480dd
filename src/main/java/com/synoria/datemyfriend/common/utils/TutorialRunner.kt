/*
 * Starts a tab's tutorial when the implementation decides it is needed.
 */
package com.synoria.datemyfriend.common.utils

import com.synoria.datemyfriend.ui.home.TabType

interface TutorialRunner {
    fun startTutorialIfNeeded(tabType: TabType)
}
