/*
 * Extension functions on ApiClient that pass favorite requests straight to ApiClient.client and
 * never use the receiver instance. Calls with more than one value pack them into a map keyed by
 * the field names the client expects. Calls returning Response<Void> give the caller only the
 * response status, with no body.
 */
package com.synoria.datemyfriend.networking.favorites

import com.synoria.datemyfriend.models.favorites.FavoriteForFriendModel
import com.synoria.datemyfriend.models.favorites.FavoriteModel
import com.synoria.datemyfriend.networking.ApiClient

import io.reactivex.Observable

import retrofit2.Response

/**
 * The friend ids stay a single list value under friendIds, next to the one matchId, so all friends
 * are sent in one call.
 */
fun ApiClient.addFavoriteToFriends(matchAccountProfileId: String, friendsAccountProfileIds: ArrayList<String>): Observable<ArrayList<FavoriteForFriendModel>> =
    ApiClient.client.addFavoriteToFriends(hashMapOf("matchId" to matchAccountProfileId, "friendIds" to friendsAccountProfileIds))

/**
 * The caller's profile goes under daterProfileId and the profile being favorited goes under
 * matchProfileId.
 */
fun ApiClient.addToFavorites(accountProfileId: String, favoriteProfileId: String): Observable<Response<Void>>  =
    ApiClient.client.addToFavorites(hashMapOf(Pair("daterProfileId", accountProfileId), Pair("matchProfileId", favoriteProfileId)))

fun ApiClient.getFavorites(accountProfileId: String): Observable<ArrayList<FavoriteModel>>  =
    ApiClient.client.getFavorites(accountProfileId)

fun ApiClient.removeFavorite(favoriteId: String): Observable<Response<Void>>  =
    ApiClient.client.removeFavorite(favoriteId)

fun ApiClient.voteOrUnvoteFavorites(favoriteId: String, vote: Boolean): Observable<Response<Void>>  =
    ApiClient.client.voteOrUnvoteFavorites(hashMapOf("favoriteId" to favoriteId, "vote" to vote))
