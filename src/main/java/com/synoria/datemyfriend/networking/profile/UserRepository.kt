/*
 * Contract for one-shot lookups of a user's blocked ids and chat info, each returning a Maybe.
 */
package com.synoria.datemyfriend.networking.profile

import com.synoria.datemyfriend.models.chat.ChatInfoUserModel

import io.reactivex.Maybe

interface UserRepository {

    fun getBlockedUsers(userUID: String): Maybe<List<String>>

    fun getChatInfoUserModel(userUID: String): Maybe<ChatInfoUserModel>

}
