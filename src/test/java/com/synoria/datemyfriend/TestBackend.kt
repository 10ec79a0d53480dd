package com.synoria.datemyfriend

import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.content.Intent
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import android.widget.EditText
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import restbackend.ReplacementBackend
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/**
 * Shared by the tests: the replacement backend (started once, reset before each test together with the
 * Firebase stand-in and the preferences), waiting for real io threads, and the REST calls that set up
 * accounts the way the app's own sign-up makes them.
 */
object TestBackend {
    fun reset() {
        // No Google Play services here: the Facebook SDK's wait for the advertising-id service would hold a
        // thread of its executor for good at each start, so those left by earlier tests are ended.
        Thread.getAllStackTraces().filterValues { st -> st.any { it.className.endsWith("GoogleAdServiceConnection") } }.keys.forEach { it.interrupt() }
        FakeGraph.install()
        startProviders()
        System.setProperty("api.base.url", ReplacementBackend.start())
        ReplacementBackend.reset()
        FirebaseDatabase.clear()
        FirebaseAuth.clear()
        GlobalSharedPreferences.commit()
        GlobalSharedPreferences.clear().commit()
    }

    /**
     * Creates the content providers the manifest declares (the Facebook SDK's initialiser among them), as
     * Android does when the app's process starts; Robolectric creates them only on first use.
     */
    fun startProviders() {
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.setupContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java), it.authority)
        }
    }

    /** Runs [block] and returns the errors the app left unhandled on its Rx streams meanwhile (on a device, crashes). */
    fun crashes(block: () -> Unit): List<Throwable> {
        val crashes = java.util.Collections.synchronizedList(mutableListOf<Throwable>())
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler { crashes += it }
        try { block() } finally { io.reactivex.plugins.RxJavaPlugins.reset() }
        return crashes
    }

    /** Idles the main looper until [probe] gives a value (io work runs on real threads), at most 20 s. */
    fun <T : Any> waitFor(what: String, probe: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what (last toast: ${ShadowToast.getTextOfLatestToast()})")
            Thread.sleep(10)
        }
    }

    fun nextStarted(activity: Activity): Intent =
        waitFor("an activity started by ${activity.javaClass.simpleName}") { shadowOf(activity).nextStartedActivity }

    /** The next activity started for a result (a picker, Facebook's login), taken off both queues. */
    fun nextStartedForResult(activity: Activity): ShadowActivity.IntentForResult =
        waitFor("an activity started for a result") { shadowOf(activity).nextStartedActivityForResult }
            .also { shadowOf(activity).nextStartedActivity }

    fun toast(): String = waitFor("a toast") { ShadowToast.getTextOfLatestToast() }

    /** Starts the activity an intent names, as the system would, and returns it resumed. */
    @Suppress("UNCHECKED_CAST")
    fun <A : Activity> open(intent: Intent): A =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<A>, intent).setup().get()

    fun type(root: Activity, id: Int, text: String) = root.findViewById<EditText>(id).setText(text)

    fun click(root: Activity, id: Int) = tap(root.findViewById(id))

    /** As click(Activity, id), within one step's view (several steps reuse ids). */
    fun click(root: View, id: Int) = tap(root.findViewById(id))

    /** Clicks the view and runs what the click posted to the main thread. */
    fun tap(view: View) {
        check(view.performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the stepper's own button labelled [label] ("Next", "Complete" or "Back"). */
    fun stepper(root: Activity, label: String) {
        fun find(v: View): Button? = (v as? Button)?.takeIf { it.text == label && it.isShown }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        tap(find(root.window.decorView)!!)
    }

    /** Taps the row titled [title] in the bottom sheet on screen. */
    fun chooseInSheet(title: String) {
        fun grid(v: View): GridView? = v as? GridView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { grid(g.getChildAt(it)) } }
        val list = grid(ShadowDialog.getLatestDialog().window!!.decorView)!!
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? MenuItem)?.title == title }
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Chooses the rows at [positions] of the list dialog on screen (one row: a tap), then taps its positive button. */
    fun pickInDialog(vararg positions: Int) {
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        shadowOf(Looper.getMainLooper()).idle()
        if (positions.size == 1) tap(dialog.recyclerView.findViewHolderForAdapterPosition(positions[0])!!.itemView)
        else dialog.setSelectedIndices(positions.toTypedArray())
        tap(dialog.getActionButton(DialogAction.POSITIVE))
    }

    // region REST calls against the replacement backend

    private val http = OkHttpClient()
    private val json = "application/json".toMediaType()

    /** The status of a REST call and its JSON body (object or list), if it has one. */
    fun request(method: String, path: String, body: Any? = null, token: String? = null): Pair<Int, JsonElement?> {
        val url = ReplacementBackend.baseUrl + path + (token?.let { (if ('?' in path) "&" else "?") + "access_token=$it" } ?: "")
        val request = Request.Builder().url(url).method(method, body?.let { Gson().toJson(it).toRequestBody(json) }).build()
        http.newCall(request).execute().use { r ->
            val text = r.body!!.string()
            return r.code to text.takeIf { it.startsWith("{") || it.startsWith("[") }?.let { JsonParser.parseString(it) }
        }
    }

    fun call(method: String, path: String, body: Any? = null, token: String? = null): Pair<Int, JsonObject?> =
        request(method, path, body, token).let { (code, reply) -> code to reply?.takeIf { it.isJsonObject }?.asJsonObject }

    /** A GET whose answer is a JSON list. */
    fun list(path: String, token: String): JsonArray = request("GET", path, token = token).second!!.asJsonArray

    /** [aPid] asks [bPid] to be friends; [bPid] accepts unless [accept] is false. */
    fun befriend(aPid: String, aToken: String, bPid: String, bToken: String, accept: Boolean = true) {
        call("POST", "AccountProfiles/$aPid/friend-request", mapOf("requesteeProfileIds" to listOf(bPid), "message" to "hi"), aToken)
        if (!accept) return
        val id = list("AccountProfiles/$bPid/friendships", bToken).map { it.asJsonObject }.first { it["friend_profile_id"].asString == aPid }["friendship_id"]
        check(call("PUT", "AccountProfiles/$bPid/accept-friendship/$id", emptyMap<String, String>(), bToken).first == 200)
    }

    /** Uploads a picture through the app's chain (upload URL, multipart file, gallery entry); returns the gallery entry. */
    fun uploadPicture(pid: String, token: String, featured: Boolean): JsonObject {
        val url = call("GET", "Images/upload-url", token = token).second!!["url"].asString
        val upload = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "a.png", png(4, 4).toRequestBody("image/png".toMediaType())).build()
        val publicId = http.newCall(Request.Builder().url(url).post(upload).build()).execute()
            .use { JsonParser.parseString(it.body!!.string()).asJsonObject["public_id"].asString }
        return call("POST", "AccountProfiles/$pid/gallery", mapOf("cloudinaryId" to publicId, "isFeatured" to featured), token).second!!
    }

    /** Signs up through POST Accounts/signup; [picture] uploads and features one, [settingsSaved] saves a dater's settings. */
    fun signUp(
        email: String, password: String = "secret123", dater: Boolean = false, facebookId: String = "",
        picture: Boolean = true, settingsSaved: Boolean = true
    ): JsonObject {
        val model = mapOf(
            "username" to email, "password" to password, "email" to email, "firstname" to "Ann", "lastname" to "Lee",
            "birthdate" to "5/17/1990", "bio" to "Hi", "zipcode" to "10001", "facebookId" to facebookId, "isDater" to dater
        )
        val account = call("POST", "Accounts/signup", model).second!!
        val token = account["token"].asString
        val pid = account["accountProfileId"].asString
        if (picture) uploadPicture(pid, token, featured = true)
        if (dater && settingsSaved) {
            val settings = call("GET", "AccountProfiles/$pid/dater-settings", token = token).second
            call("POST", "AccountProfiles/$pid/dater-settings", settings, token)
        }
        return account
    }

    // endregion

    fun png(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 0xFF0000) }, "png", it)
    }.toByteArray()

    fun pngFile(dir: File, width: Int = 40, height: Int = 30): File =
        File.createTempFile("picked", ".png", dir).apply { writeBytes(png(width, height)) }
}
