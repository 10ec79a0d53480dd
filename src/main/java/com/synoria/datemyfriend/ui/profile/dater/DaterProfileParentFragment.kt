package com.synoria.datemyfriend.ui.profile.dater

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.models.profile.ProfileType
import com.synoria.datemyfriend.ui.BaseFragment
import com.synoria.datemyfriend.ui.favorites.FavoritesFragment
import com.synoria.datemyfriend.ui.field.FieldFragment
import com.synoria.datemyfriend.ui.profile.dater.tabs.DaterProfileTabFragment
import com.google.android.material.tabs.TabLayout

/**
 * The parent fragment for a dater's profile
 */
class DaterProfileParentFragment : BaseFragment() {
    // When were are given a userId, we use that userId to
    // get their profile to view
    var userAccountId: String = ""

    // The type of profile to show
    private var profileType = ProfileType.READ_ONLY

    // The adapter for the view pager
    private var tabsAdapter: ProfileTabsAdapter? = null

    private class ProfileTabsAdapter(
        fm: FragmentManager,
        private val context: Context,
        userId: String,
        profileType: ProfileType
    ) :
        FragmentPagerAdapter(fm) {
        /**
         * Each tab fragment is built once per adapter, so getItem always hands back these same
         * instances. After a recreation the pager reuses the restored profile tab instead, which
         * instantiateItem then keeps here.
         */
        private var profileFragment: Fragment = DaterProfileTabFragment.newInstance(userId, profileType)
        private val fieldFragment: Fragment = FieldFragment.newInstance(userId)
        private val favoritesFragment: Fragment = FavoritesFragment.newInstance(userId)

        /**
         * mapOf keeps insertion order, so tab positions are field 0, profile 1, favorites 2. The
         * titles must be distinct strings; an equal title would replace the earlier entry and drop
         * a tab.
         */
        private val pagesByTitle: Map<String, Fragment> = mapOf<String, Fragment>(
            context.getString(R.string.field) to fieldFragment,
            context.getString(R.string.profile) to profileFragment,
            context.getString(R.string.favorites) to favoritesFragment
        )

        override fun getCount(): Int {
            return pagesByTitle.size
        }

        override fun getItem(position: Int): Fragment {
            // Valid positions are 0 until getCount(); elementAt throws for anything else.
            return pagesByTitle.values.elementAt(position)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return pagesByTitle.keys.elementAt(position)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            super.instantiateItem(container, position).also { if (it is DaterProfileTabFragment) profileFragment = it }

        fun useProfileOptionsMenu(useMenu: Boolean) {
            profileFragment.setHasOptionsMenu(useMenu)
            profileFragment.setMenuVisibility(useMenu)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // A missing argument reads as "", but a fragment without an arguments bundle throws here,
        // so create it through newInstance.
        userAccountId = arguments?.getString(USER_ID_ARG, "")!!
        profileType = ProfileType.fromString(arguments?.getString(PROFILE_TYPE_ARG, "")!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dater_profile_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViewPager()
    }

    private fun setupViewPager() {
        // Setup the adapter for the view pager in the main view
        tabsAdapter = ProfileTabsAdapter(childFragmentManager, context!!, userAccountId, profileType)
        this.requireView().findViewById<ViewPager>(R.id.user_profile_view_pager).adapter = tabsAdapter
        // The tab titles come from the adapter's getPageTitle.
        this.requireView().findViewById<TabLayout>(R.id.user_profile_tab_layout).setupWithViewPager(
            this.requireView().findViewById(R.id.user_profile_view_pager))
    }

    // Method for indicating if we should use the profile tab's options menu or not
    override fun setHasOptionsMenu(hasMenu: Boolean) {
        // This does not call super, so only the profile tab's menu is toggled. Before
        // setupViewPager creates the adapter, including the call in onCreate, it does nothing.
        tabsAdapter?.useProfileOptionsMenu(hasMenu)
    }
    override fun shouldShowMenuItems() = true

    companion object {
        // A TAG for this class
        val TAG = "javaClass"
        // the arguments to the fragment
        private const val USER_ID_ARG = "param_user_id"
        private const val PROFILE_TYPE_ARG = "parama_profile_type"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param userId The userId of the profile to get information for.  This determines which profile information to show
         */
        fun newInstance(userId: String, profileType: ProfileType = ProfileType.READ_ONLY) =
            DaterProfileParentFragment().apply {
                arguments = Bundle().apply {
                    putString(USER_ID_ARG, userId)
                    // Stored as the enum's value string and read back with ProfileType.fromString
                    // in onCreate.
                    putString(PROFILE_TYPE_ARG, profileType.value)
                }
            }
    }
}
