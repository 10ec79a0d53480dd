/*
 * Checks that creating the App registers Instabug with the token "YOUR_INSTABUG_TOKEN", and that
 * initInstabug sets up shake and screenshot invocation.
 */
package com.instabug.library

import com.instabug.library.invocation.InstabugInvocationEvent.SCREENSHOT
import com.instabug.library.invocation.InstabugInvocationEvent.SHAKE
import com.synoria.datemyfriend.App
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BugReportSetupTest {

    @Test
    fun appSetsUpBugReportsWithItsTokenAndInvocationEvents() {
        val app = RuntimeEnvironment.getApplication() as App
        // The token is checked before initInstabug is called here, so it must already be set once
        // Robolectric creates the App.
        assertEquals("YOUR_INSTABUG_TOKEN", Instabug.getAppToken())
        assertEquals(listOf(SHAKE, SCREENSHOT), app.initInstabug().invocationEvents)
    }
}
