package com.synoria.datemyfriend.ui.common

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.utils.TutorialRunner
import com.synoria.datemyfriend.ui.BaseFragment
import com.synoria.datemyfriend.ui.listener.BottomBarVisibility
import com.synoria.datemyfriend.ui.listener.ToolbarConfigurationListener
import com.synoria.datemyfriend.ui.navigation.NavigationManager

/**
 * Fragment hosting another fragment.
 *
 * Replacing the hosted fragment and updating the toolbar are queued while this fragment is not added,
 * and the queued actions are run once it is attached.
 */
class HostFragment : BackStackFragment() {

    companion object {

        fun newInstance(fragment: Fragment): HostFragment {
            val host = HostFragment()
            host.fragment = fragment
            return host
        }
    }

    /**
     * Reading this before newInstance, replaceFragment or the back stack listener sets it throws.
     */
    private lateinit var fragment: Fragment

    fun buildToolbar() {
        // Before attach there is no listener, so the update waits for onAttach.
        if (!isAdded) {
             queueToolbarUpdate()
        } else {
            applyToolbarConfiguration()
        }
    }

    /**
     * Queue the update of the toolbar until this fragment is attached.
     */
    private fun queueToolbarUpdate() {
        enqueueAction {
            applyToolbarConfiguration()
        }
    }

    private var toolbarListener: ToolbarConfigurationListener? = null

    /**
     * When queued, fragment is not reassigned here. The back stack listener reassigns it later.
     */
    fun replaceFragment(fragment: Fragment, addToBackStack: Boolean) {
        // If not added, it is not possible to start committing the fragment, so it is safer to wait until
        // this fragment is attached
        if (!isAdded) {
            queueFragmentReplace(fragment, addToBackStack)
        } else {
            this.fragment = fragment
            commitFragment(addToBackStack, fragment)
        }
    }

    /**
     * Queue the commit of the specified [fragment] until this fragment is attached.
     */
    private fun queueFragmentReplace(fragment: Fragment, addToBackStack: Boolean) {
        enqueueAction {
            commitFragment(addToBackStack, fragment)
        }
    }

    /**
     * Queued actions run in insertion order on the next onAttach.
     */
    private val pendingActions = ArrayList<Runnable>()

    /**
     * Enqueue the specified [action] (a piece of code to run).
     */
    private fun enqueueAction(action: Runnable) {
        pendingActions.add(action)
    }

    /**
     * Execute the [pending actions][pendingActions], if any, and clear them.
     */
    private fun runPendingActions() {
        // A copy is run, because a queued commit queues a toolbar update into this list meanwhile.
        for (action in pendingActions.toList()) {
            action.run()
        }
        // Cleared after running so no action runs twice (nor the update a commit queued).
        pendingActions.clear()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the activity does not implement
        // ToolbarConfigurationListener. The same applies to NavigationManager and TutorialRunner
        // below.
        toolbarListener = context as ToolbarConfigurationListener

        // fragment is re-read from the container on every pop or commit, then the toolbar and
        // bottom bar are refreshed. The !! throws if the container is empty.
        childFragmentManager.addOnBackStackChangedListener {
            fragment = childFragmentManager.findFragmentById(
                    R.id.hosted_fragment
            )!!;
            buildToolbar()
            toggleBottomBar()
            val currentTab = (context as NavigationManager).currentTab()

                // Runs 2000 ms later on this thread's Looper, using the tab read at change time.
                Handler().postDelayed({
                    (context as TutorialRunner).startTutorialIfNeeded(currentTab);
                }, 2000);
        }
        runPendingActions()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_host, container, false)
        // Commits the fragment from newInstance into the freshly inflated container, without a
        // back stack entry.
        if (::fragment.isInitialized) {
            replaceFragment(fragment,false)
        }
        return view
    }

    override fun onStop() {
        super.onStop()
        for (child in childFragmentManager.fragments){
            if (::fragment.isInitialized) {
                fragment.onStop()
            }
        }
    }
    /**
     * Apply the configuration by getting the local configuration from the [fragment] if it is a
     * [BaseFragment], and passing it to the listener (the hosting activity).
     */
    private fun applyToolbarConfiguration() {

        // Hosted fragments that are not BaseFragment leave the toolbar unchanged. Before onAttach
        // the listener is null, so nothing is sent.
        if (fragment is BaseFragment) {
            val baseFragment = fragment as BaseFragment
            val config = baseFragment.buildLocalToolbarConfiguration()
            toolbarListener
                    ?.buildToolbar(config)
        }


    }

    fun resolveOptionsMenuVisibility(isCurrentlyShown: Boolean) {
        // The cast throws if the hosted fragment is not a BaseFragment.
        val showMenus = isCurrentlyShown &&
                (fragment as BaseFragment).shouldShowMenuItems()
        fragment.setHasOptionsMenu(showMenus)
        fragment.setMenuVisibility(showMenus)
    }


    /**
     * Commit the specified [fragment] by replacing the current content of the hosted fragment container with this
     * specified [fragment].
     */
    private fun commitFragment(addToBackStack: Boolean, fragment: Fragment) {
        if (addToBackStack) {
            // A back stack entry lets BackStackFragment.onBackPressed undo this replace.
            childFragmentManager.beginTransaction().replace(R.id.hosted_fragment,fragment)
                .addToBackStack(null)
                .commit()
        } else {
            childFragmentManager.beginTransaction().replace(R.id.hosted_fragment,fragment)
                .commit()
        }

        // Request the local toolbar configuration
        queueToolbarUpdate()

    }


    /**
     * Show/Hide tne bottom navigation bar depending on [BaseFragment.shouldShowBottomBar], if the
     * [fragment] is a [BaseFragment]
     */
    fun toggleBottomBar() {

        // Throws if the activity does not implement BottomBarVisibility.
        if (fragment is BaseFragment) {
            val baseFragment = fragment as BaseFragment
            if (baseFragment.shouldShowBottomBar()) {
                (activity as BottomBarVisibility).showBottomBar();
            } else {
                (activity as BottomBarVisibility).hideBottomBar();
            }
        }

    }

    /**
     * Pop the whole back stack of the hosted fragments.
     */
    fun navigateToTopFragment() {
        // Pops every entry, leaving the fragment committed without a back stack entry. Does
        // nothing when not added.
        if (isAdded) {
            childFragmentManager.popBackStack(
                    null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

}
