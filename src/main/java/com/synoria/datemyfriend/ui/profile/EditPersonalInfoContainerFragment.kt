/*
 * Hosts EditPersonalInfoFragment as a child, sets a toolbar title and options menu, and drives a
 * progress bar from the child's loading and saving callbacks. onViewCreated builds the child,
 * gives it the listener and places it in the container. The menu handler then asks the child to
 * validate and, if no message comes back, to save and go back. Two flags record which of the two
 * loads has finished, so the bar hides only after both are done.
 */
package com.synoria.datemyfriend.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.bixlabs.bkotlin.hide
import com.bixlabs.bkotlin.show
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.extensions.goBack
import com.synoria.datemyfriend.ui.BaseFragment
import com.synoria.datemyfriend.ui.util.ToolbarConfiguration
import com.kennyc.view.MultiStateView

class EditPersonalInfoContainerFragment : BaseFragment() {


    override fun buildLocalToolbarConfiguration(): ToolbarConfiguration =
        ToolbarConfiguration(getString(R.string.edit_profile_title), true)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, the framework would not call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
    }

    companion object {
        /**
         * TAG is a fixed string, not the class name.
         */
        val TAG: String = "javaClass"

        fun newInstance(): EditPersonalInfoContainerFragment {
            return EditPersonalInfoContainerFragment()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.profile_edit_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun shouldShowMenuItems(): Boolean {
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.edit_profile_fragment_container, container, false)
    }

    var childFragment: EditPersonalInfoFragment? = null

    /**
     * Every menu item takes this path, because the item id is not checked. The child's flag is set
     * before validating, and an empty message means the input is valid. If there is no child, the
     * message is "" and every call is skipped.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var validationError = ""
        childFragment?.savePersonalInfoSettings = true
        validationError = childFragment?.validatePersonalInfo() ?: ""
        if (validationError.isEmpty()) {
            childFragment?.savePersonalInfoSettings()
            childFragment?.let { it.goBack() }
        } else
            Toast.makeText(context, validationError, Toast.LENGTH_LONG).show()

        return super.onOptionsItemSelected(item)
    }

    /**
     * The two loads report separately. If the dater settings finish first, the bar stays visible
     * until userProfileLoaded sets the other flag.
     */
    var profileSettingsLoaded = false
    var daterSettingsLoaded = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The progress bar sits inside the loading state's view, so it is found through getView
        // rather than the root view.
        val loadingView = this.view!!.findViewById<MultiStateView>(R.id.multiStateView)
            .getView(MultiStateView.VIEW_STATE_LOADING)!!
        val pb = loadingView.findViewById<ProgressBar>(R.id.progressBarLoading)

        this.view!!.findViewById<MultiStateView>(R.id.multiStateView)
            .getView(MultiStateView.VIEW_STATE_CONTENT)

        this.view!!.findViewById<MultiStateView>(R.id.multiStateView)
            .setViewState(MultiStateView.VIEW_STATE_CONTENT)

        val settingsLoadedListener = object : SettingsLoaderListener {
            override fun daterSettingsLoaded() {
                daterSettingsLoaded = true
                if (profileSettingsLoaded && daterSettingsLoaded) {
                    pb.hide()
                }
            }

            // This does nothing, so only userProfileRequested shows the bar.
            override fun daterSettingsRequested() {

            }

            override fun userProfileLoaded() {
                profileSettingsLoaded = true
                if (profileSettingsLoaded && daterSettingsLoaded) {
                    pb.hide()
                }
            }

            override fun userProfileRequested() {
                pb.show()
            }

            // This hides the bar without checking the flags, so an error ends the indicator even
            // if one load is still pending.
            override fun errorLoadingSettings() {
                pb.hide()
            }

            override fun onSettingsSaved() {
                pb.hide()
            }

            override fun onSavingSettings() {
                pb.show()
            }
        }
        // A new child is built each time the view is created, and the listener is set before
        // commit so the child's first callbacks reach it.
        childFragment = EditPersonalInfoFragment()
        childFragment?.settingsListener = settingsLoadedListener
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.edit_profile_fragment_container, childFragment!!)
            .commit()
    }
}
