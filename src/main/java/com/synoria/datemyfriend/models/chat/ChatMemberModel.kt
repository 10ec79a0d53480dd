/*
 * Pairs a member UID with its ChatMessageType, as ChatMemberMapper.mapSingle builds it.
 */
package com.synoria.datemyfriend.models.chat

data class ChatMemberModel(val newMemberUID: String,val memberType: ChatMessageType) {
}
