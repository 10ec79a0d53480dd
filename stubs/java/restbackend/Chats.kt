// Replacement for the app's REST backend (not available here): chats — the server creates group chats
// ("<daterProfileId>-<matchProfileId>", each member's value in chat_members being the profile id of the
// dater whose clan they belong to) with joinable entries for the daters' friends, and the daters chat of an
// accepted deal, in the Firebase stand-in; new messages bump the other members' badges; each sends its push;
// a block marks the chats between the two as Blocked.
package restbackend

internal object Chats {
    fun register() {
        Router.api("POST", "AccountProfiles/{id}/chat") { c ->
            val me = c.own()
            val dater = Db.profiles[c.required("daterProfileId").toLongOrNull()] ?: throw ApiError(422, "Unknown dater", "VALIDATION_ERROR")
            val match = Db.profiles[c.required("matchProfileId").toLongOrNull()] ?: throw ApiError(422, "Unknown match", "VALIDATION_ERROR")
            val id = groupChat(dater, match, me)
            mapOf("chat" to mapOf("chat" to id, "actors" to emptyList<Any>()))
        }

        Router.api("POST", "AccountProfiles/{id}/chat/new-message") { c -> newMessage(c, private = false) }
        Router.api("POST", "AccountProfiles/{id}/chat/new-message/private") { c -> newMessage(c, private = true) }

        Router.api("POST", "AccountProfiles/{id}/chat/date") { c ->
            val me = c.own()
            val groupId = c.required("chatId")
            val (dater, match) = daters(groupId)?.takeIf { Db.fbValue("chats/$groupId/type") == "group" }
                ?: throw ApiError(422, "Not a group chat: $groupId", "VALIDATION_ERROR")
            val chatId = "daters-${dater.id}-${match.id}".let { if (Db.fbValue("chats/$it") == null) it else "$it-${Db.id()}" }
            val chat = chatNode(dater, match, me, "daters")
            Db.fbSet("chats/$chatId", chat)
            val members = mapOf(dater.uid to dater.id.toString(), match.uid to match.id.toString())
            Db.fbSet("chat_members/$chatId", members)
            Db.fbSet("active_members/$chatId", members.mapValues { true })
            for (p in listOf(dater, match)) {
                Db.fbSet("users/${p.uid}/user_chats/$chatId", mapOf("canEnter" to true, "badge" to 0))
                Db.bumpBadge(p.uid, "chat")
                if (p !== me) Pushes.send(p, "DATERS_CHAT_STARTED", "Your date chat with ${(if (p === dater) match else dater).firstname} is open", "chatId" to chatId)
            }
            mapOf(
                "chat" to mapOf(
                    "createdBy" to me.uid, "daterAvatar" to chat["daterAvatar"], "daterId" to dater.id, "daterName" to dater.firstname,
                    "daterUID" to dater.uid, "matchAvatar" to chat["matchAvatar"], "matchId" to match.id, "matchName" to match.firstname,
                    "matchUID" to match.uid, "timestamp" to chat["timestamp"], "type" to "daters", "status" to "Active"
                ),
                "members" to members, "activeMembers" to members.mapValues { true }
            )
        }

        Router.api("DELETE", "AccountProfiles/{id}/chat/date") { c ->
            c.own()
            c.required("chatId")
            null
        }

        Router.api("DELETE", "AccountProfiles/{id}/chat") { c ->
            val me = c.own()
            val chatId = c.required("chatId")
            if (c.bool("isPrivate")) {
                Db.fbSet("private_chats/$chatId/status", "Deleted")
                (Db.fbValue("user_private_chats/${me.uid}") as? Map<*, *>)?.forEach { (friend, v) ->
                    if ((v as? Map<*, *>)?.get("chatId") == chatId) Db.fbSet("user_private_chats/${me.uid}/$friend/status", "Deleted")
                }
            } else {
                Db.fbSet("users/${me.uid}/user_chats/$chatId", null)
                Db.fbSet("active_members/$chatId/${me.uid}", null)
            }
            null
        }

        Router.api("GET", "AccountProfiles/{id}/chat/{chatId}/wingmen") { c ->
            c.profile()
            val daters = daters(c.params["chatId"]!!)?.toList()?.map { it.uid } ?: emptyList()
            val members = (Db.fbValue("chat_members/${c.params["chatId"]}") as? Map<*, *>)?.keys ?: emptySet<Any>()
            members.filter { it !in daters }.mapNotNull { Db.profileByUid(it as String) }.map { p ->
                mapOf("account_id" to p.account.id, "friend_profile_id" to p.id, "firstname" to p.firstname, "lastname" to p.lastname,
                    "birthdate" to Db.isoDate(p.birthdate), "friendship_id" to "", "accepted_at" to "", "dater_status" to p.isActiveDater,
                    "profilePicture" to mapOf("urls" to Db.urls(Db.featured(p.id))))
            }
        }
    }

    /** The two daters of a group chat id "daterProfileId-matchProfileId", or null. */
    private fun daters(chatId: String): Pair<Profile, Profile>? =
        chatId.split("-").mapNotNull { it.toLongOrNull()?.let { id -> Db.profiles[id] } }.takeIf { it.size == 2 }?.let { it[0] to it[1] }

    /**
     * Creates chats/{daterPid-matchPid} with both daters as the heads of their clans, and a joinable entry for each
     * friend of either. The daters see it among their coming matches (canEnter false); their friends talk in it.
     */
    fun groupChat(dater: Profile, match: Profile, by: Profile): String {
        val id = "${dater.id}-${match.id}"
        if (Db.fbValue("chats/$id") != null) return id
        val chat = chatNode(dater, match, by, "group")
        Db.fbSet("chats/$id", chat)
        Db.fbSet("chat_members/$id", mapOf(dater.uid to dater.id.toString(), match.uid to match.id.toString()))
        Db.fbSet("active_members/$id", mapOf(dater.uid to true, match.uid to true))
        for (p in listOf(dater, match)) {
            Db.fbSet("users/${p.uid}/user_chats/$id", mapOf("canEnter" to false, "badge" to 0))
            val other = if (p === dater) match else dater
            Pushes.send(p, "GROUP_CHAT_STARTED", "Your group chat with ${other.firstname} is open", "chatId" to id, "daterRelated" to p.uid)
            for (friend in Db.friendsOf(p.id).filter { it !== dater && it !== match }) {
                Pushes.send(friend, "GROUP_CHAT_STARTED", "${p.firstname}'s chat with ${other.firstname} is open", "chatId" to id, "daterRelated" to p.uid)
                Db.fbSet("users/${friend.uid}/live_chat/${id}_${p.uid}", mapOf(
                    "chatId" to id, "message" to "${p.firstname}'s chat with ${other.firstname} is open",
                    "matchAvatar" to chat["matchAvatar"], "matchName" to match.firstname,
                    "daterAvatar" to chat["daterAvatar"], "daterName" to dater.firstname, "clan" to p.id.toString()
                ))
            }
        }
        return id
    }

    private fun chatNode(dater: Profile, match: Profile, by: Profile, type: String) = mapOf(
        "createdBy" to by.uid, "daterAvatar" to (Db.urls(Db.featured(dater.id))?.get("w_1000") ?: ""), "daterName" to dater.firstname,
        "daterAccountProfileId" to dater.id.toString(), "daterUID" to dater.uid,
        "matchAvatar" to (Db.urls(Db.featured(match.id))?.get("w_1000") ?: ""), "matchName" to match.firstname,
        "matchAccountProfileId" to match.id.toString(), "matchUID" to match.uid,
        "timestamp" to System.currentTimeMillis(), "type" to type, "status" to "Active"
    )

    /** Bumps the chat badge of every other member: users/{uid}/user_chats or user_private_chats/{uid}/{sender}. */
    private fun newMessage(c: Call, private: Boolean): Any {
        val me = c.own()
        val chatId = c.required("chatId")
        val message = c.required("message")
        val members = if (private) {
            (Db.fbValue("private_chats/$chatId/members") as? Map<*, *>)?.keys?.map { it.toString() } ?: emptyList()
        } else {
            (Db.fbValue("chat_members/$chatId") as? Map<*, *>)?.keys?.map { it.toString() } ?: emptyList()
        }
        for (uid in members.filter { it != me.uid }) {
            val path = if (private) "user_private_chats/$uid/${me.uid}/badge" else "users/$uid/user_chats/$chatId/badge"
            if (!private && Db.fbValue("users/$uid/user_chats/$chatId/canEnter") != true) continue
            Db.fbSet(path, ((Db.fbValue(path) as? Number)?.toLong() ?: 0L) + 1)
            Db.bumpBadge(uid, "chat")
            Db.profileByUid(uid)?.let { Pushes.send(it, "NEW_CHAT_MESSAGE", "${me.firstname}: $message", "chatId" to chatId, "senderUID" to me.uid, "isPrivate" to private) }
        }
        return mapOf("chatMembers" to members)
    }

    /** After [by] blocks [other]: their private chat and their daters chats are Blocked, which closes the input. */
    fun block(by: Profile, other: Profile) {
        for ((a, b) in listOf(by to other, other to by)) {
            val chatId = Db.fbValue("user_private_chats/${a.uid}/${b.uid}/chatId") ?: continue
            Db.fbSet("user_private_chats/${a.uid}/${b.uid}/status", "Blocked")
            Db.fbSet("private_chats/$chatId/status", "Blocked")
        }
        (Db.fbValue("chats") as? Map<*, *>)?.forEach { (id, v) ->
            val chat = v as? Map<*, *> ?: return@forEach
            if (chat["type"] == "daters" && setOf(chat["daterUID"], chat["matchUID"]) == setOf(by.uid, other.uid)) Db.fbSet("chats/$id/status", "Blocked")
        }
    }
}
