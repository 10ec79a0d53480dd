/*
 * Three checks share this class. The login screen's overlay and no-connection banner follow a
 * check server going down and coming back, and the checks stop once the screen is destroyed. An
 * upload the server refuses reaches the error callback. A gateway error page leaves
 * ApiErrorModel's default message, and a noon time parses to hour 12.
 */
package com.synoria.datemyfriend.common.utils

import android.view.View
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.models.ApiErrorModel
import com.synoria.datemyfriend.ui.home.HomeTestSupport
import com.synoria.datemyfriend.ui.home.HomeTestSupport.CheckServer
import com.synoria.datemyfriend.ui.home.HomeTestSupport.banner
import com.synoria.datemyfriend.ui.home.HomeTestSupport.waitFor
import com.synoria.datemyfriend.ui.login.MainLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ConnectivityBannerTest {

    @Test
    fun bannerAndOverlayShowWhileTheNetworkIsDown() {
        HomeTestSupport.reset()
        val network = CheckServer().pointAppHere()
        val controller = Robolectric.buildActivity(MainLoginActivity::class.java).setup()
        val screen = controller.get()
        val overlay = screen.findViewById<View>(R.id.traslucent_background_view)
        // Waiting for a first request shows the screen has checked the server before the overlay's
        // hidden state is asserted.
        waitFor { network.requests > 0 }
        assertEquals(View.GONE, overlay.visibility)

        network.stop()
        waitFor { overlay.visibility == View.VISIBLE }
        assertEquals(screen.getString(R.string.no_internet_connection_description), banner(screen))

        // A new server on the same port stands for the network coming back.
        val back = CheckServer(network.port)
        waitFor { overlay.visibility == View.GONE }
        assertNull(banner(screen))

        // a closed screen checks no more
        controller.pause().stop().destroy()
        // The half second lets a check already in flight finish before counting. Seven more
        // seconds with an unchanged count show that checking stopped.
        Thread.sleep(500)
        val checks = back.requests
        Thread.sleep(7000)
        assertEquals(checks, back.requests)
        back.stop()
    }

    @Test
    fun anUploadRefusedByTheServerReachesTheErrorCallback() {
        val server = CheckServer() // answers 404 off its check path
        val file = File.createTempFile("photo", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        var error: Throwable? = null
        ImageUploader.uploadFile("1", false, file.path, "http://127.0.0.1:${server.port}/upload", {}, { error = it })
        waitFor { error != null }
        server.stop()
    }

    @Test
    fun aGatewayErrorPageKeepsTheDefaultsAndNoonIsReadAsNoon() {
        val page = HttpException(Response.error<Any>(502, "<html>Bad Gateway</html>".toResponseBody()))
        assertEquals("An error occurred", ApiErrorModel(page).message)
        val noon = Constants.DEFAULT_DATE_FORMAT.parse("1990-05-17T12:30:00.000Z")!!
        assertEquals(12, Calendar.getInstance().apply { time = noon }.get(Calendar.HOUR_OF_DAY))
    }
}
