/*
 * Tests the camera screen under Robolectric. capture starts it with or without a target path, taps
 * the take-picture view and waits for it to finish. The test then checks the result code, the
 * returned path and the saved file.
 */
package com.synoria.datemyfriend.ui.camera

import android.app.Activity
import android.view.View
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.utils.FileUtil
import com.synoria.datemyfriend.ui.home.HomeTestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {

    /**
     * Leaves the extra out when path is null, so the cancel branch can be reached, and returns
     * only once the activity is finishing, so its result is already set.
     */
    private fun capture(path: String?): Activity {
        val context = RuntimeEnvironment.getApplication()
        val intent = CameraActivity.newIntent(context).apply { path?.let { putExtra(CameraActivity.EXTRA_IMAGE_FILE_PATH, it) } }
        val camera = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
        camera.findViewById<View>(R.id.imageview_take_picture).performClick()
        waitFor { camera.isFinishing }
        return camera
    }

    @Test
    fun captureSavesThePictureAndReturnsItsPathOrCancelsWithoutOne() {
        val path = FileUtil.getOutputImageFilePath(RuntimeEnvironment.getApplication())
        val taken = shadowOf(capture(path))
        assertEquals(Activity.RESULT_OK, taken.resultCode)
        assertEquals(path, taken.resultIntent.getStringExtra(CameraActivity.EXTRA_IMAGE_FILE_PATH))
        assertTrue(File(path).length() > 0)

        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture(null)).resultCode)
    }
}
