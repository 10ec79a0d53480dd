package com.synoria.datemyfriend.models.chat

import com.google.firebase.database.DataSnapshot

/*
*
* Mapper to detect received snapshot if it's new user for the chat and chat is a P.F
*
* */
class ChatMemberMapper {
    companion object {
        /*
        * Map single snapshot in order to generate the chat type
        * */
        fun mapSingle(daterDateeIds: List<String>, snapshot: DataSnapshot): ChatMemberModel? {
            // This cast throws if the snapshot value is null or not a String.
            val userId = snapshot.value as String
            val newChatMember = snapshot.key

            //dater-datee chat must have two members
            if(daterDateeIds.size != 2) {
                return null
            }else {
                // The first id is the dater, so the list order matters.
                val daterUID = daterDateeIds.first()

                if(userId.isEmpty()) {
                    return null
                }

                if(newChatMember.isNullOrEmpty()) {
                    return null
                }
                //if it's dater users
                if(daterUID == userId) {

                    // A value matching the dater id gives DATER_FRIEND. Any other non-empty value
                    // gives DATEE_FRIEND.
                    return ChatMemberModel(newMemberUID = newChatMember, memberType = ChatMessageType.DATER_FRIEND)
                }else {
                    //datee users
                    return ChatMemberModel(newMemberUID = newChatMember, memberType = ChatMessageType.DATEE_FRIEND)
                }
            }
        }
    }
}
