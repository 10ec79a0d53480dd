// Replacement for the app's REST backend (not available here): a dater's field of matches and favourites —
// add, list, remove, favourites added by friends, votes and flames.
package restbackend

import com.google.gson.JsonObject

internal object Favorites {
    fun register() {
        Router.api("GET", "AccountProfiles/{id}/dater-field") { c ->
            val me = c.profile()
            Db.profiles.values.filter { q ->
                q !== me && q.isActiveDater && q.daterStatus?.pendingSettings == false && fits(me, q) && !Db.blocked(me.id, q.id) &&
                    Db.favorites.values.none { it.dater == me.id && it.match == q.id }
            }.take(c.query["limit"]?.toIntOrNull() ?: Int.MAX_VALUE).map { q ->
                mapOf("profileId" to q.id, "points" to points(me, q), "firstname" to q.firstname, "age" to q.age, "bio" to q.bio,
                    "profilePicture" to mapOf("urls" to mapOf("w_1000" to Db.urls(Db.featured(q.id))?.get("w_1000"))))
            }
        }

        Router.api("GET", "Favorites/{id}/list") { c ->
            val me = c.me()
            val dater = c.profile()
            Db.favorites.values.filter { it.dater == dater.id && Db.profiles[it.match] != null }.map { favoriteModel(it, me.id) }
        }

        Router.api("POST", "Favorites/new") { c ->
            val me = c.me()
            val dater = profileOf(c.required("daterProfileId"))
            val match = profileOf(c.required("matchProfileId"))
            if (dater === match) throw ApiError(422, "A dater cannot favourite themselves", "VALIDATION_ERROR")
            val existing = Db.favorites.values.firstOrNull { it.dater == dater.id && it.match == match.id }
            if (existing != null) throw ApiError(422, "Already a favorite", "FAVORITE_EXISTS")
            add(dater, match, me).let { favoriteModel(it, me.id) }
        }

        Router.api("DELETE", "Favorites/{favoriteId}") { c ->
            val fav = favorite(c.params["favoriteId"])
            if (fav.dater != c.me().id) throw ApiError(422, "Only the dater can remove favorites", "NOT_THE_DATER")
            Db.favorites.remove(fav.id)
            Reply(200, mapOf("count" to 1))
        }

        Router.api("POST", "Favorites/match") { c ->
            val me = c.me()
            val match = profileOf(c.required("matchId"))
            val friends = c.body.getAsJsonArray("friendIds")?.map { profileOf(it.asString) }
                ?: throw ApiError(422, "`friendIds` can't be blank", "VALIDATION_ERROR")
            friends.filter { f -> f !== match && Db.favorites.values.none { it.dater == f.id && it.match == match.id } }.map { f ->
                val fav = add(f, match, me)
                mapOf("id" to fav.id, "daterProfileId" to fav.dater, "matchProfileId" to fav.match, "addedAt" to fav.addedAt)
            }
        }

        Router.api("GET", "Favorites/{id}/flames") { c ->
            val dater = c.profile()
            mapOf("flames" to Db.favorites.values.filter { it.dater == dater.id }.sumOf { f -> f.votes.values.count { it } }.toString())
        }

        Router.api("POST", "Favorites/vote") { c ->
            val fav = favorite(c.required("favoriteId"))
            fav.votes[c.me().id] = c.bool("vote")
            Reply(200, mapOf("votes" to fav.votes.values.count { it }))
        }
    }

    private fun profileOf(id: String) = id.toLongOrNull()?.let { Db.profiles[it] } ?: throw ApiError(422, "Unknown profile $id", "VALIDATION_ERROR")

    private fun favorite(id: String?) = Db.favorites[id?.toLongOrNull()] ?: throw ApiError(404, "Favorite not found", "MODEL_NOT_FOUND")

    private fun add(dater: Profile, match: Profile, by: Profile): Favorite {
        val fav = Favorite(Db.id(), dater.id, match.id, by.id, Db.now())
        Db.favorites[fav.id] = fav
        Db.bumpBadge(dater.uid, "newFavorite")
        if (by !== dater) Pushes.send(dater, "NEW_FAVORITE", "${by.firstname} added ${match.firstname} to your favorites", "matchProfileId" to match.id.toString())
        Pushes.send(match, "ADDED_AS_FAVORITE", "${dater.firstname} added you as a favorite", "profileId" to dater.id.toString())
        // Two daters who favourite each other get a group chat that their friends can join.
        if (Db.favorites.values.any { it.dater == match.id && it.match == dater.id }) Chats.groupChat(dater, match, by)
        return fav
    }

    fun favoriteModel(f: Favorite, viewer: Long): Map<String, Any?> {
        val match = Db.profiles[f.match]
        return mapOf(
            "id" to f.id, "daterProfileId" to f.dater, "matchProfileId" to f.match, "addedBy" to f.addedBy, "addedAt" to f.addedAt,
            "match" to match?.let { mapOf("id" to it.id, "firstname" to it.firstname, "lastname" to it.lastname, "bio" to it.bio) },
            "profilePicture" to mapOf("urls" to mapOf("w_1000" to Db.urls(Db.featured(f.match))?.get("w_1000"))),
            "votes" to f.votes.values.count { it }, "hasVoted" to (viewer in f.votes)
        )
    }

    /** Whether [q] fits what dater [p] looks for: match gender, age range, ethnicity and religion (an empty choice takes all). */
    fun fits(p: Profile, q: Profile): Boolean {
        fun accepts(matchKey: String, daterKey: String): Boolean {
            val wanted = Db.selected(p.settings, "MATCH", matchKey).map { it.get("name").asString }
            val has = Db.selected(q.settings, "DATER", daterKey).map { it.get("name").asString }
            return wanted.isEmpty() || has.any { it in wanted }
        }
        val age = p.settings.getAsJsonObject("MATCH")?.getAsJsonObject("AGE")
        fun bound(key: String, default: Int) = (age?.get(key) as? JsonObject)?.get("value")?.takeIf { !it.isJsonNull }?.asString?.toIntOrNull() ?: default
        return accepts("GENDER", "GENDER") && accepts("RACE", "RACE") && accepts("RELIGION", "RELIGION") &&
            q.age in bound("MIN_RANGE", 0)..bound("MAX_RANGE", 200)
    }

    /** Shared interests and traits, as a share of the dater's own choices. */
    private fun points(p: Profile, q: Profile): Float {
        fun picks(x: Profile) = listOf("INTERESTS", "TRAITS").flatMap { k -> Db.selected(x.settings, "DATER", k).map { it.get("name").asString } }.toSet()
        val mine = picks(p)
        return if (mine.isEmpty()) 0f else 100f * (mine intersect picks(q)).size / mine.size
    }
}
