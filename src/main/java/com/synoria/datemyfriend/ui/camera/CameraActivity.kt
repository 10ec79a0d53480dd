/*
 * Captures one photo with a CameraKit view, writes it to a file and returns that file's path to
 * the calling activity. The caller passes a target path under EXTRA_IMAGE_FILE_PATH. Tapping the
 * shutter disables it, captures an image and hands the bitmap to FileUtil.saveImageToFile. The
 * save's Observer records the path in onNext; on completion it returns that path under the same
 * key with RESULT_OK, and on error it returns RESULT_CANCELED. Either way the activity finishes.
 */
package com.synoria.datemyfriend.ui.camera

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.utils.FileUtil
import com.wonderkiln.camerakit.CameraKitImage
import com.wonderkiln.camerakit.CameraView
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.io.File

class CameraActivity : AppCompatActivity() {
    var imagePath: String? = null
    var filePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        // Null if the caller did not add this extra.
        imagePath = intent.getStringExtra(EXTRA_IMAGE_FILE_PATH)
        findViewById<ImageView>(R.id.imageview_take_picture).setOnClickListener { view: View ->
            takePicture(
                this, view
            )
        }
    }

    private fun takePicture(cameraActivity: CameraActivity, view: View) {
        // The shutter is disabled and dimmed so only one capture is in flight; it is never
        // re-enabled because both save outcomes finish the activity.
        cameraActivity.findViewById<ImageView>(R.id.imageview_take_picture).isEnabled = false
        cameraActivity.findViewById<ImageView>(R.id.imageview_take_picture).alpha = 0.5f
        cameraActivity.findViewById<CameraView>(R.id.camera_view).captureImage { cameraKitImage: CameraKitImage? ->
            onImageCaptured(cameraActivity, cameraKitImage)
        }
    }

    private fun onImageCaptured(cameraActivity: CameraActivity, cameraKitImage: CameraKitImage?) {
        cameraActivity.saveCapturedImage(cameraKitImage)
    }

    private fun saveCapturedImage(cameraKitImage: CameraKitImage?) {
        FileUtil.saveImageToFile(imagePath, cameraKitImage?.bitmap!!, 90).subscribe(object : Observer<File> {
            override fun onSubscribe(d: Disposable) {}
            override fun onError(e: Throwable) {
                setResult(RESULT_CANCELED)
                finish()
            }

            override fun onNext(file: File) {
                filePath = file.absolutePath
            }

            // Returns the path stored by the last onNext call.
            override fun onComplete() {
                val returnIntent = Intent()
                returnIntent.putExtra(EXTRA_IMAGE_FILE_PATH, filePath)
                setResult(RESULT_OK, returnIntent)
                finish()
            }
        })
    }

    public override fun onPause() {
        super.onPause()
        val view = findViewById<CameraView>(R.id.camera_view)
        if (view != null) {
            // Stopping here and starting in onResume keeps the camera running only while the
            // activity is in the foreground.
            view.stop()
        }
    }

    public override fun onResume() {
        super.onResume()
        val view = findViewById<CameraView>(R.id.camera_view)
        if (view != null) {
            view.start()
        }
    }

    companion object {
        val EXTRA_IMAGE_FILE_PATH: String = "image_path"

        /**
         * This intent does not carry EXTRA_IMAGE_FILE_PATH; callers must add it themselves, or
         * imagePath stays null.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, CameraActivity::class.java)
        }
    }
}
