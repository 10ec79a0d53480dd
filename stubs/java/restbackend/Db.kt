// Replacement for the app's REST backend (not available here): the in-memory state, the JSON shapes
// several areas share, and the writes into the Firebase stand-in.
package restbackend

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter

class Account(val id: Long, var email: String, var password: String, val facebookId: String, val created: String) {
    val devices = mutableSetOf<String>()
}

class DaterStatus(val id: Long, var status: Boolean, var pendingSettings: Boolean, val createdAt: String, var updatedAt: String)

class Profile(
    val id: Long, val account: Account, var firstname: String, var lastname: String, var birthdate: LocalDate?,
    var zipcode: String, var bio: String, var phone: String, val uid: String, var daterStatus: DaterStatus?, var settings: JsonObject
) {
    var notifications: JsonArray? = null
    val isActiveDater get() = daterStatus?.status == true
    val name get() = "$firstname $lastname".trim()
    val age get() = birthdate?.let { Period.between(it, LocalDate.now()).years } ?: 0
}

class Image(val id: Long, val profileId: Long, val cloudinaryId: String, var featured: Boolean, val createdAt: String)
class Upload(val bytes: ByteArray, val contentType: String)
class Friendship(val id: Long, val requester: Long, val requestee: Long, val message: String, val createdAt: String, var acceptedAt: String?) {
    fun other(pid: Long) = if (requester == pid) requestee else requester
    fun joins(a: Long, b: Long) = (requester == a && requestee == b) || (requester == b && requestee == a)
}
class Favorite(val id: Long, val dater: Long, val match: Long, val addedBy: Long, val addedAt: String) {
    val votes = mutableMapOf<Long, Boolean>()
}
class Flag(val id: Long, val reporter: Long, val reported: Long, val type: String, val chatId: String?, val message: String?, val createdAt: String)
class Block(val id: Long, val by: Long, val blocked: Long, val createdAt: String)

object Db {
    private val random = SecureRandom()
    private var nextId = 1L
    val accounts = linkedMapOf<Long, Account>()
    val profiles = linkedMapOf<Long, Profile>()
    val tokens = hashMapOf<String, Long>()
    val uploadSignatures = hashSetOf<String>()
    val uploads = hashMapOf<String, Upload>()
    val images = linkedMapOf<Long, Image>()
    val friendships = linkedMapOf<Long, Friendship>()
    val favorites = linkedMapOf<Long, Favorite>()
    val flags = linkedMapOf<Long, Flag>()
    val blocks = linkedMapOf<Long, Block>()

    fun reset() {
        nextId = 1L
        listOf(accounts, profiles, tokens, uploads, images, friendships, favorites, flags, blocks).forEach { it.clear() }
        uploadSignatures.clear()
    }

    /** Ids are numeric and unique across all tables. */
    fun id() = nextId++

    fun now(): String = DateTimeFormatter.ISO_INSTANT.format(Instant.now())

    fun secret(length: Int, alphabet: String = "0123456789abcdef") = (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")

    fun newToken(account: Account) = secret(64).also { tokens[it] = account.id }

    fun customToken(p: Profile): String = FirebaseAuth.issueCustomToken(p.uid)

    fun profileByUid(uid: String?) = profiles.values.firstOrNull { it.uid == uid }

    /** The dater-settings template that ships as plain data (stubs/data/dater-settings.json). */
    val template: JsonObject by lazy {
        Db::class.java.getResourceAsStream("/dater-settings.json")!!.reader()
            .use { JsonParser.parseReader(it).asJsonObject }.apply { remove("_about") }
    }

    fun featured(pid: Long) = images.values.lastOrNull { it.profileId == pid && it.featured }

    fun urls(img: Image?) = img?.let {
        val url = "${ReplacementBackend.origin}/images/${it.cloudinaryId}"
        mapOf("thumbnail" to url, "w_1000" to url)
    }

    /** {urls:{thumbnail,w_1000}} of the profile picture, or null without one. */
    fun picture(pid: Long) = urls(featured(pid))?.let { mapOf("urls" to it) }

    fun blocked(a: Long, b: Long) = blocks.values.any { (it.by == a && it.blocked == b) || (it.by == b && it.blocked == a) }

    fun friendship(a: Long, b: Long) = friendships.values.firstOrNull { it.joins(a, b) }

    fun friendsOf(pid: Long) = friendships.values.filter { it.acceptedAt != null && (it.requester == pid || it.requestee == pid) }
        .mapNotNull { profiles[it.other(pid)] }

    /** The setting values selected in one list of a settings model, e.g. selected(p.settings, "DATER", "TRAITS"). */
    fun selected(settings: JsonObject, group: String, key: String): List<JsonObject> =
        (settings.getAsJsonObject(group)?.get(key) as? JsonArray)?.map { it.asJsonObject }
            ?.filter { it.get("selected")?.takeIf { v -> !v.isJsonNull }?.asBoolean == true } ?: emptyList()

    fun parseDate(text: String?): LocalDate? {
        if (text.isNullOrBlank()) return null
        Regex("""(\d{1,2})/(\d{1,2})/(\d{4})""").matchEntire(text.trim())?.let { m ->
            val (mo, d, y) = m.destructured
            return runCatching { LocalDate.of(y.toInt(), mo.toInt(), d.toInt()) }.getOrNull()
        }
        return runCatching { LocalDate.parse(text.take(10)) }.getOrNull()
    }

    fun isoDate(date: LocalDate?) = date?.let { "${it}T00:00:00.000Z" }

    /** Firebase stand-in writes, as the real backend makes them. */
    fun fbSet(path: String, value: Any?) = FirebaseDatabase.getInstance().getReference(path).setValue(value)

    fun fbUpdate(path: String, values: Map<String, Any?>) = FirebaseDatabase.getInstance().getReference(path).updateChildren(values)

    fun fbValue(path: String): Any? = FirebaseDatabase.valueAt(path)

    /** Adds [by] to the counter badges/{uid}/{type} (friendship, newFavorite or chat). */
    fun bumpBadge(uid: String, type: String, by: Long = 1) {
        val old = (fbValue("badges/$uid/$type") as? Number)?.toLong() ?: 0L
        fbSet("badges/$uid/$type", old + by)
    }
}
