// Replacement for the app's REST backend (not available here): accounts and auth — sign-up, log-in with
// tokens, e-mail check, password reset and change, log-out, account-profile update, deletion.
package restbackend

internal object Accounts {
    private val emailPattern = Regex("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")

    fun byEmail(email: String?) = Db.accounts.values.firstOrNull { it.email.equals(email?.trim(), ignoreCase = true) }

    fun register() {
        Router.api("POST", "Accounts/signup", open = true) { c -> signup(c) }

        Router.api("POST", "Accounts/login", open = true) { c ->
            val account = byEmail(c.str("email"))
            if (account == null || account.password != c.str("password")) throw ApiError(401, "login failed", "LOGIN_FAILED")
            c.str("deviceToken")?.takeIf { it.isNotBlank() }?.let { account.devices += it }
            val p = Db.profiles.values.first { it.account === account }
            mapOf(
                "id" to Db.newToken(account), "ttl" to 1209600, "created" to Db.now(), "userId" to account.id,
                "profile" to mapOf(
                    "accountId" to account.id, "id" to p.id, "extraUID" to p.uid, "extraToken" to Db.customToken(p),
                    "firstname" to p.firstname, "lastname" to p.lastname, "birthdate" to Db.isoDate(p.birthdate),
                    "daterStatus" to p.daterStatus?.let { mapOf("status" to it.status, "pendingSettings" to it.pendingSettings) },
                    "picture" to Db.picture(p.id)
                )
            )
        }

        Router.api("POST", "Accounts/credentials", open = true) { c ->
            val account = byEmail(c.str("email"))
            mapOf("email" to (account != null), "hasFbId" to (account?.facebookId?.isNotEmpty() == true))
        }

        Router.api("POST", "Accounts/reset", open = true) { c ->
            val account = byEmail(c.str("email")) ?: throw ApiError(404, "Email not found", "EMAIL_NOT_FOUND")
            if (account.facebookId.isNotEmpty()) throw ApiError(422, "This account signs in with Facebook", "FACEBOOK_ACCOUNT")
            null
        }

        Router.api("POST", "Accounts/logout") { c ->
            Db.tokens.remove(c.token)
            c.str("deviceToken")?.let { c.me().account.devices -= it }
            null
        }

        Router.api("PUT", "Accounts/{accountId}/ticket") { c ->
            val account = ownAccount(c)
            if (account.password != c.str("oldPassword")) throw ApiError(422, "Invalid current password", "INVALID_PASSWORD")
            account.password = c.required("password")
            null
        }

        Router.api("PUT", "Accounts/{accountId}/account-profile") { c ->
            ownAccount(c)
            val p = c.me()
            c.str("firstname")?.let { p.firstname = it }
            c.str("lastname")?.let { p.lastname = it }
            c.str("birthdate")?.let { Db.parseDate(it)?.let { d -> p.birthdate = d } }
            c.str("zipcode")?.let { p.zipcode = it }
            c.str("bio")?.let { p.bio = it }
            mapOf("profile" to Profiles.profileModel(p))
        }

        Router.api("DELETE", "Accounts/{accountId}/deletion") { c ->
            ownAccount(c)
            delete(c.me())
        }
    }

    private fun ownAccount(c: Call) = c.me().account.also {
        if (c.params["accountId"] != it.id.toString()) throw ApiError(401, "Authorization Required", "AUTHORIZATION_REQUIRED")
    }

    private fun signup(c: Call): Any {
        val email = c.required("email").trim()
        if (!emailPattern.matches(email)) throw ApiError(422, "Email is invalid", "VALIDATION_ERROR")
        if (byEmail(email) != null) throw ApiError(422, "Email already exists", "EMAIL_TAKEN")
        val account = Account(Db.id(), email, c.required("password"), c.str("facebookId") ?: "", Db.now())
        c.str("deviceToken")?.takeIf { it.isNotBlank() }?.let { account.devices += it }
        val now = Db.now()
        val status = if (c.bool("isDater")) DaterStatus(Db.id(), status = true, pendingSettings = true, createdAt = now, updatedAt = now) else null
        val p = Profile(
            Db.id(), account, c.str("firstname") ?: "", c.str("lastname") ?: "", Db.parseDate(c.str("birthdate")),
            c.str("zipcode") ?: "", c.str("bio") ?: "", c.str("phone") ?: "",
            "u" + Db.secret(27, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"), status, Db.template.deepCopy()
        )
        Db.accounts[account.id] = account
        Db.profiles[p.id] = p
        if (c.body.get("createChatUser")?.asBoolean != false) {
            Db.fbSet("users/${p.uid}", mapOf("profileId" to p.id.toString(), "uid" to p.uid, "username" to p.name, "dater_status" to p.isActiveDater.toString()))
        }
        return mapOf(
            "id" to account.id, "accountProfileId" to p.id, "userName" to (c.str("username") ?: email), "email" to email,
            "token" to Db.newToken(account), "info" to null, "extraUID" to p.uid, "extraToken" to Db.customToken(p)
        )
    }

    private fun delete(p: Profile): Any {
        fun <T> MutableMap<Long, T>.drop(test: (T) -> Boolean) = values.filter(test).also { gone -> values.removeAll(gone.toSet()) }.size
        val counts = linkedMapOf(
            "account" to 1, "profile" to 1,
            "daterSettings" to 1, "daterStatus" to if (p.daterStatus != null) 1 else 0,
            "images" to Db.images.drop { it.profileId == p.id },
            "friendships" to Db.friendships.drop { it.requester == p.id || it.requestee == p.id },
            "favorites" to Db.favorites.drop { it.dater == p.id || it.match == p.id },
            "userDevices" to p.account.devices.size, "disabledNotificationTypes" to (p.notifications?.count { it.asJsonObject.get("disabled")?.asBoolean == true } ?: 0),
            "hiddenMatches" to 0,
            "flagged" to Db.flags.drop { it.reporter == p.id || it.reported == p.id },
            "blocked" to Db.blocks.drop { it.by == p.id || it.blocked == p.id }
        )
        Db.accounts.remove(p.account.id)
        Db.profiles.remove(p.id)
        Db.tokens.values.removeAll(setOf(p.account.id))
        Db.fbSet("users/${p.uid}", null)
        Db.fbSet("badges/${p.uid}", null)
        return counts.mapValues { mapOf("count" to it.value) }
    }
}
