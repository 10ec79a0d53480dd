package com.synoria.datemyfriend.ui.listener

import com.synoria.datemyfriend.ui.util.ToolbarConfiguration

interface ToolbarConfigurationListener {

    /**
     * Executed by a given fragment when it wants to rebuild the toolbar.
     */
    fun buildToolbar(configuration: ToolbarConfiguration)

}
