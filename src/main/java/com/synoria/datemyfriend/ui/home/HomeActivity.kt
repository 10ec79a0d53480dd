/*
 * Runs the main screen: a three-page view pager of HostFragment containers for friends, chat and
 * profile editing, switched by a bottom navigation bar under one shared toolbar. onCreate sets up
 * auth, connectivity, tutorial and push-notification handling, fetches the profile and settings
 * into preferences, then builds the pager and selects the friends page. Fragments navigate through
 * replaceCurrentTabFragment, which pushes onto the current tab's HostFragment. getVisibleFragment
 * inspects that host's visible child to choose back behaviour, toolbar look and badge handling.
 * Badge counts arrive through updateBadgeInTheView and are drawn on badge views that exist only
 * after the auth listener reports a signed-in user.
 */
package com.synoria.datemyfriend.ui.home

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.bixlabs.bkotlin.hide
import com.bixlabs.bkotlin.show
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.common.utils.AlerterHelper
import com.synoria.datemyfriend.common.utils.ConnectivityListener
import com.synoria.datemyfriend.common.utils.ConnectivityManager
import com.synoria.datemyfriend.common.utils.Serializer
import com.synoria.datemyfriend.common.utils.TutorialManager
import com.synoria.datemyfriend.common.utils.TutorialRunner
import com.synoria.datemyfriend.models.ApiErrorModel
import com.synoria.datemyfriend.models.friends.FriendModel
import com.synoria.datemyfriend.models.notifications.BadgeType
import com.synoria.datemyfriend.models.notifications.ChatNotification
import com.synoria.datemyfriend.models.notifications.DMFPushNotification
import com.synoria.datemyfriend.models.profile.ProfileType
import com.synoria.datemyfriend.models.profile.UserProfileResponseModel
import com.synoria.datemyfriend.models.signup.SettingsModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.chat.AuthRepository
import com.synoria.datemyfriend.networking.chat.firebase.AuthFirebaseRepository
import com.synoria.datemyfriend.networking.profile.getUserProfile
import com.synoria.datemyfriend.networking.signup.getDaterSettings
import com.synoria.datemyfriend.ui.chat.ChatFragmentMainLayout
import com.synoria.datemyfriend.ui.chat.InjectObject
import com.synoria.datemyfriend.ui.chat.chatscreen.ChatFragment
import com.synoria.datemyfriend.ui.common.BackStackFragment
import com.synoria.datemyfriend.ui.common.HostFragment
import com.synoria.datemyfriend.ui.friends.FriendsFragment
import com.synoria.datemyfriend.ui.friends.SearchFriendsFragment
import com.synoria.datemyfriend.ui.home.badgenotifications.BadgeNotificationContract
import com.synoria.datemyfriend.ui.home.badgenotifications.BadgeNotificationPresenter
import com.synoria.datemyfriend.ui.home.pushnotification.PushNotificationContract
import com.synoria.datemyfriend.ui.home.pushnotification.PushNotificationPresenter
import com.synoria.datemyfriend.ui.listener.BottomBarVisibility
import com.synoria.datemyfriend.ui.listener.FriendRequestSentListener
import com.synoria.datemyfriend.ui.listener.ToolbarConfigurationListener
import com.synoria.datemyfriend.ui.navigation.BackArrowManager
import com.synoria.datemyfriend.ui.navigation.NavigationManager
import com.synoria.datemyfriend.ui.profile.EditPersonalInfoContainerFragment
import com.synoria.datemyfriend.ui.profile.EditProfileContainerFragment
import com.synoria.datemyfriend.ui.profile.WingmanProfileFragment
import com.synoria.datemyfriend.ui.profile.dater.DaterProfileParentFragment
import com.synoria.datemyfriend.ui.util.ToolbarConfiguration
import com.google.firebase.auth.FirebaseAuth
import com.tapadoo.alerter.Alerter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.home_activity.*

import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

/**
 * Serves as the single implementation of the navigation, toolbar, connectivity, tutorial and
 * notification callbacks that its child fragments and presenters call back into.
 */
class HomeActivity : AppCompatActivity(), ToolbarConfigurationListener, NavigationManager, BottomBarVisibility,
    ConnectivityManager, ConnectivityListener, TutorialRunner, FriendRequestSentListener, PushNotificationContract.View,
        BadgeNotificationContract.View {

    companion object {
        val TAG: String = HomeActivity::class.java.simpleName
        /**
         * Kept in the companion so other screens can reach it through updateChatBadgeValue. It
         * stays null until an authenticated user is seen, and updates are no-ops until then.
         */
        var chatsBadge: Badge? = null

        /**
         * Safe-call on a nullable companion field, so calls made before any signed-in user is seen
         * change nothing.
         */
        fun updateChatBadgeValue(value: Int) {
            chatsBadge?.badgeNumber = value
        }
    }

    //region Properties
    private lateinit var pagerAdapter: CustomPagerAdapter

    /**
     * Acquired in onCreate with TutorialManager.initialize and handed back with
     * TutorialManager.release in onDestroy.
     */
    private lateinit var tutorialManager: TutorialManager

    /**
     * Must be assigned before observeAuthState runs, which is why onCreate creates it first.
     */
    lateinit var authRepository: AuthRepository

    /**
     * Index of the bottom-nav item that was selected before the current selection.
     * onBottomNavigationItemSelected reads it to clean up the tab being left, then overwrites it.
     */
    private var currentTabIndex: Int = 0
    /**
     * Read once from preferences in onCreate and reused whenever the pager adapter is rebuilt.
     */
    private var isDater: Boolean = false

    /**
     * Like chatsBadge, it stays null until the auth listener creates it, so friend-count updates
     * before sign-in are dropped.
     */
    var friendsBadge: Badge? = null

    /**
     * Read from preferences with an empty default; used as the user key when resetting the friends
     * badge through the presenter.
     */
    lateinit var firebaseUID: String

    /**
     * Maps each tab to its view pager page index; selectTab, goToFriendsTab and goToChatListTab
     * rely on it matching the order of CustomPagerAdapter's fragments.
     */
    internal lateinit var pagerTabs: Map<TabType, Int>
    /**
     * Maps each tab to its bottom navigation item position, used to bind badges; it currently
     * holds the same indices as pagerTabs.
     */
    lateinit var tabs: Map<TabType, Int>

    /**
     * Built at field initialisation with this activity as its view, so it exists before onCreate
     * calls init and handleNotifications.
     */
    val notificationPresenter = PushNotificationPresenter(this)
    val badgeNotificationPresenter = BadgeNotificationPresenter(InjectObject.provideBadgesService(),
            this)

    /**
     * Holds the connectivity subscription; clear in onDestroy disposes it.
     */
    private val disposables = CompositeDisposable()

    /**
     * Registered in onCreate on the shared auth instance, removed in onDestroy.
     */
    private var authStateListener: FirebaseAuth.AuthStateListener? = null

    /**
     * The user whose badges are listened to since the auth listener started it; stopped in onDestroy.
     */
    private var badgesUserUid: String? = null
    //end region

    //region Protected Override Methods
    override fun onCreate(savedInstanceState: Bundle?) {
        // setContentView must run before any synthetic view access such as toolbar or view_pager
        // below.
        super.onCreate(savedInstanceState)
        authRepository = AuthFirebaseRepository(FirebaseAuth.getInstance())
        setContentView(R.layout.home_activity)

        setSupportActionBar(toolbar)
        with(supportActionBar) {
            this?.setDisplayShowTitleEnabled(false)
        }

        //manages connectivity bar alert
        disposables.add(addConnectivityListener(this))

        // The tutorial manager is created before observeAuthState, and the pager is built after
        // both.
        tutorialManager = TutorialManager.initialize(this)
        observeAuthState()

        firebaseUID = GlobalSharedPreferences.getString(GlobalPersistenceKeys.FIREBASE_UID.value, "")
        notificationPresenter.init()

        //region Fetch Server Settings
        loadUserAndSettings()
        // Read after loadUserAndSettings only starts its requests, so this is the value already
        // stored, not anything those requests return.
        isDater = GlobalSharedPreferences.getBoolean(GlobalPersistenceKeys.IS_USER_DATER.value, false)
        //endregion

        pagerTabs = mapOf(
            Pair(TabType.FRIENDS, 0),
            Pair(TabType.CHAT, 1),
            Pair(TabType.SETTINGS, 2)
        )

        // Empty when no profile id is stored; the same default is used by every preference read of
        // this key in the activity.
        val userId = GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, "")
        pagerAdapter = CustomPagerAdapter(supportFragmentManager, userId, isDater, badgeNotificationPresenter)
        // With a limit equal to the page count (3), all pages stay alive off screen, so switching
        // tabs keeps each host's back stack.
        view_pager.offscreenPageLimit = pagerTabs.size
        view_pager.adapter = pagerAdapter

        // isLaunching = true stops the first selection from popping the friends host to its top
        // fragment.
        selectTab(TabType.FRIENDS, isLaunching = true)
        bottom_navigation_home.selectedItemId = R.id.action_friends
        bottom_navigation_home.enableAnimation(false)
        bottom_navigation_home.enableShiftingMode(false)
        bottom_navigation_home.enableItemShiftingMode(false)
        bottom_navigation_home.setOnNavigationItemSelectedListener {
            onBottomNavigationItemSelected(it)
        }

        tabs = mapOf(
            Pair(TabType.FRIENDS, 0),
            Pair(TabType.CHAT, 1),
            Pair(TabType.SETTINGS, 2)
        )

        // Runs after the pager and both tab maps are ready, because handling a notification may
        // navigate to a tab or open a chat.
        notificationPresenter.handleNotifications()
        toolbar.setNavigationOnClickListener {
            onNavigationClick(it)
        }

        profile_image_navigation.setOnClickListener {
            onProfileImageClick(it)
        }
    }

    /**
     * Each special case returns early, so only one of the edit-profile, chat, back-stack or
     * default paths runs per press.
     */
    override fun onBackPressed() {
        val fragment = getVisibleFragment()

        if (fragment is EditProfileContainerFragment) {
            // Clearing the flag first means the edit screen does not save personal info when it is
            // left this way.
            fragment.childFragment?.savePersonalInfoSettings = false
            selectTab(TabType.FRIENDS)
            bottom_navigation_home.selectedItemId = R.id.action_friends
            toolbar.navigationIcon = null
            return
        }

        if (fragment is ChatFragment) {
            val userId = GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, "")
            // Setting a fresh adapter replaces all three hosts, leaving the chat screen and
            // landing on a new chat list instead of popping one entry.
            pagerAdapter = CustomPagerAdapter(supportFragmentManager, userId, isDater, badgeNotificationPresenter)
            view_pager.offscreenPageLimit = pagerTabs.size
            view_pager.adapter = pagerAdapter
            bottom_navigation_home.selectedItemId = R.id.action_chats
            return
        }

        // Lets the fragment back stacks consume the press; the activity finishes only when nothing
        // was popped.
        if (BackStackFragment.handleBackPressed(supportFragmentManager)) return

        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.clear()
        // Every listener started in onCreate or by the auth listener is undone here, including
        // badge listening for the remembered uid.
        authStateListener?.let { authRepository.removeFirebaseAuthStateListener(it) }
        badgesUserUid?.let { badgeNotificationPresenter.stopListeningForBadges(it) }
        TutorialManager.release(this)
    }

    override fun onResume() {
        super.onResume()
        // Null when no badge exists yet; then null differs from any stored int, and the safe call
        // below still does nothing.
        val oldValue = chatsBadge?.badgeNumber
        // Re-syncs the chat badge with the total stored in preferences, for example by other
        // screens, while the activity was paused.
        val newValue = GlobalSharedPreferences.getInt(GlobalPersistenceKeys.TOTAL_CHAT_BADGE_NAV_BAR.value, 0)
        if (oldValue != newValue) {
            chatsBadge?.badgeNumber = newValue
        }
    }
    //end region

    //region Protected Methods
    protected fun updateTabBadge(tab: TabType, numberOfBadge: Int, currentNotification: DMFPushNotification?) {
        // Read before the when so the open chat can be compared with the notification that caused
        // the update.
        val fragment = getVisibleFragment()

        when(tab) {
            TabType.CHAT -> {
                // While a chat is open, a non-zero count only shows when it comes from a
                // ChatNotification for another chat. Example: chat "A" open, notification for "B"
                // with 3 sets the badge to 3; one for "A" leaves it unchanged. A count of 0 always
                // goes through the else branch.
                if (fragment is ChatFragment && numberOfBadge != 0) {
                    if (fragment is ChatFragment && currentNotification is ChatNotification) {
                        if (currentNotification.chatId != fragment.chatId) chatsBadge?.badgeNumber = numberOfBadge
                    }
                } else {
                    chatsBadge?.badgeNumber = numberOfBadge
                }
            }
            TabType.FRIENDS -> {
                friendsBadge?.badgeNumber = numberOfBadge
            }
            else -> {}
        }
    }

    protected fun createBadgeAt(tab: TabType): Badge? {

        // Any tab other than CHAT reads the friends count from preferences.
        val numberOfBadge = if (tab == TabType.CHAT)
            GlobalSharedPreferences.getInt(GlobalPersistenceKeys.CHATS_BADGE.value, 0)
        else
            GlobalSharedPreferences.getInt(GlobalPersistenceKeys.FRIENDS_BADGE.value, 0)

        // tabs holds all three tabs, so this returns null only for a TabType that is not one of
        // them.
        return  if (tab in tabs) {
            // Creates a badge view overlaid on the bottom-nav item view at the tab's position,
            // starting at the stored count.
            QBadgeView(this)
                .setBadgeTextSize(11f, true)
                .setBadgePadding(3f, true)
                .setGravityOffset(50f, 1f, true)
                .setBadgeNumber(numberOfBadge)
                .setBadgeBackgroundColor(0xFFFF644E.toInt())
                .bindTarget(bottom_navigation_home.getBottomNavigationItemView(tabs[tab]!!))
        } else {
            null
        }
    }
    //end region

    //region Private Methods
    private fun getCurrentHostFragment(): HostFragment {
        // Returns the instance held in the adapter's list for the current page; it is cast to
        // HostFragment, the type of every entry the adapter holds.
        return pagerAdapter.getItem(view_pager.currentItem) as HostFragment
    }

    private fun saveUserProfile(profile: UserProfileResponseModel) {
        // Stored as JSON under a preference key; apply then persists the edits.
        GlobalSharedPreferences.put(GlobalPersistenceKeys.USER_PROFILE.value, Serializer.toJson(profile))
        GlobalSharedPreferences.apply()
    }

    private fun saveSettings(settings: SettingsModel) {
        GlobalSharedPreferences.put(GlobalPersistenceKeys.SETTINGS.value, Serializer.toJson(settings))
        GlobalSharedPreferences.apply()
    }

    /**
     * Only logs, so a failed profile fetch is invisible to the user, unlike the settings fetch.
     */
    private fun logError(error: Throwable) {
        Log.e(TAG, "Error: $error")
    }

    /**
     * Shows the message that ApiErrorModel derives from the throwable as a short toast.
     */
    private fun showApiError(error: Throwable) {
        val apiError = ApiErrorModel(error)
        Toast.makeText(this, apiError.message, Toast.LENGTH_SHORT).show()
    }

    private fun loadUserAndSettings() {
        val userId = GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, "")
        // Both requests run on the IO scheduler and deliver on the main thread, so the save and
        // error callbacks touch preferences and UI from the main thread.
        ApiClient.getUserProfile(userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::saveUserProfile, ::logError)

        // Runs independently of the profile request, with no ordering between their results.
        ApiClient.getDaterSettings(userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::saveSettings, this::showApiError)
    }

    /**
     * Badges and badge listening start only for a non-null user. Signing out leaves existing
     * badges and listening in place.
     */
    private fun observeAuthState() {
        authStateListener = authRepository.addFirebaseAuthStateListener { user ->
            if (user != null) {
                chatsBadge = createBadgeAt(TabType.CHAT)
                friendsBadge = createBadgeAt(TabType.FRIENDS)
                badgeNotificationPresenter.initListenerForBadges(user)
                // Remembered so onDestroy can stop listening for the same user it started with.
                badgesUserUid = user.uid
            }
        }
    }


    private fun onBottomNavigationItemSelected(item: MenuItem): Boolean {

        //region Clear state from a feature
        item.isChecked = true
        // Cleared on every tab change; buildToolbar, reached through selectTab, sets an icon again
        // if the new screen needs one.
        toolbar.navigationIcon = null
        // Captured before the switch, so it is the screen of the tab being left.
        val visibleFragment = getVisibleFragment()

        // currentTabIndex still holds the previous tab here; leaving the chat tab needs no
        // cleanup, while leaving friends closes the search list.
        if (currentTabIndex == pagerTabs[TabType.CHAT]) {

        } else if (currentTabIndex == pagerTabs[TabType.FRIENDS]) {
            if (visibleFragment is SearchFriendsFragment) visibleFragment.closeListView()
        }

        showBottomBar()
        //endregion

        when (item.itemId) {

            R.id.action_friends -> {
                selectTab(TabType.FRIENDS)
                // visibleFragment is from before the switch, so re-tapping friends refreshes the
                // list; otherwise the newly visible screen is checked for a search list to show.
                if (visibleFragment is FriendsFragment) {
                    visibleFragment.refreshFriends()
                } else {
                    val currentFragment = getVisibleFragment()
                    if (currentFragment is SearchFriendsFragment) currentFragment.displayListView()
                }
                // Opening the friends tab resets its navigation-bar badge to 0 for the stored
                // Firebase uid.
                badgeNotificationPresenter.updateNavigationBarBadgeValue(this.firebaseUID, BadgeType.FRIENDS,0,false)
            }

            R.id.action_settings -> selectTab(TabType.SETTINGS)

            R.id.action_chats -> {
                selectTab(TabType.CHAT)
                val currentFragment = getVisibleFragment()
                // The chat list layout is reconfigured each time the chats tab is selected.
                if (currentFragment is ChatFragmentMainLayout) currentFragment.configLayoutFragments()
            }
        }
        // Stored after the switch so the next selection knows which tab it is leaving.
        currentTabIndex = bottom_navigation_home.currentItem
        return true
    }


    private fun onNavigationClick(view: View?) {
        onBackPressed()
    }

    private fun onProfileImageClick(view: View?) {
        val userId = GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, "")

        // Reads the dater flag fresh from preferences rather than the isDater field, then pushes
        // the matching own-profile screen on the current tab.
        val fragment = if (GlobalSharedPreferences.getBoolean(GlobalPersistenceKeys.IS_USER_DATER.value, false)) {
            DaterProfileParentFragment.newInstance(userId, ProfileType.OWN)
        } else {
            WingmanProfileFragment.newInstance(userId, ProfileType.OWN)
        }

        replaceCurrentTabFragment(fragment, addToBackStack = true)
    }
    //endregion

    override fun addConnectivityListener(listener: ConnectivityListener): Disposable {
        // Delegates to the default implementation that ConnectivityManager provides.
        return super.addConnectivityListener(listener)
    }

    override fun startTutorialIfNeeded(tabType: TabType) {
        val fragment = getVisibleFragment()
        val tutorial = tutorialManager.getTutorialForTab(tabType)

        // Tutorials start only on the friends tab with the friends list visible and a tutorial
        // available for it.
        if (tabType == TabType.FRIENDS && fragment is FriendsFragment && tutorial != null) {
            tutorialManager.startTutorial(tutorial)
        }
    }

    override fun showBottomBar() {
        bottom_navigation_home.setVisibility(View.VISIBLE)
    }

    override fun hideBottomBar() {
        bottom_navigation_home.setVisibility(View.GONE)
    }

    /**
     * An open ChatFragment is reused by switching its content; otherwise a new one is pushed with
     * the unread count.
     */
    override fun openChatRoom(chatId: String, isPrivate: Boolean, senderUID: String, countMessageUnread: Int) {
        val visibleFragment = getVisibleFragment()

        if (visibleFragment is ChatFragment) {
            visibleFragment.refreshChat(chatId, isPrivate, senderUID)
        } else {
            replaceCurrentTabFragment(
                ChatFragment.newInstance(chatId, isPrivate, senderUID, countMessageUnread = countMessageUnread),
                addToBackStack = true
            )
        }
    }

    override fun displayBadge() {
    }

    override fun goToFriendsTab() {
        // Already on the friends list it only refreshes; otherwise it moves the bottom bar to the
        // friends position from pagerTabs.
        with(getVisibleFragment()) {
            if (this is FriendsFragment) {
                refreshFriends()
            } else {
                bottom_navigation_home.currentItem = pagerTabs[TabType.FRIENDS]!!
            }
        }
    }

    override fun goToChatListTab() {
        with(getVisibleFragment()) {
            if (this is ChatFragment) {
                // Reloads the open chat by its own id as a non-private chat; a null chatId throws
                // here.
                this.refreshChat(this.chatId!!, false)
            } else {
                bottom_navigation_home.currentItem = pagerTabs[TabType.CHAT]!!
            }
        }
    }

    /**
     * Delegates to the current host so the toolbar follows the selected tab.
     */
    fun buildCurrentToolbar() {
        getCurrentHostFragment().buildToolbar()
    }

    override fun replaceCurrentTabFragment(fragment: Fragment, addToBackStack: Boolean) {
        getCurrentHostFragment().replaceFragment(fragment, addToBackStack)
    }

    override fun currentTab(): TabType {
        val tabIndex = bottom_navigation_home.currentItem
        // Indices match pagerTabs; any other index yields null and the !! throws.
        return when (tabIndex) {
            0 -> TabType.FRIENDS
            1 -> TabType.CHAT
            2 -> TabType.SETTINGS
            else -> null
        }!!
    }

    override fun getVisibleFragment(): Fragment? {
        val fragment = getCurrentHostFragment()
        // A host not yet added has no child fragments, so null is returned. Otherwise this is its
        // first visible child.
        return if (fragment.isAdded) {
            fragment.childFragmentManager.fragments.filter { it.isVisible }.firstOrNull()
        } else {
            null
        }
    }

    fun selectTab(tabType: TabType, isLaunching: Boolean = false) {
        // An unknown tab is logged and the pager falls back to page 0 without rebuilding the
        // toolbar or menu.
        if (!pagerTabs.contains(tabType)) {
            Log.e(TAG, "Trying to select a tab that doesn't exists tab $tabType")
            view_pager.currentItem = 0
            return
        }

        val tabIndex = pagerTabs[tabType]!!
        // Re-selecting the tab already shown pops its host back to the top fragment, except during
        // launch.
        if (!isLaunching && tabIndex == this.view_pager.currentItem) {
            val currentFragment = getCurrentHostFragment()
            currentFragment.navigateToTopFragment()
        }
        view_pager.currentItem = tabIndex
        view_pager.invalidate()

        // The toolbar and options menu are rebuilt after the page changes, so they reflect the new
        // tab.
        buildCurrentToolbar()
        updateOptionsMenu(view_pager.currentItem)
    }

    override fun showFriendProfileFragment(friendModel: FriendModel) {
        // The friend's daterStatus picks which profile screen is pushed onto the current tab.
        val friendFragment = if (friendModel.daterStatus) {
            DaterProfileParentFragment.newInstance(friendModel.friendAccountProfileId, ProfileType.FRIEND)
        } else {
            WingmanProfileFragment.newInstance(friendModel.friendAccountProfileId, ProfileType.FRIEND)
        }
        replaceCurrentTabFragment(friendFragment, addToBackStack = true)
    }

    /**
     * The translucent overlay and alert stay until networkConnectionRestored hides both.
     */
    override fun networkConnectionLost() {
        traslucent_background_view.visibility = View.VISIBLE
        AlerterHelper.showNoConnectionAlert(this)
    }

    override fun networkConnectionRestored() {
        traslucent_background_view.visibility = View.GONE
        Alerter.hide()
    }

    override fun buildToolbar(configuration: ToolbarConfiguration) {
        // The action bar is set in onCreate, so calls before that point only log and return.
        if (supportActionBar == null) {
            Log.e(TAG, "Trying to build an ActionBar but the action bar wasn't set yet")
            return
        }

        supportActionBar?.setDisplayShowTitleEnabled(false)
        with(getVisibleFragment()) {

            toolbar.navigationIcon = null
            // Screens with a back arrow hide the profile image; the edit screens get a close icon
            // instead of the arrow.
            if (BackArrowManager.displayBackArrow(this)) {
                hide(profile_image_navigation)

                if (this is EditProfileContainerFragment || this is EditPersonalInfoContainerFragment) {
                    this@HomeActivity.toolbar.navigationIcon = ContextCompat.getDrawable(this@HomeActivity, R.drawable.ic_close)
                } else {
                    toolbar.navigationIcon = ContextCompat.getDrawable(this@HomeActivity, R.drawable.ic_arrow_back)
                }

            } else {

                // Prefers the 100px picture URL and falls back to the thumbnail URL when the first
                // is empty.
                var imageUrl = GlobalSharedPreferences.getString(GlobalPersistenceKeys.PROFILE_PICTURE_W100_URL.value, "")

                if (imageUrl.isEmpty())
                    imageUrl = GlobalSharedPreferences.getString(GlobalPersistenceKeys.PROFILE_PICTURE_THUMBNAIL_URL.value, "")

                // With no stored picture URL only the picture is skipped; the title and logo
                // below are still updated.
                if (imageUrl.isNotEmpty()) Glide.with(this@HomeActivity)
                    .asBitmap()
                    .load(imageUrl)
                    .into(object : SimpleTarget<Bitmap>(200, 200) {
                        // The image view is only shown once a 200x200 bitmap has loaded, so a
                        // failed load leaves it as it was.
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            show(profile_image_navigation)
                            profile_image_navigation.setImageBitmap(resource)
                        }
                    })
            }

            // A titled screen swaps the logo for its title; an untitled one shows the logo.
            if (configuration.shouldShowTitle) {
                imageview_toolbar_logo.visibility = View.GONE
                textview_toolbar_title.visibility = View.VISIBLE
                textview_toolbar_title.text = configuration.title

                // Only a chat's title opens the other person's profile when clicked.
                if (this is ChatFragment)
                    this@HomeActivity.textview_toolbar_title.setOnClickListener { onChatTitleClick(this, it) }
                else
                    textview_toolbar_title.setOnClickListener { onTitleClick(it) }

            } else {
                imageview_toolbar_logo.visibility = View.VISIBLE
                textview_toolbar_title.visibility = View.GONE
            }
        }
    }

    override fun onRequestSent() {
        AlerterHelper.showFriendRequestSentAlert(this)
    }

    override fun updateBadgeInTheView(badgeInfo: Any, numberOfBadge: Int) {
        // The presenter passes the badge type as Any; a value of another type throws here.
        val typeOfBadge: BadgeType = badgeInfo as BadgeType

        // Both cases pass the presenter's current notification so updateTabBadge can skip badges
        // for the chat already open.
        when(typeOfBadge) {
            BadgeType.CHATS ->
                updateTabBadge(TabType.CHAT, numberOfBadge, notificationPresenter.currentNotification)

            BadgeType.FRIENDS ->
                updateTabBadge(TabType.FRIENDS, numberOfBadge, notificationPresenter.currentNotification)

            else -> {}
        }
    }

    private fun updateOptionsMenu(pageIndex: Int) {
        // Every host learns whether it is on the selected page, then the menu is rebuilt so only
        // that page's items apply.
        for (i in 0 until pagerAdapter.count) {
            val fragment = pagerAdapter.getItem(i) as HostFragment
            fragment.resolveOptionsMenuVisibility(i == pageIndex)
        }
        invalidateOptionsMenu()
    }

    private fun onTitleClick(view: View?) {
        // Titles of screens other than a chat do not react to clicks
    }

    private fun onChatTitleClick(fragment: Fragment, view: View?) {
        val chatFragment = fragment as ChatFragment

        chatFragment.showProfilePerson()
    }

    /**
     * Forwards the clicked alert view to the handler the notification presenter supplied.
     */
    private fun invokeClickHandler(onClickHandler: ((View) -> Unit), view: View) {
        onClickHandler(view)
    }

    override fun displayInAppNotification(alertTitle: String, alertMessage: String, onClickHandler: ((View) -> Unit)) {
        // A blank push message is replaced by a default string resource before display.
        val messageToDisplay = getPushNotificationMessage(alertMessage)

        Alerter.create(this)
            .setBackgroundColorRes(R.color.colorPrimary)
            .setTitle(alertTitle)
            .setText(messageToDisplay)
            .setIcon(R.drawable.ic_stat_onesignal_default)
            .setDuration(4000)
            .setOnClickListener { invokeClickHandler(onClickHandler, it) }
            .show()
    }

    private fun getPushNotificationMessage(alertMessage: String): String {
        return if (alertMessage.isBlank()) {
            getString(R.string.idle_dater_chat_message)
        } else {
            alertMessage
        }
    }

    /**
     * Holds three HostFragment pages in a fixed order (friends, chat, profile editing) that must
     * match the indices in pagerTabs.
     */
    class CustomPagerAdapter(
        fm: FragmentManager,
        userId: String,
        isDater: Boolean,
        badgeNotificationPresenter: BadgeNotificationPresenter
    ) : FragmentStatePagerAdapter(fm) {
        private val fragments: MutableList<Fragment> = mutableListOf()

        init {
            val friendsFragment = FriendsFragment()
            // The friends screen receives the same badge presenter the activity uses, so both act
            // on shared badge state.
            friendsFragment.notificationPresenter = badgeNotificationPresenter
            fragments.add(HostFragment.newInstance(friendsFragment))
            fragments.add(HostFragment.newInstance(ChatFragmentMainLayout()))
            fragments.add(HostFragment.newInstance(EditProfileContainerFragment()))
        }

        /**
         * Returns the stored instance for the position; the activity also calls this directly to
         * reach each host.
         */
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }
    }
}
