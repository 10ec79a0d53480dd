/*
 * Shows a grid of a user's favorites fetched from the API, and lets a tap open the chosen profile
 * in the current tab. Arguments from newInstance give the account whose favorites are loaded and,
 * optionally, a match id; when that id is present the fragment goes straight to that profile
 * instead of building the grid. The load runs on an IO thread and delivers to the main thread,
 * where companion handlers switch the MultiStateView between empty and content, fill the adapter
 * and may start the tutorial. tutorialWithData, set from the load result and from adapter
 * callbacks, picks which tutorial targets are drawn and which completion flag in shared
 * preferences is read and written.
 */
package com.synoria.datemyfriend.ui.favorites

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.bixlabs.bkotlin.hide
import com.bixlabs.bkotlin.locateInScreen
import com.bixlabs.bkotlin.show
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.eventbus.FavoriteAddedEvent
import com.synoria.datemyfriend.common.eventbus.RxBus
import com.synoria.datemyfriend.common.extensions.dipToDevicePixels
import com.synoria.datemyfriend.common.extensions.getStringContextSafe
import com.synoria.datemyfriend.common.extensions.getWindowDimensions
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.common.utils.GridAutofitLayoutManager
import com.synoria.datemyfriend.common.utils.Tutorial
import com.synoria.datemyfriend.common.utils.TutorialManager
import com.synoria.datemyfriend.models.ApiErrorModel
import com.synoria.datemyfriend.models.favorites.FavoriteModel
import com.synoria.datemyfriend.models.profile.ProfileType
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.favorites.getFavorites
import com.synoria.datemyfriend.ui.BaseFragment
import com.synoria.datemyfriend.ui.home.TabType
import com.synoria.datemyfriend.ui.navigation.NavigationManager
import com.synoria.datemyfriend.ui.profile.dater.DaterProfileParentFragment
import com.synoria.datemyfriend.ui.profile.dater.tabs.DaterProfileTabFragment
import com.synoria.datemyfriend.ui.util.ToolbarConfiguration
import com.kennyc.view.MultiStateView
import com.takusemba.spotlight.SimpleTarget
import com.takusemba.spotlight.Target

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class FavoritesFragment : BaseFragment(), FavoritesAdapterListener, Tutorial {

    /**
     * Null until onViewCreated builds the grid, and it stays null when the fragment redirects to a
     * match profile, so the companion's addAll is skipped through the safe call.
     */
    private var adapter: FavoritesAdapter? = null
    /**
     * Read from PARAM_USER_ID in onCreate; loadFavorites asserts it non-null, so the fragment must
     * be created with that argument, as newInstance does.
     */
    var userAccountId: String? = null
    var matchAccountId: String? = null
    private var favoritesDisposable: Disposable? = null
    /**
     * True once favorites are known to be non-empty; it chooses between the one-step no-data
     * tutorial and the two-step tutorial in getTargets, shouldShowTutorial and
     * setOnTutorialCompleted.
     */
    var tutorialWithData: Boolean = false

    override fun buildLocalToolbarConfiguration(): ToolbarConfiguration {
        return ToolbarConfiguration(getStringContextSafe(R.string.favorites))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Every FavoriteAddedEvent on the bus reloads the list for this fragment while it has its
        // view. The subscription is made on each attach.
        RxBus.getInstance().getEvents().subscribe { handleBusEvent(this, it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
        userAccountId = arguments?.getString(PARAM_USER_ID)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.favorites_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the key is absent this falls back to an empty string, which the blank check below
        // treats the same as no match.
        matchAccountId = arguments?.getString(PARAM_MATCH_USER_ID, "")
        // A match id in the arguments opens that profile directly, only once
        if (!matchAccountId.isNullOrBlank()) {
            navigationManager?.replaceCurrentTabFragment(
                DaterProfileTabFragment.newInstance(
                    matchAccountId!!,
                    ProfileType.MATCH
                ), true
            )
            // Clearing also drops PARAM_USER_ID, but userAccountId already holds it from onCreate,
            // so a later view creation still loads the right list.
            arguments?.clear()
        } else {
            // The column width is a third of the screen width in pixels, e.g. 1080 px gives 360 px
            // columns, and the adapter gets the same value as its item height.
            requireView().findViewById<RecyclerView>(R.id.favoritesRecyclerView).layoutManager =
                GridAutofitLayoutManager(requireContext(), resources.displayMetrics.widthPixels / 3)

            adapter = FavoritesAdapter(
                itemHeight = resources.displayMetrics.widthPixels / 3,
                isLoggedInUser = isLoggedInUser(),
                callback = this
            )

            requireView().findViewById<RecyclerView>(R.id.favoritesRecyclerView).adapter = adapter
            loadFavorites()
        }
    }

    /**
     * Shows the spinner from the MultiStateView's loading layout, then fetches favorites for
     * userAccountId; the same progressBar reference goes to both handlers so either outcome hides
     * it.
     */
    private fun loadFavorites() {
        var progressBar: ProgressBar? = null
        val view = requireView().findViewById<MultiStateView>(R.id.multiStateView)
        if (view != null) {
            // The loading-state view is asserted to exist, and the spinner is looked up inside it
            // rather than in the fragment's own layout.
            progressBar = view.getView(MultiStateView.VIEW_STATE_LOADING)!!.findViewById(R.id.progressBarLoading)
        }
        progressBar?.show()

        // Each call replaces the stored disposable; results are observed on the main thread
        // because both handlers touch views.
        favoritesDisposable =
            ApiClient.getFavorites(userAccountId!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onFavoritesLoaded(progressBar, this, it) },
                    { onFavoritesLoadError(progressBar, this, it) })
    }

    /**
     * True when the list belongs to the account saved under ACCOUNT_PROFILE_ID; the adapter
     * receives this once, when it is constructed.
     */
    fun isLoggedInUser(): Boolean {
        return GlobalSharedPreferences.getString(
            GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value,
            ""
        ) == userAccountId
    }

    /**
     * Keeps tutorialWithData in line with the count the adapter reports, so a count of 0 selects
     * the no-data tutorial.
     */
    override fun onDataChanged(itemCount: Int) {
        tutorialWithData = itemCount > 0
    }

    /**
     * The profile type depends on where this fragment sits: with no parent it opens a match
     * profile, inside a dater profile it opens a friend's match and passes that parent's user id,
     * and under any other parent it uses newInstance's defaults.
     */
    override fun onItemClick(item: FavoriteModel) {
        if (parentFragment == null) {
            navigationManager?.replaceCurrentTabFragment(
                DaterProfileTabFragment.newInstance(
                    item.matchAccountProfileId, ProfileType.MATCH
                ), true
            )
        } else if (parentFragment is DaterProfileParentFragment) {
            navigationManager?.replaceCurrentTabFragment(
                DaterProfileTabFragment.newInstance(
                    item.matchAccountProfileId, ProfileType.FRIEND_MATCH, (parentFragment as DaterProfileParentFragment).userAccountId
                ), true
            )
        } else {
            navigationManager?.replaceCurrentTabFragment(
                DaterProfileTabFragment.newInstance(
                    item.matchAccountProfileId
                ), true
            )
        }
    }

    companion object {
        val PARAM_USER_ID = "param_user_id"
        val PARAM_MATCH_USER_ID = "param_match_user_id"

        /**
         * Static, so the subscription lambdas pass the fragment in explicitly; an empty result
         * shows the empty state and clears tutorialWithData, otherwise content is shown and the
         * flag is set.
         */
        private fun onFavoritesLoaded(
            progressBar: ProgressBar?,
            fragment: FavoritesFragment,
            favorites: ArrayList<FavoriteModel>
        ) {
            progressBar?.hide()
            if (favorites.count() == 0) {
                fragment.requireView().findViewById<MultiStateView>(R.id.multiStateView).viewState =
                    MultiStateView.VIEW_STATE_EMPTY
                fragment.tutorialWithData = false
            } else {
                fragment.requireView().findViewById<MultiStateView>(R.id.multiStateView)
                    ?.viewState = MultiStateView.VIEW_STATE_CONTENT
                fragment.tutorialWithData = true
            }
            // The adapter is filled in both branches, including with an empty list.
            fragment.adapter?.addAll(favorites)

            // The tutorial starts only if this fragment is the visible one, or the current page of
            // the visible profile, once the grid its targets sit on is laid out. The host context
            // must implement NavigationManager, or the cast throws.
            val visible = (fragment.context as NavigationManager).getVisibleFragment()
            // userVisibleHint tells whether this is the current pager page when the visible
            // fragment is the profile parent rather than this fragment.
            if (visible is FavoritesFragment || (visible === fragment.parentFragment && fragment.userVisibleHint)) {
                fragment.requireView().post {
                    TutorialManager.getInstance().startTutorial(fragment)
                }
            }
        }

        /**
         * Hides the spinner and shows the error message as a short toast; the view state is left
         * unchanged, and no toast appears once the fragment has no activity.
         */
        private fun onFavoritesLoadError(
            progressBar: ProgressBar?,
            fragment: FavoritesFragment,
            error: Throwable
        ) {
            val context = fragment.activity?.baseContext
            progressBar?.hide()
            if (context != null) {
                Toast.makeText(context, ApiErrorModel(error).message, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * The match id is stored only when non-blank, so a null or blank value leaves
         * PARAM_MATCH_USER_ID absent and onViewCreated builds the grid.
         */
        fun newInstance(userId: String, matchAccountIdToOpen: String? = null): FavoritesFragment {
            val fragment = FavoritesFragment()
            val bundle = Bundle()
            bundle.putString(PARAM_USER_ID, userId)
            if (!matchAccountIdToOpen.isNullOrBlank()) {
                bundle.putString(PARAM_MATCH_USER_ID, matchAccountIdToOpen)
            }
            fragment.arguments = bundle
            return fragment
        }

        private fun handleBusEvent(
            fragment: FavoritesFragment,
            event: Any?
        ) {
            // A page the pager has detached has no view; it loads again when it is shown.
            if (event is FavoriteAddedEvent && fragment.view != null) {
                fragment.loadFavorites()
            }
        }
    }

    override fun showTutorialForTab(): TabType {
        return TabType.SETTINGS
    }

    /**
     * Without data there is one target, horizontally centered and 30 dp above the bottom of the
     * window, so a 1080 px wide window puts it at x 540; with data there are two, 50 dp from the
     * left at the vertical center of the first grid cell.
     */
    override fun getTargets(): Array<Target> {
        val deviceScreenDimension = getWindowDimensions()
        val centerX = deviceScreenDimension.first / 2f
        val y = deviceScreenDimension.second - dipToDevicePixels(30f).toFloat()
        val radius = dipToDevicePixels(30f).toFloat()
        val x = dipToDevicePixels(50f).toFloat()
        return if (!tutorialWithData) {
            val noDataTarget = SimpleTarget.Builder(requireActivity()).setPoint(centerX, y)
                .setRadius(radius)
                .setTitle(getString(R.string.favourites_tutorial_nodata_step1))
                .build()
            arrayOf(
                noDataTarget
            )
        } else {
            // getChildAt(0) is the first laid-out cell; the !! below requires that it exists and
            // that its screen position can be found.
            val item = requireView().findViewById<RecyclerView>(R.id.favoritesRecyclerView).getChildAt(0)
            val firstTarget = SimpleTarget.Builder(requireActivity()).setPoint(x, item?.locateInScreen()?.centerY()!!.toFloat())
                .setRadius(radius)
                .setTitle(getString(R.string.favourites_tutorial_step1))
                .build()
            val secondTarget = SimpleTarget.Builder(requireActivity()).setPoint(x, item.locateInScreen()?.centerY()!!.toFloat())
                .setRadius(radius)
                .setTitle(getString(R.string.favourites_tutorial_step2))
                .build()
            arrayOf(
                firstTarget, secondTarget
            )
        }
    }

    override fun setOnTutorialStarted() {
    }

    /**
     * The flag for whichever tutorial was shown is set whether hasCompleted is true or false, and
     * apply persists it, so shouldShowTutorial returns false for that tutorial from then on.
     */
    override fun setOnTutorialCompleted(hasCompleted: Boolean) {
        if (tutorialWithData) {
            GlobalSharedPreferences.put(GlobalPersistenceKeys.FAVORITES_TUTORIAL_COMPLETED.value, true)
        } else {
            GlobalSharedPreferences.put(GlobalPersistenceKeys.FAVORITES_TUTORIAL_NODATA_COMPLETED.value, true)
        }
        GlobalSharedPreferences.apply()
    }

    /**
     * Each tutorial has its own flag, so finishing the no-data one still lets the two-step one
     * show once favorites exist.
     */
    override fun shouldShowTutorial(): Boolean {
        return if (!tutorialWithData) {
            (!GlobalSharedPreferences.getBoolean(GlobalPersistenceKeys.FAVORITES_TUTORIAL_NODATA_COMPLETED.value, false))
        } else {
            (!GlobalSharedPreferences.getBoolean(GlobalPersistenceKeys.FAVORITES_TUTORIAL_COMPLETED.value, false))
        }
    }
}
