// Stand-in for the RxPaparazzo library (not served here): picks one image with the camera or gallery via activity results.
package com.miguelbcr.ui.rx_paparazzo2

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.fragment.app.Fragment
import com.miguelbcr.ui.rx_paparazzo2.entities.FileData
import com.miguelbcr.ui.rx_paparazzo2.entities.Options
import com.miguelbcr.ui.rx_paparazzo2.entities.Response
import com.miguelbcr.ui.rx_paparazzo2.entities.size.CustomMaxSize
import io.reactivex.Observable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

object RxPaparazzo {
    @JvmStatic
    fun register(application: Application): RegisterBuilder = RegisterBuilder(application)

    @JvmStatic
    fun <T : Fragment> single(fragment: T): SingleSelectionBuilder<T> = SingleSelectionBuilder(fragment)

    /**
     * RxPaparazzo's register sets the library up for later picks. In this stub it only keeps the
     * application, which nothing else here reads, so single() and picking work without register
     * having been called.
     */
    class RegisterBuilder internal constructor(val application: Application)

    /** size() and crop() are kept but not applied: the picked image is returned as it is. */
    class SingleSelectionBuilder<T : Fragment> internal constructor(private val fragment: T) {
        private var size: CustomMaxSize? = null
        private var options: Options? = null

        fun size(size: CustomMaxSize): SingleSelectionBuilder<T> = apply { this.size = size }

        fun crop(options: Options): SingleSelectionBuilder<T> = apply { this.options = options }

        /** Starts MediaStore.ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT set to a new cache file. */
        fun usingCamera(): Observable<Response<T, FileData>> = pick(camera = true)

        /** Starts ACTION_GET_CONTENT for any image type and copies the picked image to a cache file. */
        fun usingGallery(): Observable<Response<T, FileData>> = pick(camera = false)

        /**
         * Emits one Response (RESULT_OK with the file, or the other result code with no data) and
         * completes. Subscribing may happen on any thread; the picker starts on the main thread.
         */
        private fun pick(camera: Boolean): Observable<Response<T, FileData>> =
            Observable.create<Response<T, FileData>> { emitter ->
                Handler(Looper.getMainLooper()).post {
                    if (emitter.isDisposed) return@post
                    try {
                        val picker = PaparazzoPickerFragment()
                        picker.onResult = { resultCode, file, error ->
                            when {
                                emitter.isDisposed -> Unit
                                error != null -> emitter.onError(error)
                                else -> {
                                    emitter.onNext(Response<T, FileData>(fragment, resultCode, file?.let { FileData(it) }))
                                    emitter.onComplete()
                                }
                            }
                        }
                        fragment.childFragmentManager.beginTransaction()
                            .add(picker, PaparazzoPickerFragment.TAG)
                            .commitNow()
                        // RxPaparazzo asks for the camera or storage permission before it starts
                        // the picker, and reports a refusal through its own result codes. This
                        // stub asks for no permission and starts the intent straight away, so its
                        // only result codes are the ones the picked activity returns.
                        picker.launch(camera)
                    } catch (e: Exception) {
                        if (!emitter.isDisposed) emitter.onError(e)
                    }
                }
            }
    }
}

/** Headless fragment that starts the pick intent and turns its activity result into a file. */
class PaparazzoPickerFragment : Fragment() {
    internal var onResult: ((resultCode: Int, file: File?, error: Throwable?) -> Unit)? = null
    private var cameraFile: File? = null

    internal fun launch(camera: Boolean) {
        val intent = if (camera) {
            val file = newCacheFile(requireContext(), "jpg")
            cameraFile = file
            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } else {
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        }
        @Suppress("DEPRECATION")
        startActivityForResult(intent, if (camera) REQUEST_CAMERA else REQUEST_GALLERY)
    }

    @Suppress("OverridingDeprecatedMember", "DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        val callback = onResult
        onResult = null
        var file: File? = null
        var error: Throwable? = null
        if (resultCode == Activity.RESULT_OK) {
            try {
                file = if (requestCode == REQUEST_CAMERA) cameraResult(data) else galleryResult(data)
            } catch (e: Exception) {
                error = e
            }
        } else {
            cameraFile?.delete()
        }
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        callback?.invoke(resultCode, file, error)
    }

    /** The EXTRA_OUTPUT file; if the camera left it empty but returned a thumbnail, that is saved. */
    private fun cameraResult(data: Intent?): File {
        val file = cameraFile ?: throw IllegalStateException("No camera file")
        @Suppress("DEPRECATION")
        val thumbnail = data?.extras?.get("data") as? Bitmap
        if (file.length() == 0L && thumbnail != null) {
            FileOutputStream(file).use { thumbnail.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        }
        return file
    }

    private fun galleryResult(data: Intent?): File {
        val uri = data?.data ?: throw IllegalStateException("The gallery returned no image")
        val context = requireContext()
        val extension = context.contentResolver.getType(uri)
            ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            ?: uri.lastPathSegment?.substringAfterLast('.', "")?.takeIf { it.length in 1..4 }
            ?: "jpg"
        val file = newCacheFile(context, extension)
        open(context, uri).use { input -> FileOutputStream(file).use { input.copyTo(it) } }
        return file
    }

    private fun open(context: Context, uri: Uri): InputStream =
        if (uri.scheme == "file") FileInputStream(uri.path!!)
        else context.contentResolver.openInputStream(uri) ?: throw IllegalStateException("Cannot read $uri")

    private fun newCacheFile(context: Context, extension: String): File {
        val dir = File(context.cacheDir, "rx_paparazzo").apply { mkdirs() }
        return File.createTempFile("IMG_", ".$extension", dir)
    }

    companion object {
        const val TAG = "rx_paparazzo_picker"
        private const val REQUEST_CAMERA = 0x5301
        private const val REQUEST_GALLERY = 0x5302
    }
}
