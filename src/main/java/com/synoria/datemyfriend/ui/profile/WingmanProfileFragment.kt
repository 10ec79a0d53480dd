/*
 * Shows a wingman's profile picture and, when someone else views a friend's profile, a button that
 * opens or creates a private chat. newInstance packs the arguments, onCreate reads them, and
 * onViewCreated and onLoadProfileSuccess compare the stored account profile id with accountId to
 * tell whether the viewer owns the profile. A long press on the picture leads to openCamera or
 * openGallery, whose cropped image path goes to uploadPhoto, then to the upload, then to
 * updateProfilePicture. startFriendChat reuses an existing Firebase private chat or creates one,
 * then swaps the current tab to ChatFragment.
 */
package com.synoria.datemyfriend.ui.profile

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.bixlabs.bkotlin.TAG
import com.bixlabs.bkotlin.hide
import com.bixlabs.bkotlin.locateInScreen
import com.bixlabs.bkotlin.show
import com.synoria.datemyfriend.App
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.extensions.dipToDevicePixels
import com.synoria.datemyfriend.common.extensions.getWindowDimensions
import com.synoria.datemyfriend.common.extensions.showMessage
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.common.utils.ImageUploader
import com.synoria.datemyfriend.models.profile.ImageModel
import com.synoria.datemyfriend.models.profile.ImageUrlModel
import com.synoria.datemyfriend.models.profile.ProfileType
import com.synoria.datemyfriend.models.profile.UserProfileResponseModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.chat.firebase.ChatFirebaseRepository
import com.synoria.datemyfriend.networking.profile.updateProfilePicture
import com.synoria.datemyfriend.ui.chat.chatscreen.ChatFragment
import com.synoria.datemyfriend.ui.home.TabType
import com.synoria.datemyfriend.ui.profile.dater.tabs.DaterProfileTabFragment
import com.facebook.drawee.view.SimpleDraweeView
import com.miguelbcr.ui.rx_paparazzo2.RxPaparazzo
import com.miguelbcr.ui.rx_paparazzo2.entities.Options
import com.miguelbcr.ui.rx_paparazzo2.entities.size.CustomMaxSize
import com.takusemba.spotlight.SimpleTarget
import com.takusemba.spotlight.Target
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.wingman_profile_fragment.*

/**
 * The wingman profile fragment displays the profile of a wingman.
 * For a friend's profile it can also display a "Send Message" button that opens a private chat.
 */
class WingmanProfileFragment : BaseProfileFragment() {

    // These keys are shared by newInstance, which writes the arguments, and onCreate, which reads
    // them, so renaming one side alone breaks the lookup.
    companion object {
        val TAG = "javaClass"
        const val PARAM_USER_ID = "param_user_id"
        const val PARAM_PROFILE_TYPE = "param_profile_type"
        const val ARG_DISPLAY_SEND_MESSAGE_BTN = "param_displaySendMessageBtn"

        /**
         * Callers must pass a non-null displaySendMessageBtn, because it is unwrapped with !! when
         * the bundle is built; leaving it out uses true.
         */
        fun newInstance(userId: String, profileType: ProfileType = ProfileType.READ_ONLY,
                        displaySendMessageBtn: Boolean? = true) =
                WingmanProfileFragment().apply {
                    arguments = Bundle().apply {
                        putString(PARAM_USER_ID, userId)
                        putBoolean(ARG_DISPLAY_SEND_MESSAGE_BTN, displaySendMessageBtn!!)
                        // The profile type travels as its value string and is turned back into a
                        // ProfileType by ProfileType.fromString in onCreate.
                        putString(PARAM_PROFILE_TYPE, profileType.value)
                    }
                }
    }

    // Set in onCreate from PARAM_USER_ID; as a lateinit property, reading it before then throws
    // UninitializedPropertyAccessException.
    lateinit var accountId: String
    private var displaySendMessageBtn: Boolean? = true
    lateinit var profileType: ProfileType

    // Looked up through requireView on every access, so it only works while the fragment's view
    // exists.
    override val profileImageView: SimpleDraweeView
        get() = requireView().findViewById(R.id.imageview_wingman_profile_picture)

    // Builds three spotlight targets with the same radius. Targets one and three sit at the
    // horizontal middle of the window and at the picture's on-screen vertical center. Target two
    // sits near the top-right corner of the root layout.
    override fun getTargets(): Array<Target> {
            // Get window dimensions
            val windowDimensions = getWindowDimensions()
            val width = windowDimensions.first
            val height = windowDimensions.second

            val radius = dipToDevicePixels(40f)
            // Horizontal center of the window, for example 1080 wide gives 540f.
            val x = width / 2f
            val menuTopOffset = dipToDevicePixels(50f)
            val analyticsRightOffset = dipToDevicePixels(40f)
            val analyticsTopOffset = dipToDevicePixels(50f)

            // The !! requires locateInScreen to return a rectangle, so the picture must already be
            // laid out when the tutorial starts.
            val target1 = SimpleTarget.Builder(requireActivity())
                    .setPoint(
                            x,
                            requireView().findViewById<SimpleDraweeView>(R.id.imageview_wingman_profile_picture)
                                    .locateInScreen()?.centerY()?.toFloat()!!
                    )
                    .setRadius(radius)
                    .setTitle(getString(R.string.profile_tutorial_step1))
                    .build()

            // Offsets the point inward from the root layout's right edge by analyticsRightOffset
            // and down from its y by analyticsTopOffset.
            val target2 = SimpleTarget.Builder(requireActivity())
                    .setPoint(
                            requireView().findViewById<CoordinatorLayout>(R.id.wingman_root_layout).width - analyticsRightOffset,
                            requireView().findViewById<CoordinatorLayout>(R.id.wingman_root_layout).y + analyticsTopOffset
                    )
                    .setRadius(radius)
                    .setTitle(getString(R.string.profile_tutorial_step2))
                    .build()

            val target3 = SimpleTarget.Builder(requireActivity())
                    .setPoint(
                            x,
                            requireView().findViewById<SimpleDraweeView>(R.id.imageview_wingman_profile_picture)
                                    .locateInScreen()?.centerY()?.toFloat()!!
                    )
                    .setRadius(radius)
                    .setTitle(getString(R.string.wingman_profile_tutorial_step3))
                    .build()

            return arrayOf(target1, target2, target3)
        }

    // The base class reads the profile owner's id through this property, which always returns the
    // id from the arguments.
    override val userAccountId: String?
        get() = accountId

    override fun showTutorialForTab(): TabType = TODO("not implemented")

    override fun setOnTutorialStarted() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing user id or profile type argument throws here, so the fragment must be created
        // through newInstance.
        accountId = arguments?.getString(PARAM_USER_ID)!!
        // Bundle.getBoolean returns false when the key is absent, so a bundle without this key
        // hides the chat button.
        displaySendMessageBtn = arguments?.getBoolean(ARG_DISPLAY_SEND_MESSAGE_BTN)
        profileType = ProfileType.fromString(arguments?.getString(PARAM_PROFILE_TYPE)!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.wingman_profile_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hide the menu options only if user is not viewing his own profile.
        if (GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, "") != accountId)
            setHasOptionsMenu(false)
        // Returning true consumes the long press, so no click handling runs after the picture
        // selection sheet opens.
        profileImageView.setOnLongClickListener {
            showPictureSelectionSheet()
            true
        }
    }

    override fun onLoadProfileSuccess(response: UserProfileResponseModel) {
        // Takes the first featured image, so an empty featured list throws NoSuchElementException
        // before the button state is set.
        loadProfilePicture(response.images.featured.first().bestResolutionOrThumbnailUrl)
        if (GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, "") != accountId) {
            // The chat button shows only when three things hold: the viewer is not the owner, the
            // type is FRIEND, and the flag is true. Every other case hides it.
            if (profileType == ProfileType.FRIEND &&
                (displaySendMessageBtn != null) && (displaySendMessageBtn!!)) {
                beginChatWingman.visibility = View.VISIBLE
            } else {
                beginChatWingman.visibility = View.GONE
            }
        } else beginChatWingman.visibility = View.GONE

        // The listener is attached whatever the visibility. startFriendChat re-checks the profile
        // type itself.
        beginChatWingman.setOnClickListener {
            startFriendChat(response)
        }

    }

    // The profile is fetched only when it does not belong to the logged-in user.
    override fun shouldLoadUserProfile() = !isLoggedInUser()

    override fun openCamera() {
        // Set up crop screen colors and aspect ratio
        val myOptions = Options()
        myOptions.setToolbarColor(ContextCompat.getColor(requireActivity(), R.color.colorPrimary))
        myOptions.setStatusBarColor(Color.parseColor("#29dcc2"))
        // Equal width and height lock the crop to a 1:1 square.
        myOptions.setAspectRatio(200f, 200f)

        // Picking and cropping run on the io scheduler. The result is observed on the main thread
        // because uploadPhoto updates the picture view. Results other than RESULT_OK are ignored,
        // and errors are only printed.
        RxPaparazzo.single(this)
                .size(CustomMaxSize(512))
                .crop(myOptions)
                .usingCamera()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.resultCode() == Activity.RESULT_OK) {
                        uploadPhoto(response.data().file.absolutePath)
                    }
                }) { it.printStackTrace() }
    }

    // Same pipeline as openCamera, with the image taken from the gallery instead.
    override fun openGallery() {
        // Set up crop screen colors and aspect ratio
        val myOptions = Options()
        myOptions.setToolbarColor(ContextCompat.getColor(requireActivity(), R.color.colorPrimary))
        myOptions.setStatusBarColor(Color.parseColor("#29dcc2"))
        myOptions.setAspectRatio(200f, 200f)

        RxPaparazzo.single(this)
                .size(CustomMaxSize(512))
                .crop(myOptions)
                .usingGallery()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.resultCode() == Activity.RESULT_OK) {
                        uploadPhoto(response.data().file.absolutePath)
                    }
                }) { it.printStackTrace() }
    }

    // filePath must not be null, because of the !!. The local file is shown at once as a temporary
    // image. A signed URL is then requested, the file is uploaded to it, and the returned image is
    // registered through updateProfilePicture. Failures at either network step are only logged, so
    // the local preview stays on screen.
    fun uploadPhoto(filePath: String?) {
        // Show the local file right away while the upload runs
        applyProfilePicture(ImageModel("temp", ImageUrlModel(filePath!!, filePath), false, ""))
        ImageUploader.getSignedUrl(
                { signedUrl -> ImageUploader.uploadFile(accountId, false, filePath, signedUrl.url, {
                    Log.d(TAG, "photo uploaded successfully $it")
                    // The uploaded image's id is sent to the server, and its thumbnail and
                    // full-size URLs are kept for caching.
                    updateProfilePicture(ImageModel(it.id, ImageUrlModel(it.urls.photoThumbnailURL,
                            it.urls.photoFullSizeURL), false, ""))
                }, {
                    Log.d(TAG, "Upload error: $it")
                })
                },
                { error -> Log.d(TAG, "Signed Url error is $error") })
    }

    // On success, the thumbnail and w100 URLs are cached in shared preferences, and the w100 URL
    // later serves as userAvatarUrl in startFriendChat. On failure, an error message is shown and
    // the cache is left unchanged.
    fun updateProfilePicture(image: ImageModel) {
        ApiClient.updateProfilePicture(accountId,
                image.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.d(TAG, "Updated imageWingmen: $it")
                    GlobalSharedPreferences.put(GlobalPersistenceKeys.PROFILE_PICTURE_THUMBNAIL_URL.value,
                            image.urls.thumbnail)
                    GlobalSharedPreferences.put(GlobalPersistenceKeys.PROFILE_PICTURE_W100_URL.value,
                            image.urls.w100)
                    // Commits both put calls together as one batch.
                    GlobalSharedPreferences.apply()
                }, {
                    Log.e(DaterProfileTabFragment.TAG, "Error: $it")
                    showMessage(R.string.profile_picture_update_error)
                })
    }

    // Displays the best available URL of the image without contacting the server.
    fun applyProfilePicture(image: ImageModel) {
        loadProfilePicture(image.bestResolutionOrThumbnailUrl)
    }

    // Does nothing unless the profile type is FRIEND. A friend without extraUid gets a toast and
    // no chat.
    private fun startFriendChat(response: UserProfileResponseModel) {
        if (this.profileType == ProfileType.FRIEND) {
            // get user's id
            val myFirebaseId = GlobalSharedPreferences.getString(GlobalPersistenceKeys.FIREBASE_UID.value, "")
            val friendFirebaseId = response.userProfile.extraUid
            if (friendFirebaseId == null) {
                Toast.makeText(activity, "We couldn't create or join this private chat", Toast.LENGTH_SHORT).show()
                return
            }
            // The progress bar is shown before the lookup and hidden on every path that reaches
            // the subscribe callbacks.
            val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
            progressBar.show()
            val chatRepository = ChatFirebaseRepository(App.firebaseDatabaseInstance())
            // Errors and an empty result are both mapped to (false, null), so a failed lookup
            // falls through to creating a new chat.
            chatRepository.existsPrivateChat(userUID = myFirebaseId, friendUID = friendFirebaseId)
                    .onErrorReturn { Pair(false, null as String?) }
                    .defaultIfEmpty(Pair(false, null as String?))
                    .subscribe {
                        val isPrivateChat = it.first
                        val chatId = it.second
                        if (isPrivateChat) {
                            // if private chat exists we will just start the chat
                            progressBar.hide()
                            // Assumes an existing chat always comes with an id, because of the !!.
                            navigationManager?.replaceCurrentTabFragment(ChatFragment.newInstance(chatId = chatId!!,
                                    isPrivateChat = true,
                                    privateUserUid = friendFirebaseId), true)
                        } else {
                            // we need to create the private chat
                            val userName = GlobalSharedPreferences.getString(GlobalPersistenceKeys.USER_FIRST_NAME.value, "")
                            val friendName = response.userProfile.firstName
                            val userAvatarUrl = GlobalSharedPreferences.getString(GlobalPersistenceKeys.PROFILE_PICTURE_W100_URL.value, "")
                            val friendAvatarUrl = response.images.featured.first().urls.w100
                            // The new chat record holds both users' Firebase ids, first names and
                            // w100 avatar URLs. The current user's name and avatar come from
                            // shared preferences, and the friend's come from the loaded profile.
                            chatRepository.createPrivateChat(hashMapOf("userUID" to myFirebaseId,
                                    "friendUID" to friendFirebaseId,
                                    "userAvatarUrl" to userAvatarUrl,
                                    "friendAvatarUrl" to friendAvatarUrl,
                                    "userName" to userName,
                                    "friendName" to friendName))
                                    .onErrorReturn { Pair(false, null as String?) }
                                    .subscribe {
                                        progressBar.hide()
                                        // A failed creation maps to a null id, which only hides
                                        // the progress bar and leaves the user on the profile.
                                        if (it.second != null)
                                            navigationManager?.replaceCurrentTabFragment(ChatFragment.newInstance(chatId = it.second!!,
                                                    isPrivateChat = true,
                                                    privateUserUid = friendFirebaseId), true)
                                    }
                        }
                    }
        }
    }
}
