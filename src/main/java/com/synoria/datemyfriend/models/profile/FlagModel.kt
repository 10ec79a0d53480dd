/*
 * A flag record: reporter and reported profile ids, flag type, chat context, review status and
 * whether an email went out.
 */
package com.synoria.datemyfriend.models.profile

data class FlagModel(
        val id: String,
        val reporterProfileId: String,
        val reportedProfileId: String,
        val flagTypeId: String,
        val context: FlagChatModel,
        val status: String,
        val emailSent: Boolean,
        val createdAt: String
)
