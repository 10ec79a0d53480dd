/*
 * Gives the chat tests their members and their way of driving the app. Person signs a member up on
 * the server and can act as that member's other phone. ChatPeople builds matches, circles and
 * private chats, opens Home signed in as a Person, and finds, reads and clicks views. Setup writes
 * go straight to FirebaseDatabase in the shapes the app's repositories write, while server work
 * goes through rest. UI helpers poll with await, which runs a 50 ms step of the main looper before
 * each probe.
 */
package com.synoria.datemyfriend.ui.chat

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.github.bassaer.chatmessageview.model.ChatActivityMessage
import com.github.bassaer.chatmessageview.model.Message
import com.github.bassaer.chatmessageview.view.ChatView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.JsonElement
import com.kennyc.view.MultiStateView
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.TestBackend
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.ACCOUNT_ID
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.ACCOUNT_PROFILE_ID
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.FIREBASE_TOKEN
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.FIREBASE_UID
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.FRIENDS_TUTORIAL_COMPLETED
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.HAS_PROFILE_PICTURE
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.IS_USER_DATER
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.PROFILE_PICTURE_THUMBNAIL_URL
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.PROFILE_PICTURE_W100_URL
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.TOKEN
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.USER_EMAIL
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.USER_FIRST_NAME
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.USER_FULL_NAME
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys.USER_PASSWORD
import com.synoria.datemyfriend.common.persistence.ShowcaseKeys
import com.synoria.datemyfriend.ui.home.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** A member known to the server. Other members' phones are played by [say] and the REST calls below. */
class Person(val name: String, val dater: Boolean = false) {
    val email = "${name.lowercase()}@example.com"
    private val account = TestBackend.signUp(email, dater = dater)
    /**
     * uid keys the member in database paths such as users/<uid>, while pid names the profile in
     * REST paths and as the value in chat_members.
     */
    val token: String = account["token"].asString
    val pid: String = account["accountProfileId"].asString
    val aid: String = account["id"].asString
    val uid: String = account["extraUID"].asString

    /** The profile picture, as the app stores it (w_1000). */
    val avatar: String

    /**
     * Names the profile "<name> Doe", then logs in to read the w_1000 picture URL, which private
     * chats store as the avatar.
     */
    init {
        ChatPeople.rest("PUT", "Accounts/$aid/account-profile", mapOf("firstname" to name, "lastname" to "Doe"), token)
        avatar = ChatPeople.rest("POST", "Accounts/login", mapOf("email" to email, "password" to "secret123"), "")!!
            .asJsonObject["profile"].asJsonObject["picture"].asJsonObject["urls"].asJsonObject["w_1000"].asString
    }

    /** Sends a message as MessageFirebaseRepository.sendNewMessage does, then tells the server. */
    fun say(chatId: String, text: String, privateWith: Person? = null): String {
        val db = FirebaseDatabase.getInstance().reference
        // A private message first marks both members' entries and the chat itself Active.
        if (privateWith != null) {
            db.child("user_private_chats/$uid/${privateWith.uid}/status").setValue("Active")
            db.child("user_private_chats/${privateWith.uid}/$uid/status").setValue("Active")
            db.child("private_chats/$chatId/status").setValue("Active")
        }
        // push makes a new key under the chat. The key is returned so a test can read that message
        // back, as hhmm does.
        val ref = db.child(if (privateWith != null) "private_chat_messages" else "chat_messages").child(chatId).push()
        ref.setValue(mapOf("message" to text, "senderUID" to uid, "senderDisplayName" to "$name Doe", "timestamp" to System.currentTimeMillis()))
        // Adds "/private" to the path for private chats, and rest fails the test if the server
        // refuses.
        ChatPeople.rest("POST", "AccountProfiles/$pid/chat/new-message" + if (privateWith != null) "/private" else "",
            mapOf("chatId" to chatId, "message" to text), token)
        return ref.key!!
    }

    /** Joins a group chat in the clan of [dater], with the writes of ChatFirebaseRepository.addUserToChat. */
    fun joinAsPhone(chatId: String, dater: Person) {
        // Three writes make a member: an active flag, a chat_members entry holding the clan
        // dater's profile id, and an enterable user_chats entry with badge 0.
        val db = FirebaseDatabase.getInstance().reference
        db.child("active_members/$chatId/$uid").setValue(true)
        db.child("chat_members/$chatId/$uid").setValue(dater.pid)
        db.child("users/$uid/user_chats/$chatId").setValue(mapOf("canEnter" to true, "badge" to 0))
    }
}

object ChatPeople {
    /** A REST call that must succeed; its JSON body, if any. */
    fun rest(method: String, path: String, body: Any? = null, token: String): JsonElement? =
        TestBackend.request(method, path, body, token.takeIf { it.isNotEmpty() }).let { (code, reply) ->
            check(code in 200..299) { "$method $path: $code $reply" }
            // An empty token is sent as none, as the login calls need. Any code outside 200 to 299
            // throws with the method, path, code and reply.
            reply
        }

    /**
     * Makes a and b friends on the server, each side using its own token.
     */
    fun befriend(a: Person, b: Person) = TestBackend.befriend(a.pid, a.token, b.pid, b.token)

    /** Two daters who favourite each other: the server opens their group chat "daterPid-matchPid". */
    fun match(dater: Person, match: Person): String {
        // The match favourites the dater first and the dater answers. The returned id joins the
        // two pids, dater first.
        rest("POST", "Favorites/new", mapOf("daterProfileId" to match.pid, "matchProfileId" to dater.pid), match.token)
        rest("POST", "Favorites/new", mapOf("daterProfileId" to dater.pid, "matchProfileId" to match.pid), dater.token)
        return "${dater.pid}-${match.pid}"
    }

    /** Daters Dan and Meg matched, and their group chat joined by Will for Dan and Xan for Meg. */
    data class Circle(val dan: Person, val meg: Person, val will: Person, val xan: Person, val group: String)

    /**
     * The four Persons are created first because match needs the daters, and the copy then carries
     * the group id that match returns.
     */
    fun circle(): Circle {
        val c = Circle(Person("Dan", dater = true), Person("Meg", dater = true), Person("Will"), Person("Xan"), "")
        val group = match(c.dan, c.meg)
        /**
         * Will joins on Dan's side and Xan on Meg's, so each dater's clan has one wingman in the
         * chat.
         */
        c.will.joinAsPhone(group, c.dan)
        c.xan.joinAsPhone(group, c.meg)
        return c.copy(group = group)
    }

    /** A private chat as ChatFirebaseRepository.createPrivateChat writes it from [a]'s phone. */
    fun privateChat(a: Person, b: Person): String {
        val db = FirebaseDatabase.getInstance().reference
        // The chat id is a fresh push key. Both members' entries start as PendingMessage and hold
        // the other member's name and avatar.
        val id = db.child("private_chats").push().key!!
        db.child("private_chats/$id").updateChildren(mapOf("status" to "PendingMessage", "timestamp" to 1L, "members" to mapOf(a.uid to true, b.uid to true)))
        db.child("user_private_chats/${a.uid}/${b.uid}").updateChildren(mapOf("status" to "PendingMessage", "chatId" to id, "name" to b.name, "avatar" to b.avatar))
        db.child("user_private_chats/${b.uid}/${a.uid}").updateChildren(mapOf("status" to "PendingMessage", "chatId" to id, "name" to a.name, "avatar" to a.avatar))
        return id
    }

    /** The controller of the last Home opened (to recreate it, as a rotation does). */
    lateinit var homeController: org.robolectric.android.controller.ActivityController<HomeActivity>

    /** Stores the sign-in as LoginActivity does and opens Home. */
    fun home(p: Person): HomeActivity {
        // Logs in again to get the session id and Firebase token the app keeps; the reply's id is
        // stored as TOKEN.
        val login = rest("POST", "Accounts/login", mapOf("email" to p.email, "password" to "secret123", "platform" to "android"), "")!!.asJsonObject
        val profile = login["profile"].asJsonObject
        val urls = profile["picture"].asJsonObject["urls"].asJsonObject
        // Every key is written and committed before HomeActivity is built, so Home starts from a
        // complete sign-in with onboarding and the friends tutorial marked done.
        mapOf(
            TOKEN.value to login["id"].asString, ACCOUNT_PROFILE_ID.value to p.pid, ACCOUNT_ID.value to p.aid,
            USER_FIRST_NAME.value to p.name, USER_FULL_NAME.value to "${p.name} Doe", IS_USER_DATER.value to p.dater,
            USER_EMAIL.value to p.email, USER_PASSWORD.value to "secret123", HAS_PROFILE_PICTURE.value to true,
            FIREBASE_UID.value to p.uid, FIREBASE_TOKEN.value to profile["extraToken"].asString,
            PROFILE_PICTURE_THUMBNAIL_URL.value to urls["thumbnail"].asString, PROFILE_PICTURE_W100_URL.value to urls["w_1000"].asString,
            ShowcaseKeys.HAS_BEEN_ONBOARDING.value to true, FRIENDS_TUTORIAL_COMPLETED.value to true
        ).forEach { (k, v) -> GlobalSharedPreferences.put(k, v) }
        GlobalSharedPreferences.commit()
        FirebaseAuth.getInstance().signInWithCustomToken(profile["extraToken"].asString)
        // Stored in homeController so a test can recreate this Home; each call replaces the stored
        // controller.
        homeController = Robolectric.buildActivity(HomeActivity::class.java)
        return homeController.setup().get().also { settle(it) }
    }

    /** Waits for the friends list, then for its delayed tutorial check to pass while the list is still shown. */
    fun settle(home: HomeActivity) {
        // Loading counts as ended when the friends list has at least one item or the screen shows
        // its empty state.
        await("the friends list") {
            home.findViewById<RecyclerView>(R.id.friendsRecyclerView)?.adapter?.itemCount?.takeIf { it > 0 }
                ?: home.findViewById<MultiStateView>(R.id.multiStateView)?.takeIf { it.viewState == MultiStateView.VIEW_STATE_EMPTY }
        }
        // Then advances the main looper by 1200 ms, so work posted with a shorter delay has run
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
    }

    fun back(home: HomeActivity) {
        // Goes back, then waits again as after opening Home.
        home.onBackPressed()
        settle(home)
    }

    /** Runs posted work and frames (layout) on the main looper. */
    fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Each attempt runs frames and then the probe, and tests rely on getting back the first
     * non-null probe result.
     */
    fun <T : Any> await(what: String, probe: () -> T?): T = TestBackend.waitFor(what) { frames(); probe() }

    fun openChatTab(home: HomeActivity, tab: String? = null) {
        // With a tab name given, waits for the tab layout and clicks the first tab whose title
        // matches, throwing if none does.
        home.findViewById<View>(R.id.action_chats).performClick()
        if (tab != null) {
            val tabs = await("the chat tabs") { home.findViewById<com.google.android.material.tabs.TabLayout>(R.id.chat_main_tab_layout) }
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == tab }.view.performClick()
        }
        frames()
    }

    /** The row of a chat list whose name reads [name], once it is laid out. */
    fun row(home: HomeActivity, listId: Int, name: String, nameId: Int = R.id.openChatFriendName): View = await("the row of $name") {
        // Only attached children are searched, so a row outside the laid-out area is not found and
        // await keeps polling.
        home.findViewById<RecyclerView>(listId)?.let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(nameId)?.text == name }
        }
    }

    /**
     * Throws if row has no TextView with that id.
     */
    fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    fun chatView(home: HomeActivity): ChatView = await("the chat screen") { home.findViewById<ChatView>(R.id.chat_room_view) }

    /** Bubbles and activity lines the chat screen shows, in order. */
    fun shown(chat: ChatView): List<String> = (0 until chat.messageView.adapter.count).mapNotNull {
        // Messages give their text and activity lines give their message; any other adapter item
        // is skipped.
        when (val m = chat.messageView.adapter.getItem(it)) {
            is Message -> m.text
            is ChatActivityMessage -> m.message
            else -> null
        }
    }

    /** The "load earlier" control above the messages, when it is shown. */
    fun loadEarlier(chat: ChatView): View? = (chat.messageView.adapter.getView(0, null, chat.messageView) as android.view.ViewGroup)
        .getChildAt(0).takeIf { it.visibility == View.VISIBLE }

    /**
     * Types the text, then clicks the second child of the input bar, which these tests use as the
     * send button, and runs a frame so the send goes through.
     */
    fun send(chat: ChatView, text: String) {
        chat.setInputText(text)
        (chat.getChildAt(1) as android.view.ViewGroup).getChildAt(1).performClick()
        frames()
    }

    /**
     * Clicks the positive button of the latest dialog, which must be an android.app.AlertDialog or
     * the cast fails.
     */
    fun confirmDialog() = (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * Reads the database value at path; the tests compare it with maps and Long numbers, for
     * example badges as 0L.
     */
    fun fb(path: String): Any? = FirebaseDatabase.valueAt(path)
}
