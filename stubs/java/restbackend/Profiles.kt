// Replacement for the app's REST backend (not available here): profiles, dater settings and status,
// notification types, and the picture chain (signed upload URL, multipart upload, gallery, profile picture,
// image bytes).
package restbackend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal object Profiles {
    private val notificationTypes = listOf(
        "FRIEND_REQUEST" to "Friend requests", "ACCEPTED_FRIEND_REQUEST" to "Accepted friend requests",
        "GROUP_CHAT_STARTED" to "Group chats started", "NEW_FAVORITE" to "New favorites",
        "NEW_CHAT_MESSAGE" to "New chat messages", "ADDED_AS_FAVORITE" to "Added as a favorite",
        "DATERS_CHAT_STARTED" to "Daters chats started", "IDLE_DATER_CHAT" to "Idle dater chats",
        "IDLE_DEAL_WINGMEN_CHAT" to "Idle deal chats"
    )

    fun register() {
        Router.api("GET", "AccountProfiles/{id}/profile") { c ->
            val p = c.profile()
            val me = c.me()
            val friendId = c.query["friend_id"]?.toLongOrNull()
            val favorite = friendId?.let { f -> Db.favorites.values.firstOrNull { it.dater == f && it.match == p.id } }
            val featured = Db.featured(p.id)
            mapOf(
                "settings" to mapOf(
                    "MY_GENDER" to joined(p, "GENDER"), "MY_RACE" to joined(p, "RACE"), "MY_RELIGION" to joined(p, "RELIGION"),
                    "TRAITS" to joined(p, "TRAITS"), "INTERESTS" to joined(p, "INTERESTS")
                ),
                "images" to mapOf(
                    "featured" to listOfNotNull(featured).map { imageModel(it) },
                    "gallery" to Db.images.values.filter { it.profileId == p.id && it !== featured }.map { imageModel(it) }
                ),
                "friendship" to if (p === me) null else Db.friendship(me.id, p.id)?.let { Friends.friendshipModel(it) },
                "profile" to profileModel(p),
                "isActiveDater" to p.isActiveDater,
                "favorite" to favorite?.let { Favorites.favoriteModel(it, me.id) },
                "orangePoints" to 0,
                "chat" to null,
                "location" to mapOf("zipcode" to p.zipcode, "city" to "", "stateCode" to "", "state" to "", "countryCode" to "US", "country" to "United States", "type" to "zipcode")
            )
        }

        Router.api("GET", "AccountProfiles/{id}/dater-settings") { c -> c.profile().settings }

        Router.api("POST", "AccountProfiles/{id}/dater-settings") { c ->
            val p = c.own()
            val body = c.body
            if (body.get("DATER") !is JsonObject || body.get("MATCH") !is JsonObject) throw ApiError(422, "DATER and MATCH settings are required", "VALIDATION_ERROR")
            p.settings = body
            p.daterStatus?.let { it.pendingSettings = false; it.updatedAt = Db.now() }
            mapOf("accountProfileId" to p.id, "status" to p.isActiveDater, "isLocationOn" to false, "id" to p.id)
        }

        Router.api("PUT", "AccountProfiles/{id}/dater-status") { c ->
            val p = c.own()
            val now = Db.now()
            val s = p.daterStatus ?: DaterStatus(Db.id(), false, false, now, now).also { p.daterStatus = it }
            s.status = c.bool("status")
            s.updatedAt = now
            Db.fbUpdate("users/${p.uid}", mapOf("dater_status" to s.status.toString()))
            daterStatusModel(p)
        }

        Router.api("GET", "AccountProfiles/{id}/notification-type") { c -> notifications(c.profile()) }

        Router.api("POST", "AccountProfiles/{id}/notification-type") { c ->
            val p = c.own()
            p.notifications = c.bodyElement as? JsonArray ?: throw ApiError(422, "A list of notification types is required", "VALIDATION_ERROR")
            notifications(p)
        }

        Router.api("GET", "Images/upload-url") { _ ->
            val signature = Db.secret(32)
            Db.uploadSignatures += signature
            mapOf("url" to "${ReplacementBackend.origin}/upload/$signature")
        }

        // The "cloud" side of the picture chain: the signed URL takes one multipart file part and names it.
        Router.add("POST", "upload/{signature}", open = true) { c ->
            if (!Db.uploadSignatures.remove(c.params["signature"])) throw ApiError(401, "Invalid signature", "INVALID_SIGNATURE")
            val (bytes, type) = filePart(c) ?: throw ApiError(400, "A multipart part named file is required", "MISSING_FILE")
            val publicId = "img" + Db.secret(20)
            Db.uploads[publicId] = Upload(bytes, type)
            // The reply holds only public_id, url and bytes. A Cloudinary upload response also
            // carries fields such as secure_url, format, width and height, which are absent here.
            mapOf("public_id" to publicId, "url" to "${ReplacementBackend.origin}/images/$publicId", "bytes" to bytes.size)
        }

        Router.add("GET", "images/{publicId}", open = true) { c ->
            val upload = Db.uploads[c.params["publicId"]] ?: throw ApiError(404, "Image not found", "MODEL_NOT_FOUND")
            Reply(200, upload.bytes, upload.contentType)
        }

        Router.api("POST", "AccountProfiles/{id}/gallery") { c ->
            val p = c.own()
            val cloudinaryId = c.required("cloudinaryId")
            if (cloudinaryId !in Db.uploads) throw ApiError(422, "Unknown image $cloudinaryId", "VALIDATION_ERROR")
            val featured = c.bool("isFeatured")
            if (featured) Db.images.values.filter { it.profileId == p.id }.forEach { it.featured = false }
            val img = Image(Db.id(), p.id, cloudinaryId, featured, Db.now())
            Db.images[img.id] = img
            mapOf("isFeatured" to img.featured, "id" to img.id, "urls" to Db.urls(img))
        }

        Router.api("DELETE", "AccountProfiles/{id}/gallery/{imageId}") { c ->
            val p = c.own()
            val img = image(c, p)
            Db.images.remove(img.id)
            mapOf("id" to img.id, "cloudinaryId" to img.cloudinaryId, "isFeatured" to img.featured, "createdAt" to img.createdAt,
                "accountProfileId" to p.id, "deletedAt" to Db.now())
        }

        Router.api("PUT", "AccountProfiles/{id}/gallery/{imageId}/profile-picture") { c ->
            val p = c.own()
            val img = image(c, p)
            Db.images.values.filter { it.profileId == p.id }.forEach { it.featured = it === img }
            imageModel(img)
        }
    }

    private fun image(c: Call, p: Profile) =
        Db.images[c.params["imageId"]?.toLongOrNull()]?.takeIf { it.profileId == p.id } ?: throw ApiError(404, "Image not found", "MODEL_NOT_FOUND")

    private fun joined(p: Profile, key: String) = Db.selected(p.settings, "DATER", key).joinToString(",") { it.get("setting_value").asString }

    private fun notifications(p: Profile): Any = p.notifications
        ?: notificationTypes.map { (type, label) -> mapOf("type" to type, "label" to label, "disabled" to false) }

    fun imageModel(img: Image) = mapOf("id" to img.id, "urls" to Db.urls(img), "isFeatured" to img.featured, "createdAt" to img.createdAt)

    fun daterStatusModel(p: Profile) = p.daterStatus?.let {
        mapOf("accountProfileId" to p.id, "status" to it.status, "createdAt" to it.createdAt, "updatedAt" to it.updatedAt, "id" to it.id)
    }

    fun profileModel(p: Profile) = mapOf(
        "account_id" to p.account.id, "firstname" to p.firstname, "lastname" to p.lastname, "phone" to p.phone,
        "zipcode" to p.zipcode, "birthdate" to Db.isoDate(p.birthdate), "bio" to p.bio, "extraUID" to p.uid, "id" to p.id,
        "account" to mapOf(
            "realm" to null, "username" to p.account.email, "credentials" to null, "challenges" to null, "email" to p.account.email,
            "emailVerified" to false, "status" to "active", "created" to p.account.created, "lastUpdated" to p.account.created, "id" to p.account.id
        ),
        "daterStatus" to daterStatusModel(p)
    )

    /** The bytes and content type of the multipart part named "file". */
    private fun filePart(c: Call): Pair<ByteArray, String>? {
        val raw = c.raw
        val text = String(raw, Charsets.ISO_8859_1)
        val boundary = text.substringBefore("\r\n").takeIf { it.startsWith("--") } ?: return null
        for (part in text.split(boundary).drop(1)) {
            val head = part.substringBefore("\r\n\r\n")
            if (!Regex("name=\"file\"").containsMatchIn(head)) continue
            val bytes = part.substring(head.length + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            // Only bytes 1 to 3 reading "PNG" give image/png here, and every other file is stored
            // and served as image/jpeg, whatever its real format. Cloudinary, which the
            // cloudinaryId naming follows, detects the uploaded format, so a GIF or WebP there
            // keeps its own type.
            return bytes to if (bytes.size > 3 && String(bytes, 1, 3, Charsets.ISO_8859_1) == "PNG") "image/png" else "image/jpeg"
        }
        return null
    }
}
