/*
 * Uploads a local image in two stages and reports the result to caller callbacks on the main
 * thread. First, getSignedUrl fetches a signed upload URL through ApiClient. Then uploadFile posts
 * the file as multipart form data to that URL on a new thread. It reads "public_id" from the JSON
 * reply and registers that id through ApiClient.uploadPicture. The caller links the two stages by
 * passing the signed URL into uploadFile.
 */
package com.synoria.datemyfriend.common.utils

import android.os.Looper
import com.bixlabs.bkotlin.runOnUiThread
import com.synoria.datemyfriend.models.signup.GalleryPhotoModel
import com.synoria.datemyfriend.models.signup.SignedUrlModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.signup.getSignedUrl
import com.synoria.datemyfriend.networking.signup.uploadPicture
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

object ImageUploader {

    private val logTag = "javaClass"

    private fun onSignedUrlSuccess(
        callbackComplete: (SignedUrlModel) -> Unit,
        signedUrlModel: SignedUrlModel
    ) {
        callbackComplete(signedUrlModel)
    }

    private fun onSignedUrlFailure(callbackError: (Throwable) -> Unit, error: Throwable) {
        callbackError(error)
    }

    /**
     * Returns the Disposable so the caller can cancel the request. The network call runs on the IO
     * scheduler and both callbacks run on the main thread.
     */
    fun getSignedUrl(
        callbackComplete: (SignedUrlModel) -> Unit,
        callbackError: (Throwable) -> Unit
    ): Disposable = ApiClient.getSignedUrl()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            { onSignedUrlSuccess(callbackComplete, it) },
            { onSignedUrlFailure(callbackError, it) }
        )

    private fun onPhotoUploaded(
        callbackComplete: (GalleryPhotoModel) -> Unit,
        galleryPhotoModel: GalleryPhotoModel
    ) {
        TAG.debug { "Success Upload Photo: ${galleryPhotoModel.urls.photoFullSizeURL}" }
        runOnUiThread { callbackComplete(galleryPhotoModel) }
    }

    private fun onPhotoUploadFailed(callbackError: (Throwable) -> Unit, error: Throwable) {
        runOnUiThread { callbackError(error) }
    }

    fun uploadFile(
        accountProfileId: String,
        isProfile: Boolean,
        path: String,
        signedUrl: String,
        callbackComplete: (GalleryPhotoModel) -> Unit,
        callbackError: (Throwable) -> Unit
    ) {

        // One timeout, in seconds, is shared by connect, write and read, so each phase of a
        // stalled upload fails after 30 seconds.
        val timeout = 30L
        val okHttpClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(timeout, TimeUnit.SECONDS)
            .writeTimeout(timeout, TimeUnit.SECONDS)
            .readTimeout(timeout, TimeUnit.SECONDS)
            .build()

        // Create Multipart Body for image upload.
        val imageFile = File(path)
        // The form part is named "file" and uses the full path as its filename.
        val requestBody: RequestBody =
            MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file", path, imageFile.asRequestBody()
                )
                .build()
        val request: Request = Request.Builder().url(signedUrl)
            .header("Accept", "application/json")
            .header("Content-Type", "multipart/form-data")
            .post(requestBody)
            .build()

        // execute() blocks, so the request runs on a new thread instead of the caller's, and the
        // callbacks are posted back with runOnUiThread.
        thread {
            Looper.prepare()
            try {
                okHttpClient.newCall(request).execute().apply {

                    // A non-success HTTP status becomes an IOException that carries the response's
                    // string form and is passed to callbackError.
                    if (!this.isSuccessful) {
                        TAG.debug { this@apply.toString() }
                        runOnUiThread { callbackError(IOException(this@apply.toString())) }
                    } else {

                        val json = this.body?.string()
                        // The upload reply must be a JSON object with a "public_id" string. That
                        // id, not the file, is what goes to ApiClient.uploadPicture together with
                        // the profile id and the isProfile flag.
                        val payload = JSONObject(json)
                        val photoId =
                            payload.getString("public_id")

                        TAG.debug { "Success cloudinary photo Id: $photoId" }

                        // The thread does not wait for this second stage; its outcome arrives
                        // through onPhotoUploaded or onPhotoUploadFailed.
                        ApiClient.uploadPicture(accountProfileId, photoId, isProfile)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                { onPhotoUploaded(callbackComplete, it) },
                                { onPhotoUploadFailed(callbackError, it) }
                            )

                    }
                }
            } catch (exception: IOException) {
                TAG.debug {
                    exception.message
                }
                // Connection failures and timeouts from execute() arrive here as an IOException.
                runOnUiThread { callbackError(exception) }
            }
        }
    }

    val TAG: String
        get() = logTag
}
