package com.synoria.datemyfriend.common.utils

import android.view.View
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.ui.home.HomeTestSupport
import com.synoria.datemyfriend.ui.home.HomeTestSupport.CheckServer
import com.synoria.datemyfriend.ui.home.HomeTestSupport.banner
import com.synoria.datemyfriend.ui.home.HomeTestSupport.waitFor
import com.synoria.datemyfriend.ui.login.MainLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectivityBannerTest {

    @Test
    fun bannerAndOverlayShowWhileTheNetworkIsDown() {
        HomeTestSupport.reset()
        val network = CheckServer().pointAppHere()
        val screen = Robolectric.buildActivity(MainLoginActivity::class.java).setup().get()
        val overlay = screen.findViewById<View>(R.id.traslucent_background_view)
        waitFor { network.requests > 0 }
        assertEquals(View.GONE, overlay.visibility)

        network.stop()
        waitFor { overlay.visibility == View.VISIBLE }
        assertEquals(screen.getString(R.string.no_internet_connection_description), banner(screen))

        val back = CheckServer(network.port)
        waitFor { overlay.visibility == View.GONE }
        assertNull(banner(screen))
        back.stop()
    }
}
