/*
 * Provides the shared behaviour of profile screens: working out whose profile is shown, loading it
 * from the API, showing the picture and the toolbar title, and offering menu actions to block,
 * report, share or favorite that user. onCreate reads the shown profile's id from the arguments
 * and the signed-in id from preferences. onViewCreated then shows the cached own picture and, if
 * the subclass's shouldLoadUserProfile allows it, fetches the profile, stores it in
 * userProfileModel and userFirstName, and passes it to the onLoadProfileSuccess hook. Every
 * request runs on the io scheduler, delivers on the main thread, and is held in one
 * CompositeDisposable that onDestroyView clears. Photo picking goes from the bottom sheet through
 * checkAndRequestPermissions to the subclass's openCamera or openGallery, either at once or after
 * onRequestPermissionsResult.
 */
package com.synoria.datemyfriend.ui.profile

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.cocosw.bottomsheet.BottomSheet
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.eventbus.RxBus
import com.synoria.datemyfriend.common.eventbus.UserBlockedEvent
import com.synoria.datemyfriend.common.extensions.getLapsedYears
import com.synoria.datemyfriend.common.extensions.goBack
import com.synoria.datemyfriend.common.extensions.loadImageUsingGlide
import com.synoria.datemyfriend.common.extensions.logError
import com.synoria.datemyfriend.common.extensions.showError
import com.synoria.datemyfriend.common.extensions.shareProfile
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.common.utils.AlerterHelper
import com.synoria.datemyfriend.common.utils.Constants
import com.synoria.datemyfriend.common.utils.Tutorial
import com.synoria.datemyfriend.models.chat.BlockedUserResponseModel
import com.synoria.datemyfriend.models.profile.FlagUserResponseModel
import com.synoria.datemyfriend.models.profile.ReportType
import com.synoria.datemyfriend.models.profile.UserProfileResponseModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.chat.blockUser
import com.synoria.datemyfriend.networking.profile.flagUser
import com.synoria.datemyfriend.networking.profile.getUserProfile
import com.synoria.datemyfriend.ui.BaseFragment
import com.synoria.datemyfriend.ui.friends.FavoriteForFriendsFragment
import com.synoria.datemyfriend.ui.fullscreenphoto.FullscreenPhotoActivity
import com.synoria.datemyfriend.ui.fullscreenphoto.FullscreenPhotoModel
import com.synoria.datemyfriend.ui.reporting.ReportOtherFragment
import com.synoria.datemyfriend.ui.util.ToolbarConfiguration
import com.facebook.drawee.view.SimpleDraweeView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Base fragment for displaying user profile.
 */
abstract class BaseProfileFragment(var friendId: String? = null) : BaseFragment(), Tutorial {
    /**
     * Set only when the profile request succeeds and null until then; reportOther reads the shown
     * user's first name from it.
     */
    var userProfileModel: UserProfileResponseModel? = null

    /**
     * Id of the signed-in account, read in onCreate and empty when none is stored; every flag and
     * block request sends it as the acting user.
     */
    private var loggedInUserId: String? = null

    /**
     * Id of the shown profile, taken from the PARAM_USER_ID argument and null when that argument
     * is absent; the block, report and favorite actions target it.
     */
    private var profileUserId: String? = null

    /**
     * Supplied by the subclass; loadProfilePicture draws into it and makes a tap open the
     * fullscreen view.
     */
    abstract val profileImageView: SimpleDraweeView

    /**
     * Id used for the profile request and for isLoggedInUser, separate from profileUserId, which
     * comes from the arguments; loadUserProfile stops when it is empty.
     */
    abstract val userAccountId: String?

    private var userFirstName: String = ""

    /**
     * Collects every request subscription started here so that onDestroyView can cancel them all
     * together.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment's onCreateOptionsMenu is not invoked, so the block and
        // report menu would never appear.
        setHasOptionsMenu(true)
        profileUserId = arguments?.getString(PARAM_USER_ID)
        loggedInUserId = GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, "")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is added only when the ids differ, so one's own profile gets no block or report
        // items; a missing argument leaves profileUserId null, which never equals the stored
        // string, so the menu is shown then.
        if (loggedInUserId != profileUserId) {
            inflater.inflate(R.menu.user_profile_menu, menu)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each handled item returns true to consume the click, and any other id goes to the
        // superclass. The block and report branches assert that profileUserId is non-null.
        return when (item.itemId) {
            R.id.action_settings -> {
                openEditProfile()
                true
            }
            R.id.action_block_user -> {
                blockUser(profileUserId!!)
                true
            }
            R.id.action_spam -> {
                reportSpammer(profileUserId!!)
                true
            }
            R.id.action_inappropriate_photos -> {
                reportInappropriatePhoto(profileUserId!!)
                true
            }
            R.id.action_share_profile -> {
                shareProfile()
                true
            }
            R.id.action_other -> {
                reportOther(profileUserId!!)
                true
            }
            R.id.action_favorite_for_friend -> {
                openFavoriteForFriends()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    abstract fun openCamera()
    abstract fun openGallery()

    /**
     * Asks the user for the camera permission if needed, then opens the camera or the gallery.
     */
    fun checkAndRequestPermissions(requestCode: Int) {
        // Both camera and gallery requests are gated on the CAMERA permission; requestCode only
        // chooses the rationale text and which opener runs.
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the request is sent only after the user taps
            // OK; otherwise it is sent at once. Either way the answer arrives in
            // onRequestPermissionsResult with the same requestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this.activity!!, Manifest.permission.CAMERA)) {
                val builder = AlertDialog.Builder(activity)
                builder.setIcon(R.drawable.ic_launcher)
                builder.setTitle(getString(R.string.permissions_dialog_title))
                // Set the message to be used
                val dialogMessageId = if (requestCode == GALLERY_REQUEST_CODE)
                    R.string.gallery_permission_rationale
                else
                    R.string.camera_permission_rationale
                builder.setMessage(getString(dialogMessageId))
                builder.setPositiveButton(R.string.dialog_response_ok) { _, _ -> requestPermissions(arrayOf(Manifest.permission.CAMERA), requestCode) }
                builder.show()
            } else {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), requestCode)
            }
        } else {
            // Permission already held, so the chosen source opens immediately; a code other than
            // the two constants does nothing.
            if (requestCode == CAMERA_REQUEST_CODE) {
                openCamera()
            } else if (requestCode == GALLERY_REQUEST_CODE) {
                openGallery()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            // An empty result array or a denial opens nothing and shows no message.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera()
            }
        } else if (requestCode == GALLERY_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On the own profile, the cached W100 picture URL is tried first and the thumbnail URL
        // second. If both are empty, no picture is loaded here; the profile still is.
        if (isLoggedInUser()) {
            val profilePictureUrl = GlobalSharedPreferences.getString(GlobalPersistenceKeys.PROFILE_PICTURE_W100_URL.value, "").let { profilePictureW100Url ->
                if (profilePictureW100Url.isEmpty()) {
                    val thumbnailUrl = GlobalSharedPreferences.getString(GlobalPersistenceKeys.PROFILE_PICTURE_THUMBNAIL_URL.value, "")
                    if (thumbnailUrl.isEmpty()) {
                        Log.e(WingmanProfileFragment.TAG, "Couldn't load user's profile picture as it was not set in the SharedPreferences")
                        null
                    } else {
                        thumbnailUrl
                    }
                } else {
                    profilePictureW100Url
                }
            }
            profilePictureUrl?.let { loadProfilePicture(it) }
        }

        // The subclass decides whether to fetch; on the own profile the cached picture above is
        // already shown even when no fetch follows.
        if (shouldLoadUserProfile()) {
            loadUserProfile()
        }
    }

    override fun onDestroyView() {
        // clear() cancels pending requests before the view goes away, so their callbacks never
        // reach destroyed views. Unlike dispose(), it leaves the container usable if the view is
        // created again.
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * Called on the main thread after userProfileModel and userFirstName have been set; the
     * default does nothing.
     */
    open fun onLoadProfileSuccess(response: UserProfileResponseModel) {}

    /**
     * Called on the main thread after the error is logged; userProfileModel keeps its earlier
     * value.
     */
    open fun onLoadProfileError(error: Throwable) {}

    /**
     * Shows a successful sent report message to the user.
     */
    private fun showReportSuccessDialog(dialog: AlertDialog.Builder, flagUserResponseModel: FlagUserResponseModel) {
        dialog.setMessage(R.string.report_success_message)
                .setTitle(R.string.report_success_title)
                .setPositiveButton(R.string.dialog_response_ok) { _, _ -> }
                .show()
    }

    /**
     * Shows a failed sent report message to the user explaining the situation.
     */
    private fun showReportErrorDialog(dialog: AlertDialog.Builder, throwable: Throwable) {
        dialog.setMessage(R.string.report_error_message)
                .setTitle(R.string.report_error_title)
                .setPositiveButton(R.string.dialog_response_ok) { _, _ -> }
                .show()
    }

    /**
     * Shows a successful sent flag request to the user.
     */
    private fun showFlagSuccessDialog(dialog: AlertDialog.Builder, flagUserResponseModel: FlagUserResponseModel) {
        dialog.setMessage(R.string.report_success_message)
        dialog.setTitle(R.string.report_success_title)
        dialog.setPositiveButton(R.string.dialog_response_ok) { _, _ -> }
        dialog.show()
    }

    /**
     * Shows a failed sent flag request message to the user explaining the situation.
     */
    private fun showFlagErrorDialog(dialog: AlertDialog.Builder, throwable: Throwable) {
        dialog.setMessage(R.string.report_error_message)
        dialog.setTitle(R.string.report_error_title)
        dialog.setPositiveButton(R.string.dialog_response_ok) { _, _ -> }
        dialog.show()
    }

    /**
     * Reports an inappropriate photo so the team may act upon it.
     */
    fun reportInappropriatePhoto(reportProfileId: String) {
        // The builder is made before the request so that either outcome can show it; the fragment
        // must be attached to an activity when this runs.
        val builder = AlertDialog.Builder(activity!!)
        builder.setIcon(R.drawable.ic_launcher)

        // Photo and spam reports send the same request with a different ReportType, PHOTOS here
        // and SPAM_PROFILE in reportSpammer. Both paths show the same success and error strings.
        val inappropriatePhotoFlagRequestObservable = ApiClient.flagUser(
                loggedInUserId!!,
                reportProfileId,
                ReportType.PHOTOS)
        disposables.add(inappropriatePhotoFlagRequestObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response -> showReportSuccessDialog(builder, response) }
                ) { error -> showReportErrorDialog(builder, error) })
    }

    /**
     * Reports 'Other' issue on another user's profile.
     */
    fun reportOther(reportedProfileId: String) {
        // Uses the loaded profile's first name, or "" when no profile has loaded yet.
        val firstName = if (userProfileModel != null) userProfileModel?.userProfile?.firstName else ""
        val reportOtherFragment = ReportOtherFragment.newInstance(loggedInUserId!!,
                reportedProfileId,
                firstName!!)
        // When navigationManager is null, nothing happens.
        navigationManager?.replaceCurrentTabFragment(reportOtherFragment, true)
    }

    /**
     * Reports a spammer so the team may act upon it.
     */
    fun reportSpammer(reportProfileId: String) {
        val builder = AlertDialog.Builder(activity!!)
        builder.setIcon(R.drawable.ic_launcher)

        val spammerFlagRequestObservable = ApiClient.flagUser(
                loggedInUserId!!,
                reportProfileId,
                ReportType.SPAM_PROFILE)
        disposables.add(spammerFlagRequestObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response -> showFlagSuccessDialog(builder, response) }
                ) { error -> showFlagErrorDialog(builder, error) })
    }

    /**
     * Blocks the user with the profile id [blockUserId]
     */
    fun blockUser(blockUserId: String) {
        // On success, the companion handler posts a UserBlockedEvent, leaves this screen and shows
        // a confirmation. On failure, it logs and shows an error. The fragment is passed to those
        // handlers explicitly.
        disposables.add(ApiClient.blockUser(loggedInUserId!!, blockUserId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response -> onBlockUserSuccess(this, blockUserId, response) },
                        { error -> onBlockUserError(this, error) }
                ))
    }

    private fun openEditProfile() {
        val navigationManager = this.navigationManager
        // Opens the edit-profile container, starting it with the ROOT constant.
        val startFragment = EditProfileContainerFragment.newInstance(ROOT)
        navigationManager?.replaceCurrentTabFragment(startFragment, true)
    }

    override fun setOnTutorialCompleted(hasCompleted: Boolean) {
        val editor = GlobalSharedPreferences
        editor.put(GlobalPersistenceKeys.PROFILE_TUTORIAL_COMPLETED.value, true)
        editor.apply()
    }

    override fun shouldShowTutorial(): Boolean {
        // The tutorial shows until the completed flag has been stored; a missing key counts as not
        // completed.
        return !GlobalSharedPreferences.getBoolean(GlobalPersistenceKeys.PROFILE_TUTORIAL_COMPLETED.value, false)
    }

    override fun shouldShowMenuItems(): Boolean {
        return true
    }

    /**
     * Opens up a [FullscreenPhotoActivity] with a [FullscreenPhotoModel], so that the user may
     * see the selected photo.
     */
    open fun showFullScreenPhoto(fullscreenPhotoModel: FullscreenPhotoModel) {
        // The photo model travels to the activity as a Parcelable extra under that activity's own
        // key.
        val intent = Intent(context, FullscreenPhotoActivity::class.java)
        val bundle = Bundle()

        bundle.putParcelable(FullscreenPhotoActivity.FULLSCREEN_PHOTO_ACTIVITY_KEY_FULL_SCREEN_PHOTO_MODEL,
                fullscreenPhotoModel)

        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Opens up a bottomSheet for the user to pick a photo source from.
     */
    fun showPictureSelectionSheet() {
        // which is the id of the tapped menu item; both sources go through
        // checkAndRequestPermissions, so a permission prompt can come before the camera or gallery
        // opens.
        BottomSheet.Builder(context, R.style.BottomSheetPrimary_StyleDialog)
                .sheet(R.menu.add_photo_to_gallery_menu)
                .listener { _, which ->
                    when (which) {
                        R.id.from_camera -> checkAndRequestPermissions(CAMERA_REQUEST_CODE)
                        R.id.from_gallery -> checkAndRequestPermissions(GALLERY_REQUEST_CODE)
                    }
                }
                .show()
    }

    private fun openFavoriteForFriends() {
        // A missing profile id becomes "", and the first name stays "" until a profile has loaded.
        navigationManager?.replaceCurrentTabFragment(FavoriteForFriendsFragment.newInstance(profileUserId
                ?: "", userFirstName), true)
    }

    override fun buildLocalToolbarConfiguration(): ToolbarConfiguration {
        // The own profile's title is built from the cached first name and birthdate with no
        // network call; other profiles use the base configuration.
        return if (isLoggedInUser()) {
            buildToolbarConfigurationForUser(
                    GlobalSharedPreferences.getString(GlobalPersistenceKeys.USER_FIRST_NAME.value, ""),
                    GlobalSharedPreferences.getString(GlobalPersistenceKeys.USER_BIRTHDATE.value, "")
            )
        } else {
            super.buildLocalToolbarConfiguration()
        }
    }

    /**
     * Reuse both for local & public functionality.
     */
    open fun buildToolbarConfigurationForUser(firstname: String, birthdate: String): ToolbarConfiguration {
        // Example: firstname "anna" with a birthdate that parses to a date 30 years back gives the
        // title "Anna, 30"; an empty birthdate leaves just "Anna".
        var completeTitle = firstname.capitalize()

        birthdate.let {
            if (birthdate.isNotEmpty()) {
                // A birthdate matching the Facebook-format regex is parsed with that format, and
                // any other string with the default format; either date then yields its lapsed
                // years.
                val lapsedYears = if (Constants.FACEBOOK_DATE_FORMAT_REGEX.matches(it)) {
                    val date = Constants.FACEBOOK_DATE_FORMAT.parse(it)
                    date.getLapsedYears()
                } else {
                    val date = Constants.DEFAULT_DATE_FORMAT.parse(it)
                    date?.let { date ->
                        date.getLapsedYears()
                    }
                }

                completeTitle += ", $lapsedYears"
            }
        }

        return ToolbarConfiguration(completeTitle, true)
    }

    private fun loadUserProfile() {
        val editor = GlobalSharedPreferences
        val accountId = userAccountId
        // An empty id logs and returns before any request, so neither load hook is called.
        if (accountId!!.isEmpty()) {
            Log.e("javaClass", "Account id not set. We cannot show the user's profile")
            return
        }
        // friendId comes from the constructor and is passed through as is, null included.
        val userAccountRequest = ApiClient.getUserProfile(accountId, friendId = friendId)
        disposables.add(userAccountRequest
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            userProfileModel = response
                            // Stored so that openFavoriteForFriends can pass the shown user's
                            // name.
                            userFirstName = response.userProfile.firstName.toString()
                            onLoadProfileSuccess(response)
                        },
                        { error ->
                            run {
                                Log.e(WingmanProfileFragment.TAG, "Error: $error")
                                onLoadProfileError(error)
                            }
                        }
                ))
        editor.apply()
    }

    private fun postUserBlockedEvent(blockUserId: String) {
        // Broadcasts the blocked id on the app's RxBus, so other subscribers can react without a
        // reference to this fragment.
        RxBus.getInstance().send(UserBlockedEvent(blockUserId))
    }

    /**
     * Loads a profile picture from [profilePictureUrl] into the [profileImageView] & also sets a
     * click listener on [profileImageView] so that the user may see the fulscreen version.
     */
    open fun loadProfilePicture(profilePictureUrl: String) {
        profileImageView.loadImageUsingGlide(profilePictureUrl, 0.2f)

        // The fullscreen view gets an empty photo list together with this single URL.
        profileImageView.setOnClickListener { v ->
            showFullScreenPhoto(FullscreenPhotoModel(arrayListOf(), profilePictureUrl))
        }
    }

    /**
     * True when the subclass's account id equals the stored signed-in id; it chooses the cached
     * picture and the cached toolbar title.
     */
    open fun isLoggedInUser() =
            userAccountId == GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, "")

    abstract fun shouldLoadUserProfile(): Boolean

    companion object {
        val TAG = BaseProfileFragment::class.java.simpleName
        const val PARAM_USER_ID = "param_user_id"
        const val ROOT = "root"
        /**
         * Used both as permission request codes and to choose camera or gallery; the two values
         * only need to differ.
         */
        const val CAMERA_REQUEST_CODE = 11
        const val GALLERY_REQUEST_CODE = 22

        /**
         * Runs on the main thread after a successful block. The event is posted before leaving the
         * screen, and the confirmation needs the fragment's activity.
         */
        private fun onBlockUserSuccess(
            baseProfileFragment: BaseProfileFragment,
            blockUserId: String,
            blockUserResponseModel: BlockedUserResponseModel
        ) {
            with(baseProfileFragment) {
                postUserBlockedEvent(blockUserId)
                goBack()
                AlerterHelper.showUserBlockedMessage(activity!!)
            }
        }

        /**
         * Logs the exception's message, or its toString when the message is null, then shows the
         * block-failure text.
         */
        private fun onBlockUserError(baseProfileFragment: BaseProfileFragment, throwable: Throwable) {
            with(baseProfileFragment) {
                logError(throwable.message ?: throwable.toString())
                showError(R.string.block_user_fail_message)
            }
        }
    }
}
