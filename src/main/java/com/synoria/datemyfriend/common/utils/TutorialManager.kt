package com.synoria.datemyfriend.common.utils

import android.app.Activity
import com.synoria.datemyfriend.ui.home.TabType
import com.synoria.datemyfriend.ui.navigation.NavigationManager
import com.takusemba.spotlight.Spotlight

/**
 * This is a process-wide singleton. Call initialize before any getInstance call.
 */
class TutorialManager private constructor(val context: Activity) {

    private val tutorials = mutableListOf<Tutorial>()

    /**
     * Shows the tutorial's targets one after the other, once, unless it is running already or
     * the tutorial says it should not show.
     */
    fun startTutorial(tutorial: Tutorial) {
        if (tutorials.contains(tutorial) || !tutorial.shouldShowTutorial()) return
        tutorials.add(tutorial)
        Spotlight.with(context)
            .setTargets(*tutorial.getTargets())
            .setOnSpotlightStartedListener { tutorial.setOnTutorialStarted() }
            .setOnSpotlightEndedListener {
                tutorials.remove(tutorial)
                tutorial.setOnTutorialCompleted(true)
            }
            .start()
    }

    fun getTutorialForTab(tab: TabType): Tutorial? {
        // The cast throws unless the activity implements NavigationManager. The tab argument is
        // ignored, and the visible fragment decides the result.
        val navigator = context as NavigationManager
        val fragment = navigator.getVisibleFragment()
        return if (fragment is Tutorial) {
            fragment
        } else {
            null
        }
    }

    companion object {
        val TAG = TutorialManager::class.java.simpleName
        private var instance: TutorialManager? = null
        fun getInstance(): TutorialManager {
            return instance ?: throw Throwable("TutorialManager has not been initialized")
        }

        /**
         * A later call from another Activity (a new home screen) binds the tutorials to that one.
         */
        fun initialize(context: Activity): TutorialManager {
            if (instance?.context !== context) {
                instance = TutorialManager(context)
            }
            return getInstance()
        }

        /**
         * Called when [context] is destroyed, so that the singleton does not keep it.
         */
        fun release(context: Activity) {
            if (instance?.context === context) instance = null
        }
    }
}
