package com.synoria.datemyfriend.ui.friends

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.recyclerview.widget.RecyclerView
import com.synoria.datemyfriend.R
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.google.firebase.auth.FirebaseAuth
import com.synoria.datemyfriend.TestBackend
import com.synoria.datemyfriend.ui.home.HomeActivity
import com.synoria.datemyfriend.ui.home.HomeTestSupport
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import restbackend.Db
import restbackend.ReplacementBackend

/** A user as the server knows it, set up the way a phone's sign-up makes it. */
class Phone(val pid: String, val aid: String, val token: String, val uid: String, val first: String) {
    fun call(method: String, path: String, body: Any? = null) = TestBackend.call(method, path, body, token)
}

/** Shared by the home, friends and profile tests: users, friendships, the signed-in app, and screen reads. */
object Phones {
    private val network by lazy { HomeTestSupport.CheckServer() }

    /** Server, Firebase and preferences start clean; the app's connectivity check asks a local server. */
    fun reset() {
        TestBackend.reset()
        network.pointAppHere()
    }

    fun user(email: String, first: String, dater: Boolean = false, facebookId: String = ""): Phone {
        val a = TestBackend.signUp(email, dater = dater, facebookId = facebookId)
        val phone = Phone(a["accountProfileId"].asString, a["id"].asString, a["token"].asString, a["extraUID"].asString, first)
        TestBackend.call("PUT", "Accounts/${phone.aid}/account-profile", mapOf("firstname" to first, "lastname" to "Doe"), phone.token)
        return phone
    }

    /** Uploads a picture to [p]'s gallery, as the phone's picker does; returns the image id. */
    fun addPhoto(p: Phone): String = TestBackend.uploadPicture(p.pid, p.token, featured = false)["id"].asString

    /** [a] asks [b]; [b] accepts unless [accept] is false. */
    fun befriend(a: Phone, b: Phone, accept: Boolean = true) = TestBackend.befriend(a.pid, a.token, b.pid, b.token, accept)

    /** The server's friendship of [a] and [b], if any. */
    fun friendship(a: Phone, b: Phone) = synchronized(Db) { Db.friendship(a.pid.toLong(), b.pid.toLong()) }

    /** Logs [p] in through the server and stores what LoginActivity stores; tutorials marked done. */
    fun signIn(p: Phone, email: String, dater: Boolean = false, facebook: Boolean = false) {
        val login = TestBackend.call("POST", "Accounts/login", mapOf("email" to email, "password" to "secret123")).second!!
        val profile = login["profile"].asJsonObject
        val urls = profile["picture"]?.takeIf { it.isJsonObject }?.asJsonObject?.get("urls")?.asJsonObject
        mapOf(
            "token" to login["id"].asString, "accountProfileId" to p.pid, "accountId" to p.aid, "firstName" to p.first,
            "fullName" to "${p.first} Doe", "birthdate" to profile["birthdate"].asString, "isDater" to dater, "email" to email,
            "pass" to "secret123", "hasProfilePicture" to (urls != null), "firUID" to p.uid, "isFacebookAuth" to facebook,
            "profilePictureThumbnailUrl" to (urls?.get("thumbnail")?.asString ?: ""), "profilePictureW100Url" to (urls?.get("w_1000")?.asString ?: ""),
            "friendsTutorialCompleted" to true, "profileTutorialCompleted" to true, "fieldTutorialCompleted" to true,
            "favoritesTutorialCompleted" to true, "favoritesTutorialNoDataCompleted" to true
        ).forEach { (k, v) -> GlobalSharedPreferences.put(k, v) }
        GlobalSharedPreferences.commit()
        FirebaseAuth.getInstance().signInWithCustomToken(profile["extraToken"].asString)
    }

    fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    fun texts(root: View): List<String> = when {
        root.visibility != View.VISIBLE -> emptyList()
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        root is TextView -> listOf(root.text.toString())
        else -> emptyList()
    }

    /** The rows of a list on screen once it has [count] of them. */
    fun rows(list: RecyclerView, count: Int): List<View> = TestBackend.waitFor("$count rows") {
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        (0 until list.childCount).map { list.getChildAt(it) }.takeIf { it.size == count && list.adapter?.itemCount == count }
    }

    /** Clicks the toolbar's action button. */
    fun menu(activity: Activity) =
        TestBackend.waitFor("a toolbar action") { find(activity.findViewById(R.id.toolbar)) { it is ActionMenuItemView && it.isShown } }.performClick()

    /** Waits for the toast [text]. */
    fun toast(text: String) = TestBackend.waitFor("the toast $text") { ShadowToast.getTextOfLatestToast()?.takeIf { it == text } }

    /** Clicks the item [id] of the bottom sheet on screen; [idle] false: at once, before the app's posted work runs. */
    fun sheet(id: Int, idle: Boolean = true) {
        val dialog = if (idle) TestBackend.waitFor("a sheet") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } } else ShadowDialog.getLatestDialog()
        val grid = find(dialog.window!!.decorView) { it is AdapterView<*> } as AdapterView<*>
        val position = (0 until grid.adapter.count).first { (grid.adapter.getItem(it) as? android.view.MenuItem)?.itemId == id }
        grid.performItemClick(null, position, grid.adapter.getItemId(position))
    }

    /**
     * Runs [block] while the server is down (the phone is offline), then starts it again on its port. The
     * requests that the app's screens still have running end first: one that the stop cut, or that went out
     * after it, would fail too and show its own toast in place of the one that the test waits for.
     */
    fun <T> offline(block: () -> T): T {
        var quietSince = System.currentTimeMillis()
        TestBackend.waitFor("the app's requests to end") {
            val running = Thread.getAllStackTraces().values.any { st -> st.any { it.className.startsWith("okhttp3.internal.connection.RealCall") } }
            if (running) quietSince = System.currentTimeMillis()
            Unit.takeIf { System.currentTimeMillis() - quietSince >= 300 }
        }
        val port = ReplacementBackend.origin.substringAfterLast(':').toInt()
        ReplacementBackend.stop()
        try { return block() } finally { ReplacementBackend.start(port) }
    }

    fun find(root: View, test: (View) -> Boolean): View? {
        if (test(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), test)?.let { return it }
        return null
    }
}
