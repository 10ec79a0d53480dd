/*
 * Tests UserSyncService.syncAttributes through the shared UserManager, InstabugCore and
 * NetworkManager state, which each test sets and the @After method resets.
 */
package com.instabug.library.network.service.sync

import com.instabug.library.Feature
import com.instabug.library.core.InstabugCore
import com.instabug.library.network.NetworkManager
import com.instabug.library.user.UserManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserSyncServiceTest {

    /**
     * The fields cleared here are shared across tests, so leaving them set would change the
     * outcome of the next test.
     */
    @After
    fun forget() {
        UserManager.email = null
        UserManager.name = null
        InstabugCore.experimentalFeatures.clear()
        NetworkManager.sentRequests.clear()
    }

    @Test
    fun syncSendsTheUsersEmailAndNameWithTheAppToken() {
        UserManager.email = "ann@example.com"
        UserManager.name = "Ann"
        InstabugCore.experimentalFeatures.add(Feature.BE_USER_ATTRIBUTES)
        UserSyncService.create(RuntimeEnvironment.getApplication()).syncAttributes().blockingAwait()
        // single() also asserts that exactly one request was sent.
        val request = NetworkManager.sentRequests.single()
        assertEquals(listOf("POST", "/users/attributes", "YOUR_INSTABUG_TOKEN", """{"email":"ann@example.com","name":"Ann"}"""),
            listOf(request.method, request.endpoint, request.appToken, request.body.toString()))
    }

    @Test
    fun syncIsRefusedForAnUnidentifiedUserFirstThenWithoutTheFeature() {
        // The checks run in order: with no email the identity error comes first, and once an email
        // is set the missing feature is reported; neither case sends a request.
        val service = UserSyncService.create(RuntimeEnvironment.getApplication())
        service.syncAttributes().test()
            .assertError(UnsupportedOperationException::class.java).assertErrorMessage("current user is not identified")
        UserManager.email = "ann@example.com"
        service.syncAttributes().test()
            .assertError(UnsupportedOperationException::class.java).assertErrorMessage("sync feature is not available")
        assertTrue(NetworkManager.sentRequests.isEmpty())
    }
}
