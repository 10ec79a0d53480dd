/*
 * Hosts the profile-editing preference screen as a child fragment and passes preference lookups
 * and menu saves on to it. It also drives one progress bar from the child's load and save
 * callbacks. onViewCreated creates the child, wires a SettingsLoaderListener into it and commits
 * it into the container, so childFragment is null until then. After loading, the bar hides only
 * once both profile and dater settings report loaded. Saves and load errors hide it directly.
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
import androidx.preference.DialogPreference
import androidx.preference.Preference
import com.bixlabs.bkotlin.hide
import com.bixlabs.bkotlin.show
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.ui.BaseFragment
import com.synoria.datemyfriend.ui.util.ToolbarConfiguration
import com.kennyc.view.MultiStateView

class EditProfileContainerFragment : BaseFragment(), DialogPreference.TargetFragment {

    /**
     * Set in onViewCreated; a menu save before then does nothing.
     */
    var childFragment: EditProfileFragment? = null

    /**
     * Both flags start false and are only set true here, each by its own loaded callback; the bar
     * hides once both are true.
     */
    var profileSettingsLoaded: Boolean = false

    var daterSettingsLoaded: Boolean = false

    override fun buildLocalToolbarConfiguration(): ToolbarConfiguration {
        return ToolbarConfiguration(
            getString(R.string.edit_profile_title),
            true
        )
    }

    /**
     * Delegates to the child's preference screen so dialog preferences can find their target
     * preferences.
     */
    override fun <T : Preference> findPreference(key: CharSequence): T? =
        childFragment?.findPreference<T>(key)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.profile_edit_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.edit_profile_fragment_container, container, false)
    }

    /**
     * Any selected menu item triggers a save, not only a save item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        childFragment?.saveProfile()
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Looks up the progress bar inside the multi-state view's loading layout; the listener
        // below shows and hides it.
        val loadingView =
            this.view!!.findViewById<MultiStateView>(R.id.multiStateView)
                .getView(MultiStateView.VIEW_STATE_LOADING)!!
        val bar = loadingView.findViewById<ProgressBar>(R.id.progressBarLoading)

        this.view!!.findViewById<MultiStateView>(R.id.multiStateView).viewState =
            MultiStateView.VIEW_STATE_CONTENT

        childFragment = EditProfileFragment().also {
            it.settingsListener = object : SettingsLoaderListener {
                override fun userProfileRequested() {
                    bar.show()
                }

                override fun userProfileLoaded() {
                    profileSettingsLoaded = true
                    // Example: if the profile loads first, this flag is set but the bar stays
                    // until daterSettingsLoaded also fires.
                    if (profileSettingsLoaded && daterSettingsLoaded) {
                        bar.hide()
                    }
                }

                override fun daterSettingsRequested() {
                    bar.show()
                }

                override fun daterSettingsLoaded() {
                    daterSettingsLoaded = true
                    if (profileSettingsLoaded && daterSettingsLoaded) {
                        bar.hide()
                    }
                }

                override fun onSavingSettings() {
                    bar.show()
                }

                override fun onSettingsSaved() {
                    bar.hide()
                }

                override fun errorLoadingSettings() {
                    bar.hide()
                }
            }
        }

        // Replace removes any fragment already in the container, so only this child remains there.
        childFragmentManager.beginTransaction()
            .replace(R.id.edit_profile_fragment_container, childFragment!!)
            .commit()
    }

    override fun shouldShowMenuItems(): Boolean {
        return true
    }

    companion object {
        val TAG = "javaClass"

        private val SECTION_KEY = "section"

        /**
         * Stores the section in the arguments under SECTION_KEY, which survive fragment
         * recreation.
         */
        fun newInstance(section: String): EditProfileContainerFragment {
            val fragment = EditProfileContainerFragment()
            val args = Bundle()
            args.putString(SECTION_KEY, section)
            fragment.arguments = args
            return fragment
        }
    }
}
