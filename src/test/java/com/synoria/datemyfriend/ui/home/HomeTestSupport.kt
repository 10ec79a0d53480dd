package com.synoria.datemyfriend.ui.home

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.synoria.datemyfriend.App
import com.synoria.datemyfriend.TestBackend
import com.onesignal.OneSignal
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.*
import com.synoria.datemyfriend.networking.chat.firebase.AuthFirebaseRepository
import com.synoria.datemyfriend.networking.notifications.PushNotificationHandler
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** What the push, badge and connectivity tests share: a signed-in Home, a push, the banner shown. */
object HomeTestSupport {
    /** The signed-in user, as the replacement backend's login returned it. */
    lateinit var uid: String
    lateinit var profileId: String
    lateinit var token: String

    /** Answers the connectivity check (204) on a local port until stopped. */
    class CheckServer(port: Int = 0) {
        var requests = 0
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/generate_204") { requests++; it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
        val port: Int = server.address.port
        fun stop() = server.stop(0)
        fun pointAppHere() = apply {
            System.setProperty("connectivity.check.host", "http://127.0.0.1/generate_204")
            System.setProperty("connectivity.check.port", port.toString())
        }
    }

    private var network: CheckServer? = null

    /**
     * The replacement backend and the stand-ins start clean; the app's push setup runs again for this
     * test's Application (its "done once" flag and listeners outlive an Application under Robolectric);
     * the network is up.
     */
    fun reset() {
        TestBackend.reset()
        PushNotificationHandler::class.java.getDeclaredField("initialized").apply { isAccessible = true }.set(null, false)
        listOf("openedListeners", "receivedListeners").forEach {
            PushNotificationHandler::class.java.getDeclaredField(it).apply { isAccessible = true }
                .let { f -> (f.get(null) as MutableList<*>).clear() }
        }
        (RuntimeEnvironment.getApplication() as App).initPushNotifications()
        idle()
        (network ?: CheckServer().also { network = it }).pointAppHere()
    }

    /** Signs up on the backend and logs in from this device, storing what login stores; returns the uid. */
    fun signIn(dater: Boolean = false): String {
        TestBackend.signUp("walt@example.com", dater = dater)
        val login = TestBackend.call("POST", "Accounts/login", mapOf("email" to "walt@example.com", "password" to "secret123",
            "platform" to "android", "deviceToken" to PushNotificationHandler.deviceToken)).second!!
        val profile = login["profile"].asJsonObject
        uid = profile["extraUID"].asString
        profileId = profile["id"].asString
        token = login["id"].asString
        listOf(FRIENDS_TUTORIAL_COMPLETED, FIELD_TUTORIAL_COMPLETED, FAVORITES_TUTORIAL_COMPLETED,
            FAVORITES_TUTORIAL_NODATA_COMPLETED, PROFILE_TUTORIAL_COMPLETED).forEach { GlobalSharedPreferences.put(it.value, true) }
        GlobalSharedPreferences.put(TOKEN.value, token).put(ACCOUNT_PROFILE_ID.value, profileId)
            .put(ACCOUNT_ID.value, profile["accountId"].asString).put(FIREBASE_UID.value, uid).put(IS_USER_DATER.value, dater)
            .put(USER_FULL_NAME.value, "Ann Lee").apply()
        AuthFirebaseRepository(FirebaseAuth.getInstance()).signInUserWithToken(profile["extraToken"].asString)!!.subscribe()
        idle()
        return uid
    }

    fun startHome(): HomeActivity {
        if (FirebaseAuth.getInstance().currentUser == null) signIn()
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { idle() }
    }

    /** A group chat the user is in, as the server leaves it in the database. */
    fun seedChat(chatId: String) {
        val db = FirebaseDatabase.getInstance().reference
        db.child("chats").child(chatId).setValue(mapOf("type" to "group", "status" to "Active", "daterName" to "Dee"))
        db.child("chat_members").child(chatId).child(uid).setValue("d-1")
    }

    /** A push as the push service hands it over: body, and the additional data fields. */
    fun push(body: String, vararg data: Pair<String, Any>, inFocus: Boolean = true, opened: Boolean = false) =
        OneSignal.deliver(RuntimeEnvironment.getApplication(), "", body, JSONObject(data.toMap()), inFocus, opened)

    /** Text of the in-app banner shown over the activity, or null. */
    fun banner(activity: Activity): String? {
        val decor = activity.window.decorView as ViewGroup
        return (0 until decor.childCount).map { decor.getChildAt(it) }
            .filterIsInstance<LinearLayout>().filter { it.isClickable && it.childCount == 2 }
            .map { ((it.getChildAt(1) as ViewGroup).getChildAt(1) as TextView).text.toString() }.lastOrNull()
    }

    /** Runs the main looper task by task until a banner shows (a later task may hide it again). */
    fun awaitBanner(activity: Activity): String {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            while (!looper.isIdle) {
                looper.runOneTask()
                banner(activity)?.let { return it }
            }
            check(System.currentTimeMillis() < end) { "no banner in 10 s" }
            Thread.sleep(10)
        }
    }

    fun tapBanner(activity: Activity) {
        val decor = activity.window.decorView as ViewGroup
        (0 until decor.childCount).map { decor.getChildAt(it) }.last { it is LinearLayout && it.isClickable }.performClick()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(seconds: Long = 15, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
            Thread.sleep(20)
        }
    }
}
