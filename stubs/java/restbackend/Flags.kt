// Replacement for the app's REST backend (not available here): flags (reports) and blocks; a block is
// also written to the Firebase stand-in under users/{uid}/blocking, where the app reads it.
package restbackend

internal object Flags {
    private val types = listOf("MESSAGES", "PHOTOS", "BEHAVIOR", "SPAM_PROFILE", "SPAM_CHAT", "OTHER")

    fun register() {
        Router.api("POST", "AccountProfiles/{id}/flag") { c ->
            val me = c.own()
            val reported = Db.profiles[c.required("reportedProfileId").toLongOrNull()] ?: throw ApiError(422, "Unknown profile", "VALIDATION_ERROR")
            val type = c.required("type")
            if (type !in types) throw ApiError(422, "Unknown flag type $type", "VALIDATION_ERROR")
            val flag = Flag(Db.id(), me.id, reported.id, type, c.str("chatId"), c.str("message"), Db.now())
            Db.flags[flag.id] = flag
            mapOf("flag" to mapOf(
                "id" to flag.id, "reporterProfileId" to me.id, "reportedProfileId" to reported.id, "flagTypeId" to (types.indexOf(type) + 1),
                "context" to mapOf("chatId" to flag.chatId), "status" to "OPEN", "emailSent" to false, "createdAt" to flag.createdAt
            ))
        }

        Router.api("POST", "AccountProfiles/{id}/blocking/{blockedId}") { c ->
            val me = c.own()
            val other = c.profile("blockedId")
            if (other === me) throw ApiError(422, "You cannot block yourself", "VALIDATION_ERROR")
            val block = Db.blocks.values.firstOrNull { it.by == me.id && it.blocked == other.id }
                ?: Block(Db.id(), me.id, other.id, Db.now()).also { Db.blocks[it.id] = it }
            Db.fbSet("users/${me.uid}/blocking/blocked_users/${other.uid}", true)
            Db.fbSet("users/${other.uid}/blocking/blocked_me/${me.uid}", true)
            Chats.block(me, other)
            mapOf("id" to block.id, "userProfileId" to me.id, "blockedProfileId" to other.id, "createdAt" to block.createdAt)
        }
    }
}
