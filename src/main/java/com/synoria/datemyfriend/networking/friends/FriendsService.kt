/*
 * Extension functions on ApiClient for friendship requests, each passing the caller's account
 * profile id first to ApiClient.client. Calls that carry several ids or a message wrap them in a
 * map keyed by the names the client reads. Accept, delete, reject and the lookup calls pass plain
 * string arguments instead. Results come back as RxJava Observables, and the delete and reject
 * calls return only the response status.
 */
package com.synoria.datemyfriend.networking.friends

import com.synoria.datemyfriend.models.friends.FacebookFriendModel
import com.synoria.datemyfriend.models.friends.FavoritableFriendModel
import com.synoria.datemyfriend.models.friends.FriendModel
import com.synoria.datemyfriend.models.friends.FriendRequestResponseModel
import com.synoria.datemyfriend.models.friends.SearchUserModel
import com.synoria.datemyfriend.networking.ApiClient

import io.reactivex.Observable

import retrofit2.Response

/**
 * Accepting a request returns a list of FriendModel entries, while rejecting one returns only the
 * response status.
 */
fun ApiClient.acceptFriendRequest(accountProfileId: String, friendshipId: String): Observable<ArrayList<FriendModel>> =
    ApiClient.client.acceptFriendRequest(accountProfileId, friendshipId)

/**
 * This wrapper is singular but calls the client's deleteFriends method, with the friend's profile
 * id as the second argument.
 */
fun ApiClient.deleteFriend(accountProfileId: String, friendAccountProfileId: String): Observable<Response<Void>> =
    ApiClient.client.deleteFriends(accountProfileId, friendAccountProfileId)

fun ApiClient.getFavoritableFriends(accountProfileId: String, matchAccountId: String): Observable<ArrayList<FavoritableFriendModel>> =
    ApiClient.client.getFavoritableFriends(accountProfileId, matchAccountId)

fun ApiClient.getFriends(accountProfileId: String): Observable<ArrayList<FriendModel>> =
    ApiClient.client.getFriends(accountProfileId)

fun ApiClient.rejectFriendRequest(accountProfileId: String, friendshipId: String): Observable<Response<Void>> =
    ApiClient.client.rejectFriendRequest(accountProfileId, friendshipId)

fun ApiClient.searchUsers(accountProfileId: String, keyword: String): Observable<ArrayList<SearchUserModel>> =
    ApiClient.client.searchUsers(accountProfileId, keyword)

/**
 * Every id in requesteeProfileIds is sent with the same message in a single call.
 */
fun ApiClient.sendFriendRequests(accountProfileId: String, friendsAccountProfileIds: ArrayList<String>, message: String): Observable<ArrayList<FriendRequestResponseModel>> =
    ApiClient.client.sendFriendRequests(accountProfileId, hashMapOf("requesteeProfileIds" to friendsAccountProfileIds, "message" to message))

/**
 * The Facebook ids are sent as one list under facebookIds, alongside the caller's profile id.
 */
fun ApiClient.verifyFbIds(accountProfileId: String, fbIds: ArrayList<String>): Observable<ArrayList<FacebookFriendModel>> =
    ApiClient.client.verifyFbIds(accountProfileId, hashMapOf("facebookIds" to fbIds))
