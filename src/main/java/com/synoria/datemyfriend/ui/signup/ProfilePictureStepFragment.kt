/*
 * Runs the profile-picture step of a signup stepper. Tapping the avatar asks for storage and
 * camera permissions if they are missing, then lets the user pick a photo from the camera or
 * gallery; the photo is shown in the avatar, and its file path is kept in the avatar's tag. On
 * Next or Complete, getSignedUrl checks that the avatar no longer shows the placeholder, fetches
 * an upload URL and passes the tagged path to uploadFile. uploadFile posts the file on a worker
 * thread, registers the returned public_id through ApiClient.uploadPicture and stores the picture
 * URLs in GlobalSharedPreferences. It then either completes signup or advances, loading dater
 * settings first when the activity intent lacks them. Rx subscriptions are held in one
 * CompositeDisposable, which is cleared when the view is destroyed.
 */
package com.synoria.datemyfriend.ui.signup

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.annotation.UiThread
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.bixlabs.bkotlin.TAG
import com.bixlabs.bkotlin.hide
import com.bixlabs.bkotlin.runOnUiThread
import com.bixlabs.bkotlin.show
import com.cocosw.bottomsheet.BottomSheet
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.extensions.isEqual
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.ACCOUNT_PROFILE_ID
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.HAS_PROFILE_PICTURE
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.PROFILE_PICTURE_THUMBNAIL_URL
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.PROFILE_PICTURE_W100_URL
import com.synoria.datemyfriend.models.ApiErrorModel
import com.synoria.datemyfriend.models.signup.SettingsModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.signup.getDaterSettings
import com.synoria.datemyfriend.networking.signup.getSignedUrl
import com.synoria.datemyfriend.networking.signup.uploadPicture
import com.miguelbcr.ui.rx_paparazzo2.RxPaparazzo
import com.miguelbcr.ui.rx_paparazzo2.entities.Options
import com.miguelbcr.ui.rx_paparazzo2.entities.size.CustomMaxSize
import com.stepstone.stepper.BlockingStep
import com.stepstone.stepper.StepperLayout
import com.stepstone.stepper.VerificationError
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

/**
 * Implements BlockingStep so the stepper waits after Next or Complete until the upload chain calls
 * the callback it was given.
 */
class ProfilePictureStepFragment : Fragment(), BlockingStep, EasyPermissions.PermissionCallbacks {

    /**
     * Request code passed to EasyPermissions; the permission callbacks here receive it but never
     * branch on it.
     */
    private val permissionRequestCode = 1
    /**
     * Holds the picker, signed-URL and API subscriptions, so that clearing it in onDestroyView
     * stops their results from reaching a destroyed view.
     */
    private val disposables = CompositeDisposable()

    @UiThread
    override fun onNextClicked(callback: StepperLayout.OnNextClickedCallback) {
        // Passes only the Next callback, so uploadFile later takes the branch that ensures dater
        // settings exist and then calls goToNextStep.
        getSignedUrl(callback, null)
    }

    @UiThread
    override fun onCompleteClicked(callback: StepperLayout.OnCompleteClickedCallback) {
        // Passes only the Complete callback, which makes uploadFile finish the stepper and open
        // CongratulationsActivity instead of advancing.
        getSignedUrl(null, callback)
    }

    @UiThread
    override fun onBackClicked(callback: StepperLayout.OnBackClickedCallback) {
        // Going back is delegated to the activity's own back handling; the stepper callback passed
        // in is not used.
        activity?.onBackPressed()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.profile_picture_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<CircleImageView>(R.id.avatarImageView).setOnClickListener {

            // The picker opens only when both permissions are already held. Otherwise both are
            // requested, and onPermissionsGranted opens the picker.
            if (EasyPermissions.hasPermissions(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )
            ) {
                pickPhoto()
            } else {
                EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.external_storage_access),
                    permissionRequestCode,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )
            }
        }
    }

    override fun onDestroyView() {
        // clear disposes every pending subscription but, unlike dispose, leaves the container
        // usable if the view is created again.
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * Shows a bottom sheet built from the menu resource, and the chosen item id selects the camera
     * or gallery source. Both sources limit the image to 512. On success they put the image in the
     * avatar and its absolute path in the tag, which getSignedUrl later uploads.
     */
    fun pickPhoto() {
        val builder = BottomSheet.Builder(context, R.style.BottomSheetPrimary_StyleDialog)
            .sheet(R.menu.profile_picture_menu)
            .listener { _, which ->

                val options = Options()
                options.setToolbarColor(ContextCompat.getColor(requireActivity(), R.color.colorPrimary)) //Set toolbar color
                options.setStatusBarColor(Color.parseColor("#29dcc2")) //Set status bar color
                // Equal width and height request a square crop. These options are only applied on
                // the camera branch.
                options.setAspectRatio(200f, 200f)

                when (which) {
                    R.id.camera -> {
                        // Camera photos pass through crop(options) before the result arrives; the
                        // gallery branch below has no crop step.
                        disposables.add(RxPaparazzo.single(this)
                            .size(CustomMaxSize(512))
                            .crop(options)
                            .usingCamera()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ response ->

                                    if (response.resultCode() != RESULT_OK) {
                                        // A cancelled or failed capture leaves both the avatar
                                        // image and its tag unchanged.
                                        return@subscribe
                                    } else {
                                        // The image and the tag must change together: getSignedUrl
                                        // only checks the bitmap, then uploads whatever path the
                                        // tag holds.
                                        requireView().findViewById<CircleImageView>(R.id.avatarImageView)
                                            .setImageURI(Uri.parse(response.data().file.absolutePath))
                                        requireView().findViewById<CircleImageView>(R.id.avatarImageView).tag =
                                            response.data().file.absolutePath
                                    }
                                }, {throwable ->
                                   throwable.printStackTrace()
                                }))

                    }
                    R.id.gallery -> {

                        // Same flow as the camera branch, but the gallery result is not cropped.
                        disposables.add(RxPaparazzo.single(this)
                            .size(CustomMaxSize(512))
                            .usingGallery()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ response ->

                                if(response.resultCode() != RESULT_OK) {
                                    return@subscribe
                                } else {
                                    requireView().findViewById<CircleImageView>(R.id.avatarImageView)
                                        .setImageURI(Uri.parse(response.data().file.absolutePath))
                                    requireView().findViewById<CircleImageView>(R.id.avatarImageView).tag =
                                        response.data().file.absolutePath
                                }
                            },
                            {throwable ->
                                throwable.printStackTrace()
                            }))
                    }
                }
            }
        builder.show()
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // The code opens the picker without checking requestCode or which entries of perms were
        // granted.
        pickPhoto()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Only the storage permission is checked for a permanent denial. In that case the settings
        // dialog sends the user to system settings to grant it.
        if (EasyPermissions.permissionPermanentlyDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AppSettingsDialog.Builder(this).build().show()
        }
        Log.d(TAG, "onPermissionsDenied:$requestCode:${perms?.size}")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the system result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun verifyStep(): VerificationError? {
        // Always passes. The check that a photo was chosen happens in getSignedUrl when Next or
        // Complete is pressed.
        return null
    }

    override fun onSelected() {

    }

    override fun onError(error: VerificationError) {

    }

    /**
     * In the shown callers exactly one of the two callbacks is non-null. It is carried unchanged
     * into uploadFile, where it decides how the step ends.
     */
    fun getSignedUrl(
        callbackNext: StepperLayout.OnNextClickedCallback?,
        callbackComplete: StepperLayout.OnCompleteClickedCallback?
    ) {
        // Loads the placeholder avatar as the reference image. If it cannot be read as a bitmap,
        // the user is asked to pick an image and nothing is uploaded.
        val originalBitmap: Bitmap? = (resources.getDrawable(R.drawable.img_avatar, null) as BitmapDrawable?)?.bitmap

        if (originalBitmap == null) {
            Toast.makeText(context, "Please select an imageWingmen", Toast.LENGTH_SHORT).show()
        } else {
            // Picking a photo replaces the avatar's drawable, so comparing it with the placeholder
            // tells whether the user has chosen one.
            val currentBitmap: Bitmap = (requireView().findViewById<CircleImageView>(R.id.avatarImageView).drawable as BitmapDrawable).bitmap

            // A match means the avatar still shows the placeholder, so no request starts.
            if(currentBitmap.isEqual(originalBitmap)){
                Toast.makeText(context, "Please select an imageWingmen", Toast.LENGTH_SHORT).show()
            } else {
                // The progress bar stays visible until the error handler below or one of the
                // ending branches in uploadFile hides it.
                requireView().findViewById<ProgressBar>(R.id.progressBar).show()
                // This calls the imported ApiClient extension, not this method. The url of the
                // returned model is the upload target handed to uploadFile together with the
                // tagged path.
                disposables.add(ApiClient.getSignedUrl()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ model ->

                        uploadFile(requireView().findViewById<CircleImageView>(R.id.avatarImageView).tag.toString(), model.url, callbackNext, callbackComplete)

                    }, { error ->
                        requireView().findViewById<ProgressBar>(R.id.progressBar).hide()
                        // A failed signed-URL request hides the progress bar and shows the message
                        // ApiErrorModel builds from the throwable.
                        val errorModel = ApiErrorModel(error)
                        Toast.makeText(activity, errorModel.message, Toast.LENGTH_SHORT).show()
                    }))
            }
        }
    }

    /**
     * Works in three stages: a multipart POST of the file to the signed URL, registration of the
     * returned public_id with the profile, and then ending the step. The error paths handled here
     * hide the progress bar and leave the step where it is, so the user can press Next or Complete
     * again.
     */
    fun uploadFile(path: String, signedUrl: String, callbackNext: StepperLayout.OnNextClickedCallback?, callbackComplete: StepperLayout.OnCompleteClickedCallback?) {
        // A new client is built on each call, with 30-second connect, write and read timeouts.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        val file = File(path)
        val MEDIA_TYPE = "image/jpg".toMediaTypeOrNull()
        // The single form part is named file and uses the local path as its file name.
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", path, RequestBody.create(MEDIA_TYPE, file))
            .build()

        val request = Request.Builder()
            .url(signedUrl)
            .header("Accept", "application/json")
            .header("Content-Type", "multipart/form-data")
            .post(requestBody)
            .build()

        // execute blocks until the response arrives, so the call runs on a new thread, and view
        // work from there is posted with runOnUiThread.
        thread {
            Looper.prepare()

            try {
                client.newCall(request).execute().let {

                    // A non-successful response is only logged, and the progress bar is hidden
                    // without any message to the user.
                    if (!it.isSuccessful) {

                        Log.d(TAG, it.toString())

                        runOnUiThread {
                            requireView().findViewById<ProgressBar>(R.id.progressBar).hide()
                        }

                    } else {

                        // The upload response body is read as JSON, and its public_id string is
                        // the id registered with the profile below.
                        val photoId = JSONObject(it.body?.string()).getString("public_id")
                        Log.d(TAG, "Success cloudinary photo Id: $photoId")

                        // The stored profile id selects the profile that receives the photo. The
                        // same id is reused for the settings request.
                        val accountProfileId: String = GlobalSharedPreferences.getString(ACCOUNT_PROFILE_ID.value, "")
                        // Started from the worker thread, with results observed on the main
                        // thread.
                        disposables.add(ApiClient.uploadPicture(accountProfileId, photoId, true)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ model ->

                                Log.d(TAG, "Success Upload Photo: ${model.urls.photoFullSizeURL}")
                                // Stores the has-picture flag and both returned URLs under their
                                // persistence keys.
                                GlobalSharedPreferences.apply{
                                    put(HAS_PROFILE_PICTURE.value, true)
                                    put(PROFILE_PICTURE_THUMBNAIL_URL.value, model.urls.photoThumbnailURL)
                                    put(PROFILE_PICTURE_W100_URL.value, model.urls.photoFullSizeURL)
                                    apply()
                                }

                                // The Complete path ends signup: it completes the stepper, then
                                // opens CongratulationsActivity.
                                if(callbackComplete != null){
                                    runOnUiThread {
                                        requireView().findViewById<ProgressBar>(R.id.progressBar).hide()
                                        callbackComplete.complete()
                                        startActivity(Intent(context, CongratulationsActivity::class.java))
                                    }
                                } else {
                                    // The Next path looks for settings in the activity intent and
                                    // fetches them only when they are absent.
                                    val settings = activity?.intent?.getParcelableExtra<SettingsModel>("settings")

                                    if(settings == null){

                                        disposables.add(ApiClient.getDaterSettings(accountProfileId)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe({ settings ->
                                                Log.d(TAG, "Retrieved Dater Settings Successfully")
                                                // Writing the settings back into the intent lets a
                                                // later pass find them and skip this request.
                                                activity?.intent?.putExtra("settings", settings)

                                                runOnUiThread {
                                                    requireView().findViewById<ProgressBar>(R.id.progressBar).hide()
                                                    // callbackNext is non-null here because this branch
                                                    // runs only when callbackComplete is null, which in
                                                    // the shown callers comes from onNextClicked.
                                                    callbackNext!!.goToNextStep()
                                                }

                                            }, { error ->
                                                runOnUiThread {
                                                    requireView().findViewById<ProgressBar>(R.id.progressBar).hide()
                                                    val errorModel = ApiErrorModel(error)
                                                    Toast.makeText(activity, errorModel.message, Toast.LENGTH_SHORT).show()
                                                }
                                            }))
                                    } else {
                                        // Settings are already present, so the step advances at
                                        // once. This already runs on the main thread through
                                        // observeOn.
                                        callbackNext!!.goToNextStep()
                                    }
                                }

                            }, { error ->
                                runOnUiThread {
                                    requireView().findViewById<ProgressBar>(R.id.progressBar).hide()
                                    val errorModel = ApiErrorModel(error)
                                    Toast.makeText(activity, errorModel.message, Toast.LENGTH_SHORT).show()
                                }
                            }))
                    }
                }
            } catch (e: IOException) {
                // I/O failures during the POST are logged and shown to the user with the exception
                // message.
                Log.d(TAG, e.message.toString())
                runOnUiThread {
                    Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
                    requireView().findViewById<ProgressBar>(R.id.progressBar).hide()
                }
            }
        }
    }
}
