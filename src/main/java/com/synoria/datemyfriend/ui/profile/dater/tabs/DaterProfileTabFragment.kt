/*
 * Shows a dater's profile tab. The base fragment loads the profile, and onLoadProfileSuccess fills
 * in the picture, the name with age, the bio and the gallery adapter. On the account's own
 * profile, a long press on the picture or a tap on the gallery's add button opens the picture
 * sheet. The pickingGalleryPhoto flag, set just before, decides whether the picked and cropped
 * file goes to the gallery or becomes the profile picture. uploadPhoto then shows the file
 * locally, uploads it and registers it with the server. On a friend's profile a button finds or
 * creates the Firebase private chat and opens it in the current tab.
 */
package com.synoria.datemyfriend.ui.profile.dater.tabs

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.bixlabs.bkotlin.hide
import com.bixlabs.bkotlin.locateInScreen
import com.bixlabs.bkotlin.show
import com.synoria.datemyfriend.App
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.extensions.dipToDevicePixels
import com.synoria.datemyfriend.common.extensions.getLapsedYears
import com.synoria.datemyfriend.common.extensions.getWindowDimensions
import com.synoria.datemyfriend.common.extensions.showError
import com.synoria.datemyfriend.common.extensions.showMessage
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.common.utils.GridAutofitLayoutManager
import com.synoria.datemyfriend.common.utils.ImageUploader
import com.synoria.datemyfriend.models.profile.ImageModel
import com.synoria.datemyfriend.models.profile.ImageUrlModel
import com.synoria.datemyfriend.models.profile.ProfileType
import com.synoria.datemyfriend.models.profile.UserProfileModel
import com.synoria.datemyfriend.models.profile.UserProfileResponseModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.chat.firebase.ChatFirebaseRepository
import com.synoria.datemyfriend.networking.profile.deletePicture
import com.synoria.datemyfriend.networking.profile.updateProfilePicture
import com.synoria.datemyfriend.ui.chat.chatscreen.ChatFragment
import com.synoria.datemyfriend.ui.fullscreenphoto.FullScreenPhotoModelMapper
import com.synoria.datemyfriend.ui.home.TabType
import com.synoria.datemyfriend.ui.listener.GalleryAdapterListener
import com.synoria.datemyfriend.ui.profile.BaseProfileFragment
import com.synoria.datemyfriend.ui.profile.dater.adapter.UserProfileGalleryAdapter
import com.facebook.drawee.view.SimpleDraweeView
import com.miguelbcr.ui.rx_paparazzo2.RxPaparazzo
import com.miguelbcr.ui.rx_paparazzo2.entities.Options
import com.miguelbcr.ui.rx_paparazzo2.entities.size.CustomMaxSize
import com.takusemba.spotlight.SimpleTarget
import com.takusemba.spotlight.Target
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The profile tab of a dater: picture, name and age, bio and photo gallery. On the own profile the
 * picture and the gallery can be changed; a friend's profile offers a private chat.
 */
class DaterProfileTabFragment : BaseProfileFragment(), GalleryAdapterListener {

    companion object {
        val TAG: String = DaterProfileTabFragment::class.java.simpleName
        /**
         * Bundle keys are private to this class, so newInstance is the only way to fill them; the
         * user id key comes from BaseProfileFragment.
         */
        private const val PARAM_PROFILE_TYPE = "param_profile_type"
        private const val PARAM_FRIEND_ID = "param_friend_id"

        /**
         * friendId is the friend whose match is shown (FRIEND_MATCH); the profile is then requested
         * for that friend.
         */
        fun newInstance(userId: String, profileType: ProfileType = ProfileType.READ_ONLY, friendId: String? = null) =
            DaterProfileTabFragment().apply {
                // friendId may be null here; putString stores the null, and onCreate reads it back
                // as null.
                arguments = Bundle().apply {
                    putString(BaseProfileFragment.PARAM_USER_ID, userId)
                    putString(PARAM_PROFILE_TYPE, profileType.value)
                    putString(PARAM_FRIEND_ID, friendId)
                }
            }
    }

    /**
     * Set in onCreate from the arguments; reading it before onCreate throws because it is
     * lateinit.
     */
    lateinit var accountId: String
    lateinit var profileType: ProfileType
    /**
     * Built in onViewCreated, so any callback that runs before the view exists would throw on this
     * lateinit field.
     */
    private lateinit var galleryAdapter: UserProfileGalleryAdapter

    /**
     * Where the next picked photo goes: the gallery, or else the profile picture.
     */
    private var pickingGalleryPhoto = false

    /**
     * Looked up on every access through requireView, so it throws if used before onCreateView or
     * after the view is destroyed.
     */
    override val profileImageView: SimpleDraweeView
        get() = requireView().findViewById<SimpleDraweeView>(R.id.imageview_dater_profile_picture)

    override val userAccountId: String?
        get() = accountId

    /**
     * The !! on both reads throws if the fragment was built without newInstance, for example with
     * an empty arguments bundle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created through newInstance, which always stores the user id and the type.
        accountId = arguments?.getString(BaseProfileFragment.PARAM_USER_ID)!!
        // ProfileType.fromString turns the stored value string back into the enum that newInstance
        // wrote with profileType.value.
        profileType = ProfileType.fromString(arguments?.getString(PARAM_PROFILE_TYPE)!!)
        friendId = arguments?.getString(PARAM_FRIEND_ID)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dater_profile_tab_fragment, container, false)

    /**
     * The adapter is built before super.onViewCreated runs, so galleryAdapter is already
     * initialized if that call leads to onLoadProfileSuccess or any other adapter use.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Three square photos per row.
        val photoSize = resources.displayMetrics.widthPixels / 3
        // The cell size is given to both the adapter and the layout manager; on a 1080 px wide
        // screen each cell is 360 px.
        galleryAdapter = UserProfileGalleryAdapter(photoSize, this)
        view.findViewById<RecyclerView>(R.id.recyclerview_dater_gallery).apply {
            layoutManager = GridAutofitLayoutManager(requireContext(), photoSize)
            adapter = galleryAdapter
        }
        super.onViewCreated(view, savedInstanceState)
        // Only the own profile can change its picture; clearing the flag sends the next picked
        // photo to the profile picture, not the gallery.
        if (isLoggedInUser()) {
            profileImageView.setOnLongClickListener {
                pickingGalleryPhoto = false
                showPictureSelectionSheet()
                true
            }
        }
    }

    // The gallery and the bio come from the server, also for the own profile.
    override fun shouldLoadUserProfile() = true

    /**
     * The response can arrive after the view is gone; then nothing is drawn.
     */
    override fun onLoadProfileSuccess(response: UserProfileResponseModel) {
        val view = view ?: return
        // The first featured image is the profile picture; with none, the picture keeps whatever
        // it showed before.
        response.images.featured.firstOrNull()?.let { loadProfilePicture(it.bestResolutionOrThumbnailUrl) }
        view.findViewById<TextView>(R.id.textview_dater_name).text = nameAndAge(response.userProfile)
        view.findViewById<TextView>(R.id.textview_dater_bio).text = response.userProfile.bio
        // The own gallery ends with the add button.
        galleryAdapter.addAll(response.images.gallery.orEmpty(), if (isLoggedInUser()) ProfileType.OWN else profileType)

        // The button shows only for a FRIEND profile that is not the account's own, but its click
        // listener is set in every case.
        val beginChat = view.findViewById<Button>(R.id.beginChatDater)
        beginChat.visibility = if (profileType == ProfileType.FRIEND && !isLoggedInUser()) View.VISIBLE else View.GONE
        beginChat.setOnClickListener { startFriendChat(response) }
    }

    /**
     * "Anna, 29"; just the name when the birthdate ("yyyy-MM-ddTHH:mm:ss") cannot be read.
     */
    private fun nameAndAge(profile: UserProfileModel): String {
        // A null first name becomes an empty string, so the result is never null.
        val name = profile.firstName.orEmpty().capitalize()
        // Any failure, whether a null birthDate, a ParseException or a null parse result, becomes
        // a null age. For example, "1990-01-01" lacks the 'T' time part, so only the name is
        // returned.
        val age = runCatching {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(profile.birthDate)!!.getLapsedYears()
        }.getOrNull()
        return if (age == null) name else "$name, $age"
    }

    override fun onClickMaximizePhoto(image: ImageModel) {
        // The mapper gets the whole gallery list and the tapped image, so the full-screen view can
        // start at that photo.
        showFullScreenPhoto(FullScreenPhotoModelMapper().transform(galleryAdapter.getImagesList(), image))
    }

    override fun onClickAddNewPhoto() {
        pickingGalleryPhoto = true
        showPictureSelectionSheet()
    }

    /**
     * On the own profile a long press offers to delete the photo.
     */
    override fun onLongPressPhoto(position: Int) {
        // Guarding against the add button and the temporary upload row keeps them from being
        // offered for deletion; other people's profiles never get the dialog.
        val image = galleryAdapter.getImageAtIndex(position)
        if (!isLoggedInUser() || image.id == UserProfileGalleryAdapter.ADD_BUTTON_IMAGE_MODEL_ID ||
            image.id == UserProfileGalleryAdapter.TEMP_IMAGE_MODEL_ID) return
        AlertDialog.Builder(requireActivity())
            .setMessage(R.string.tab_dater_profile_delete_photo)
            .setPositiveButton(R.string.dialog_response_yes) { _, _ -> deletePhoto(image) }
            .setNegativeButton(R.string.dialog_response_no, null)
            .show()
    }

    private fun deletePhoto(image: ImageModel) {
        // The row is removed only after the server confirms; on error the list is left as it was
        // and a generic error shows.
        ApiClient.deletePicture(accountId, image.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Rebinding every row keeps the positions the adapter hands out current.
                galleryAdapter.getImagesList().remove(image)
                galleryAdapter.notifyDataSetChanged()
            }, {
                Log.e(TAG, "Error: $it")
                showError(R.string.generic_error_message)
            })
    }

    /**
     * These are the two choices from the base picture sheet; both go through pickPhoto with the
     * same crop options.
     */
    override fun openCamera() = pickPhoto(true)

    override fun openGallery() = pickPhoto(false)

    private fun pickPhoto(usingCamera: Boolean) {
        // A square crop, like the wingman profile.
        val options = Options()
        options.setToolbarColor(ContextCompat.getColor(requireActivity(), R.color.colorPrimary))
        options.setAspectRatio(200f, 200f)
        // CustomMaxSize(512) caps the picked image size before it is uploaded.
        val builder = RxPaparazzo.single(this).size(CustomMaxSize(512)).crop(options)
        (if (usingCamera) builder.usingCamera() else builder.usingGallery())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.resultCode() == Activity.RESULT_OK) {
                    // A cancelled or failed pick returns another result code and is ignored; only
                    // an OK result is uploaded.
                    uploadPhoto(response.data().file.absolutePath)
                }
            }) { it.printStackTrace() }
    }

    /**
     * Shows the local file at once, uploads it to a signed URL, then registers it: as a gallery
     * photo, or as the new profile picture.
     */
    private fun uploadPhoto(filePath: String) {
        // The flag is read once here, so a later pick that changes pickingGalleryPhoto cannot
        // redirect this upload's callbacks.
        val toGallery = pickingGalleryPhoto
        if (toGallery) {
            // A temporary row with the local file path shows the photo at once; onUploadError
            // removes every row with this id if the upload fails.
            galleryAdapter.addImage(ImageModel(UserProfileGalleryAdapter.TEMP_IMAGE_MODEL_ID, true, ImageUrlModel("", ""), filePath))
        } else {
            // The profile picture shows the local file right away, before the upload finishes.
            loadProfilePicture(filePath)
        }
        // Two steps: get a signed URL, then upload the file to it. A failure in either step goes
        // to onUploadError with the same destination.
        ImageUploader.getSignedUrl({ signedUrl ->
            ImageUploader.uploadFile(accountId, false, filePath, signedUrl.url, { photo ->
                val image = ImageModel(photo.id, ImageUrlModel(photo.urls.photoThumbnailURL, photo.urls.photoFullSizeURL), false, "")
                // The uploaded photo's id and thumbnail and full-size URLs become the model that
                // is either added to the gallery or set as the profile picture.
                if (toGallery) galleryAdapter.addImage(image) else updateProfilePicture(image)
            }, { onUploadError(it, toGallery) })
        }, { onUploadError(it, toGallery) })
    }

    /**
     * A gallery failure drops every temporary row and shows a generic error; a profile picture
     * failure only shows its own message.
     */
    private fun onUploadError(error: Throwable, toGallery: Boolean) {
        Log.e(TAG, "Upload error: $error")
        if (toGallery) {
            galleryAdapter.getImagesList().removeAll { it.id == UserProfileGalleryAdapter.TEMP_IMAGE_MODEL_ID }
            galleryAdapter.notifyDataSetChanged()
            showError(R.string.generic_error_message)
        } else {
            showMessage(R.string.profile_picture_update_error)
        }
    }

    /**
     * The stored URLs change only after the server accepts the new picture, so on failure the
     * saved thumbnail and w100 URLs stay as they were.
     */
    private fun updateProfilePicture(image: ImageModel) {
        ApiClient.updateProfilePicture(accountId, image.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                GlobalSharedPreferences.put(GlobalPersistenceKeys.PROFILE_PICTURE_THUMBNAIL_URL.value, image.urls.thumbnail)
                GlobalSharedPreferences.put(GlobalPersistenceKeys.PROFILE_PICTURE_W100_URL.value, image.urls.w100)
                GlobalSharedPreferences.apply()
            }, {
                Log.e(TAG, "Error: $it")
                showMessage(R.string.profile_picture_update_error)
            })
    }

    /**
     * Opens the private chat with this friend, creating it first when there is none.
     */
    private fun startFriendChat(response: UserProfileResponseModel) {
        // Falls back to an empty string when no Firebase id has been stored.
        val myFirebaseId = GlobalSharedPreferences.getString(GlobalPersistenceKeys.FIREBASE_UID.value, "")
        val friendFirebaseId: String? = response.userProfile.extraUid
        // Without the friend's Firebase id no chat can be looked up or created, so the fragment
        // stops before showing the spinner.
        if (friendFirebaseId == null) {
            Toast.makeText(activity, "We couldn't create or join this private chat", Toast.LENGTH_SHORT).show()
            return
        }
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.show()
        val chatRepository = ChatFirebaseRepository(App.firebaseDatabaseInstance())
        // Errors and an empty result both become (false, null), so any failed lookup falls through
        // to creating a new chat.
        chatRepository.existsPrivateChat(myFirebaseId, friendFirebaseId)
            .map { Pair(it.first, it.second as String?) }
            .onErrorReturn { Pair(false, null) }
            .defaultIfEmpty(Pair(false, null))
            .subscribe { (exists, chatId) ->
                if (exists && chatId != null) {
                    // The chat is opened only when the lookup says it exists and returned an id.
                    progressBar.hide()
                    openPrivateChat(chatId, friendFirebaseId)
                } else {
                    // The new chat gets both users' ids, names and w100 avatars; a friend with no
                    // featured image gets an empty avatar URL.
                    chatRepository.createPrivateChat(hashMapOf(
                        "userUID" to myFirebaseId,
                        "friendUID" to friendFirebaseId,
                        "userAvatarUrl" to GlobalSharedPreferences.getString(GlobalPersistenceKeys.PROFILE_PICTURE_W100_URL.value, ""),
                        "friendAvatarUrl" to (response.images.featured.firstOrNull()?.urls?.w100 ?: ""),
                        "userName" to GlobalSharedPreferences.getString(GlobalPersistenceKeys.USER_FIRST_NAME.value, ""),
                        "friendName" to response.userProfile.firstName))
                        .map { it.second as String? ?: "" }
                        .onErrorReturn { "" }
                        .subscribe { newChatId ->
                            progressBar.hide()
                            // An error or a missing id maps to an empty string, so the spinner
                            // hides and no chat opens.
                            if (newChatId.isNotEmpty()) openPrivateChat(newChatId, friendFirebaseId)
                        }
                }
            }
    }

    private fun openPrivateChat(chatId: String, friendFirebaseId: String) {
        // With no navigation manager the call does nothing; otherwise the chat replaces the
        // fragment in the current tab.
        navigationManager?.replaceCurrentTabFragment(ChatFragment.newInstance(chatId, true, friendFirebaseId), true)
    }

    override fun showTutorialForTab(): TabType = TabType.FRIENDS

    override fun setOnTutorialStarted() {
    }

    /**
     * Two spotlight targets with a 40 dp radius. The first is the profile picture, at the
     * horizontal center of the window and the picture's vertical center, or y 0 if it cannot be
     * located. The second is a point 40 dp from the right edge and 50 dp from the top.
     */
    override fun getTargets(): Array<Target> {
        val radius = dipToDevicePixels(40f)
        val width = getWindowDimensions().first
        val picture = SimpleTarget.Builder(requireActivity())
            .setPoint(width / 2f, profileImageView.locateInScreen()?.centerY()?.toFloat() ?: 0f)
            .setRadius(radius)
            .setTitle(getString(R.string.profile_tutorial_step1))
            .build()
        val menu = SimpleTarget.Builder(requireActivity())
            .setPoint(width - dipToDevicePixels(40f), dipToDevicePixels(50f))
            .setRadius(radius)
            .setTitle(getString(R.string.profile_tutorial_step2))
            .build()
        return arrayOf(picture, menu)
    }
}
