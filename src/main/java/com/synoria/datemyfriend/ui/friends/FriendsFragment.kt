/*
 * Shows the user's friends in a pull-to-refresh list with loading, empty and content states, and
 * offers search and invite actions. onViewCreated wires up the state views, the list and the
 * refresh listener, then calls loadFriends. loadFriends clears the adapter and fetches friends on
 * an IO thread, with results delivered on the main thread to onFriendsLoaded or onFriendsError;
 * both paths end in onFriendsComplete, which hides the spinners. A non-empty result is sorted,
 * turns on the options menu and may schedule a one-time tutorial that spotlights the first drawn
 * row. Pending fetches live in a shared CompositeDisposable that is cleared when the view is
 * destroyed.
 */
package com.synoria.datemyfriend.ui.friends

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.bixlabs.bkotlin.hide
import com.bixlabs.bkotlin.locateInScreen
import com.bixlabs.bkotlin.show
import com.cocosw.bottomsheet.BottomSheet
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.extensions.dipToDevicePixels
import com.synoria.datemyfriend.common.extensions.getStringContextSafe
import com.synoria.datemyfriend.common.extensions.getWindowDimensions
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.common.utils.Tutorial
import com.synoria.datemyfriend.common.utils.TutorialManager
import com.synoria.datemyfriend.models.ApiErrorModel
import com.synoria.datemyfriend.models.friends.FriendModel
import com.synoria.datemyfriend.models.notifications.BadgeType
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.friends.getFriends
import com.synoria.datemyfriend.ui.BaseFragment
import com.synoria.datemyfriend.ui.home.TabType
import com.synoria.datemyfriend.ui.home.badgenotifications.BadgeNotificationPresenter
import com.synoria.datemyfriend.ui.profile.dater.tabs.DaterProfileTabFragment
import com.synoria.datemyfriend.ui.util.ToolbarConfiguration
import com.kennyc.view.MultiStateView
import com.takusemba.spotlight.SimpleTarget
import com.takusemba.spotlight.Target

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.friends_fragment.*
import kotlinx.android.synthetic.main.friends_fragment.view.*

class FriendsFragment : BaseFragment(), FriendsAdapterListener, Tutorial {

    lateinit var friendsAdapter: FriendsAdapter
    private val disposables = CompositeDisposable()
    lateinit var progressBar: ProgressBar
    // One instance is kept and reused by the options-menu sheet, while onFindFriendsClick creates
    // a new SearchFriendsFragment on each click.
    private var searchFriendsFragment = SearchFriendsFragment()
    // Read once when the fragment is constructed, with an empty string when nothing is stored; it
    // drives both the friends fetch and the choice of invite link.
    val accountProfileId = GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, "")
    // Captured at construction for the options-menu sheet; onFindFriendsClick reads the same
    // preference again at click time instead.
    val isFbAuth = GlobalSharedPreferences.getBoolean(GlobalPersistenceKeys.IS_FACEBOOK_AUTH.value, false)
    // Null until something outside this class assigns it; while it is null, badge updates are
    // skipped.
    var notificationPresenter: BadgeNotificationPresenter? = null

    override fun buildLocalToolbarConfiguration(): ToolbarConfiguration {
        return ToolbarConfiguration(title = getStringContextSafe(R.string.friends))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.add_friends_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.friends_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.swipeContainer.setColorSchemeResources(R.color.colorPrimary)

        // The spinner lives inside the loading state's view. It is looked up once and kept so that
        // loadFriends and onFriendsComplete can show and hide it.
        progressBar = view.multiStateView.getView(MultiStateView.VIEW_STATE_LOADING)!!.findViewById(R.id.progressBarLoading)

        view.multiStateView.getView(MultiStateView.VIEW_STATE_EMPTY)!!.apply {
            findViewById<Button>(R.id.findFriendsButton).setOnClickListener { view -> onFindFriendsClick(view) }
        }
        view.inviteFriendsButton.setOnClickListener{ onInviteClick(it) }

        view.multiStateView.getView(MultiStateView.VIEW_STATE_CONTENT)!!.run {
            findViewById<RecyclerView>(R.id.friendsRecyclerView).apply {
                layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                val divider = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
                val drawable = ContextCompat.getDrawable(requireActivity().baseContext, R.drawable.friends_divider)
                divider.setDrawable(drawable!!)
                addItemDecoration(divider)
            }
        }

        // The adapter is given this fragment as its listener, so row actions come back to
        // onViewProfile, onItemClick and updateNavegationBadge.
        friendsAdapter = FriendsAdapter(this)
        view.friendsRecyclerView.adapter = friendsAdapter
        // A pull reloads without the centre spinner, because the swipe indicator is already
        // showing.
        view.swipeContainer.setOnRefreshListener { onRefresh() }

        // The first load uses the default showProgressBar = true.
        loadFriends()
    }

    override fun onDestroyView() {
        // Clearing drops any fetch still in flight, so its callbacks never touch views that are
        // gone. clear() rather than dispose() keeps the container usable if the view is created
        // again.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onViewProfile(friendModel: FriendModel) {
        // Opens the friend's dater profile by friendAccountProfileId in place of the current tab
        // content.
        navigationManager?.replaceCurrentTabFragment(DaterProfileTabFragment.newInstance(friendModel.friendAccountProfileId), true)
    }

    override fun onItemClick(friendModel: FriendModel) {
        navigationManager?.showFriendProfileFragment(friendModel)
    }

    // The friendModel argument is unused. The friends badge is updated with the value 1 under the
    // stored Firebase UID, which is an empty string if none is stored.
    override fun updateNavegationBadge(friendModel: FriendModel) {
        val firebaseUID = GlobalSharedPreferences.getString(GlobalPersistenceKeys.FIREBASE_UID.value, "")
        notificationPresenter?.updateNavigationBarBadgeValue(firebaseUID, BadgeType.FRIENDS, 1, false)
    }

    private fun onRefresh() {
        refreshFriends()
    }

    // Public reload with no centre spinner, matching a pull-to-refresh.
    fun refreshFriends() {
        loadFriends(false)
    }

    private fun loadFriends(showProgressBar: Boolean = true) {
        // The adapter is cleared first so that a reload replaces the rows instead of appending to
        // the old ones.
        friendsAdapter.clear()
        if (showProgressBar) {
            progressBar.show()
        }
        disposables.add(ApiClient.getFriends(accountProfileId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onFriendsLoaded, ::onFriendsError, ::onFriendsComplete))
    }

    // An empty result shows the empty state and hides the menu. Otherwise the list is sorted
    // ascending by acceptedAt; sortedBy is stable, so friends with equal acceptedAt keep the
    // server's order.
    private fun onFriendsLoaded(friends: ArrayList<FriendModel>) {
        if (friends.size == 0) {
            setHasOptionsMenu(false)
            multiStateView.viewState = MultiStateView.VIEW_STATE_EMPTY
        } else {
            setHasOptionsMenu(true)
            multiStateView.viewState = MultiStateView.VIEW_STATE_CONTENT
            val friendsList = friends.sortedBy { it.acceptedAt }.toMutableList()
            friendsAdapter.addAll(friendsList)
            // The tutorial is scheduled only on this path, so an empty list never triggers it.
            scheduleTutorial()
        }
    }

    private fun onFriendsError(error: Throwable) {
        // The message comes from ApiErrorModel. If the fragment is no longer attached, activity is
        // null and no toast is shown.
        activity?.baseContext?.apply { Toast.makeText(this, ApiErrorModel(error).message, Toast.LENGTH_SHORT).show() }
        onFriendsComplete()
    }

    // RxJava calls this only when the stream completes without an error, so onFriendsError calls it
    // too; it hides both loading indicators.
    private fun onFriendsComplete() {
        progressBar.hide()
        swipeContainer.setRefreshing(false)
    }

    private fun onInviteClick(view: View) {
        shareInviteLink()
    }

    private fun onFindFriendsClick(view: View) {
        // The flag is read fresh here. Facebook-authenticated users pick between in-app search and
        // Facebook friends from a sheet; everyone else goes straight to in-app search.
        if (GlobalSharedPreferences.getBoolean(GlobalPersistenceKeys.IS_FACEBOOK_AUTH.value, false)) {
            BottomSheet.Builder(context, R.style.BottomSheetBlack_StyleDialog)
                .title(getString(R.string.search_friends_dialog_title))
                .sheet(R.menu.search_friends_menu)
                .listener { _, i ->
                    when (i) {
                        R.id.searchFriendsDMF -> navigationManager?.replaceCurrentTabFragment(SearchFriendsFragment(), true)
                        R.id.searchFriendsFacebook -> navigationManager?.replaceCurrentTabFragment(FacebookFriendsFragment(), true)
                    }
                }.show()
        } else {
            navigationManager?.replaceCurrentTabFragment(SearchFriendsFragment(), true)
        }
    }

    private fun shareInviteLink() {
        // With a stored profile id the link carries it as a query parameter; an empty id falls
        // back to the general app link.
        val url = if (accountProfileId != "") {
            "https://links.example/invite?id=$accountProfileId"
        } else {
            "https://apps.example/app/friends-app"
        }

        val sharingIntent = Intent(Intent.ACTION_SEND).apply {

            type = "text/plain"
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_link_subject))
            // The chosen url is formatted into the share_link_extra_text string resource.
            putExtra(Intent.EXTRA_TEXT, getString(R.string.share_link_extra_text, url))
        }

        // Wrapping the intent in a chooser makes the system ask which app should receive the text
        // each time.
        val chooserSharingIntent = Intent.createChooser(sharingIntent, getString(R.string.share_link_title))
        startActivity(chooserSharingIntent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item opens the same sheet, whatever item was tapped. The Facebook variant of
        // the menu depends on isFbAuth as it was captured at construction.
        BottomSheet.Builder(context, R.style.BottomSheetBlack_StyleDialog)
                .title(getString(R.string.search_or_invite_sheet_title))
                .sheet(if (isFbAuth) R.menu.search_or_invite_fb_menu else R.menu.search_or_invite_menu)
                .listener { _, id ->
                    when (id) {
                        // Unlike the empty-state path, this reuses the single
                        // searchFriendsFragment field.
                        R.id.searchFriendsDMF -> navigationManager?.replaceCurrentTabFragment(searchFriendsFragment, true)
                        R.id.searchFriendsFacebook -> navigationManager?.replaceCurrentTabFragment(FacebookFriendsFragment(), true)
                        R.id.inviteFriends -> shareInviteLink()
                    }
                }.show()

        // The super result is returned, so the tap is not reported as handled here.
        return super.onOptionsItemSelected(item)
    }

    // Tutorial
    override fun setOnTutorialCompleted(hasCompleted: Boolean) {
        // true is stored whatever hasCompleted holds, so a tutorial that is cut short also counts
        // as done. apply() is called after put.
        GlobalSharedPreferences.put(GlobalPersistenceKeys.FRIENDS_TUTORIAL_COMPLETED.value, true)
        GlobalSharedPreferences.apply()
    }

    override fun setOnTutorialStarted() {

    }

    override fun shouldShowTutorial(): Boolean {
        val tutorialComplete = GlobalSharedPreferences.getBoolean(GlobalPersistenceKeys.FRIENDS_TUTORIAL_COMPLETED.value, false)
        val viewState = multiStateView.viewState
        // For example, not completed and in the content state gives true; not completed but empty
        // gives false.
        return !tutorialComplete && viewState != MultiStateView.VIEW_STATE_EMPTY
    }

    override fun showTutorialForTab(): TabType {
        return TabType.FRIENDS
    }

    private fun scheduleTutorial() {
        // Only non-daters get the tutorial. When the flag is missing it defaults to true, so no
        // tutorial is scheduled.
        if (!GlobalSharedPreferences.getBoolean(GlobalPersistenceKeys.IS_USER_DATER.value, true)) {
            // Handler() binds to the current thread's looper, which is the main thread because
            // onFriendsLoaded is observed there.
            val handler = Handler()
            handler.postDelayed({
                showTutorialDelayed()
            }, 1000) // Delay of 1 second
        }
    }

    private fun showTutorialDelayed() {
        // getTargets reads the first laid-out row of the list, so the tutorial is started one
        // second after the data arrives to give the list time to draw that row, if the list is
        // still there (a friend's profile opened meanwhile has replaced it).
        if (view != null) TutorialManager.getInstance().startTutorial(this)
    }

    override fun getTargets(): Array<Target> {
        // Only the window width is used, to centre the spotlight horizontally.
        val measures = getWindowDimensions()
        val mWidth = measures.first
        val mHeight = measures.second

        // The first row laid out on screen. requireView() throws if the view is gone, which
        // showTutorialDelayed checks before starting the tutorial.
        val firstChild = requireView().friendsRecyclerView.getChildAt(0)
        // A 40 dp radius converted to device pixels.
        val radius = dipToDevicePixels(40f)

        val x = mWidth / 2f
        // The vertical centre of the first row's on-screen bounds.
        val y: Float = firstChild.locateInScreen()?.exactCenterY()!!

        val target1 = SimpleTarget.Builder(activity!!)
            .setPoint(x, y)
            .setRadius(radius)
            .setTitle(getString(R.string.friends_tutorial_step1))
            .build()
        // Both steps share the same point and radius and differ only in their titles, so the two
        // steps spotlight the same row in turn.
        val target2 = SimpleTarget.Builder(activity!!)
            .setPoint(x, y)
            .setRadius(radius)
            .setTitle(getString(R.string.friends_tutorial_step2))
            .build()

        return arrayOf(target1, target2)
    }

    override fun shouldShowMenuItems(): Boolean {
        return true
    }

    override fun showEmptyState() {
        // Unlike onFriendsLoaded, this switches to the empty state without changing whether the
        // options menu is shown.
        multiStateView.viewState = MultiStateView.VIEW_STATE_EMPTY
    }
}
