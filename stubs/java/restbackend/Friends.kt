// Replacement for the app's REST backend (not available here): friendships — list, search, requests,
// accept, reject, delete, Facebook friends, and the friends a match can be favourited for.
package restbackend

internal object Friends {
    fun register() {
        Router.api("GET", "AccountProfiles/{id}/friendships") { c -> friendList(c.profile()) }

        Router.api("GET", "AccountProfiles/{id}/search") { c ->
            val me = c.profile()
            val keyword = c.query["keyword"]?.trim()?.lowercase() ?: ""
            Db.profiles.values.filter { p ->
                p !== me && !Db.blocked(me.id, p.id) && keyword.isNotEmpty() &&
                    (p.name.lowercase().contains(keyword) || p.account.email.lowercase().contains(keyword))
            }.take(c.query["limit"]?.toIntOrNull() ?: Int.MAX_VALUE).map { p ->
                mapOf(
                    "id" to p.id, "accountid" to p.account.id, "firstname" to p.firstname, "lastname" to p.lastname,
                    "friendship" to Db.friendship(me.id, p.id)?.let { friendshipModel(it) },
                    "dater_status" to p.isActiveDater, "profilePicture" to thumbnail(p)
                )
            }
        }

        Router.api("POST", "AccountProfiles/{id}/friend-request") { c ->
            val me = c.own()
            val ids = c.body.getAsJsonArray("requesteeProfileIds")?.map { it.asString.toLongOrNull() }
                ?: throw ApiError(422, "`requesteeProfileIds` can't be blank", "VALIDATION_ERROR")
            ids.map { id ->
                val other = id?.let { Db.profiles[it] }?.takeIf { it !== me } ?: throw ApiError(422, "Unknown profile $id", "VALIDATION_ERROR")
                val f = Db.friendship(me.id, other.id) ?: Friendship(Db.id(), me.id, other.id, c.str("message") ?: "", Db.now(), null).also {
                    Db.friendships[it.id] = it
                    Db.bumpBadge(other.uid, "friendship")
                    Pushes.send(other, "FRIEND_REQUEST", "${me.name} sent you a friend request", "friendshipId" to it.id.toString())
                }
                mapOf("userProfileId" to f.requester, "friendProfileId" to f.requestee, "startedBy" to f.requester, "isAccepted" to (f.acceptedAt != null))
            }
        }

        Router.api("PUT", "AccountProfiles/{id}/accept-friendship/{friendshipId}") { c ->
            val me = c.own()
            val f = pending(c, me) { it.requestee == me.id }
            f.acceptedAt = Db.now()
            Db.profiles[f.requester]?.let { Pushes.send(it, "ACCEPTED_FRIEND_REQUEST", "${me.name} accepted your friend request", "profileId" to me.id.toString()) }
            friendList(me)
        }

        Router.api("DELETE", "AccountProfiles/{id}/reject-friendship/{friendshipId}") { c ->
            val me = c.own()
            Db.friendships.remove(pending(c, me) { it.requester == me.id || it.requestee == me.id }.id)
            null
        }

        Router.api("DELETE", "AccountProfiles/{id}/delete-friend/{friendId}") { c ->
            val me = c.own()
            val f = Db.friendship(me.id, c.params["friendId"]?.toLongOrNull() ?: -1)?.takeIf { it.acceptedAt != null }
                ?: throw ApiError(404, "Friendship not found", "MODEL_NOT_FOUND")
            Db.friendships.remove(f.id)
            null
        }

        Router.api("POST", "AccountProfiles/{id}/facebook-friends") { c ->
            val me = c.own()
            val fbIds = c.body.getAsJsonArray("facebookIds")?.map { it.asString }?.toSet() ?: emptySet()
            Db.profiles.values.filter { it !== me && it.account.facebookId.isNotEmpty() && it.account.facebookId in fbIds }.map { p ->
                mapOf("accountProfileId" to p.id, "facebookId" to p.account.facebookId, "name" to p.name,
                    "imageUrl" to (Db.urls(Db.featured(p.id))?.get("thumbnail") ?: ""))
            }
        }

        Router.api("GET", "AccountProfiles/{id}/friendships/match/{matchId}") { c ->
            val me = c.profile()
            val match = c.profile("matchId")
            Db.friendsOf(me.id).filter { it !== match }.map { friend ->
                mapOf(
                    "accountProfileId" to friend.id, "firstname" to friend.firstname, "lastname" to friend.lastname,
                    "friendshipId" to Db.friendship(me.id, friend.id)!!.id,
                    "isMatch" to (friend.isActiveDater && Favorites.fits(friend, match)),
                    "isFavorite" to Db.favorites.values.any { it.dater == friend.id && it.match == match.id },
                    "profilePicture" to (thumbnail(friend) ?: mapOf("urls" to mapOf("thumbnail" to null)))
                )
            }
        }
    }

    private fun pending(c: Call, me: Profile, mine: (Friendship) -> Boolean) =
        Db.friendships[c.params["friendshipId"]?.toLongOrNull()]?.takeIf { it.acceptedAt == null && mine(it) }
            ?: throw ApiError(422, "Pending friendship not found", "FRIENDSHIP_NOT_FOUND")

    fun thumbnail(p: Profile) = Db.urls(Db.featured(p.id))?.let { mapOf("urls" to mapOf("thumbnail" to it["thumbnail"])) }

    /** Accepted friendships both ways, and requests others sent to [me] (accepted_at null). */
    fun friendList(me: Profile) = Db.friendships.values.filter { it.requestee == me.id || (it.requester == me.id && it.acceptedAt != null) }
        .mapNotNull { f ->
            Db.profiles[f.other(me.id)]?.let { p ->
                mapOf(
                    "accountd_id" to me.id, "friend_profile_id" to p.id, "friendship_id" to f.id, "firstname" to p.firstname,
                    "lastname" to p.lastname, "dater_status" to p.isActiveDater, "accepted_at" to f.acceptedAt,
                    "profilePicture" to (thumbnail(p) ?: mapOf("urls" to mapOf("thumbnail" to null)))
                )
            }
        }

    fun friendshipModel(f: Friendship) = mapOf(
        "userProfileId" to f.requester, "friendProfileId" to f.requestee, "startedBy" to f.requester,
        "createdAt" to f.createdAt, "id" to f.id, "isAccepted" to (f.acceptedAt != null)
    )
}
