/*
 * Base class for app fragments: holds the host's NavigationManager and supplies toolbar, bottom
 * bar and menu defaults that subclasses may override.
 */
package com.synoria.datemyfriend.ui

import android.content.Context
import androidx.fragment.app.Fragment
import com.synoria.datemyfriend.ui.navigation.NavigationManager
import com.synoria.datemyfriend.ui.util.ToolbarConfiguration

abstract class BaseFragment : Fragment() {
    var navigationManager: NavigationManager? = null

    open fun buildLocalToolbarConfiguration(): ToolbarConfiguration {
        return ToolbarConfiguration.noTitle()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host activity does not implement
        // NavigationManager.
        navigationManager = context as NavigationManager
    }

    open fun shouldShowBottomBar(): Boolean {
        return true
    }

    open fun shouldShowMenuItems(): Boolean {
        return false
    }

    companion object {
        val TAG: String = BaseFragment::class.java.name
    }
}
