/*
 * A mutable chat message record: the no-arg constructor and var fields let ChatMessageMapper fill
 * it from a DataSnapshot, while the two secondary constructors build one in code. equals and
 * hashCode cover every field except chatId.
 */
package com.synoria.datemyfriend.models.chat

class ChatMessage() {
    var firebaseId: String = ""
    var message: String = ""
    var senderUID: String = ""
    var senderDisplayName: String = ""
    /**
     * Stays Long.MIN_VALUE unless a constructor or the mapper sets it.
     */
    var timestamp: Long = Long.MIN_VALUE
    @JvmField
    var isDeal: Boolean? = null
    @JvmField
    var isCancelledDeal: Boolean? = null
    @JvmField
    var isNewUserJoining: Boolean? = null
    @JvmField
    var chatId : String? = null

    /**
     * isDealCancellation is stored in isCancelledDeal, and chatId stays null.
     */
    constructor(firebaseId: String, message: String, senderUID: String, senderDisplayName: String, timestamp: Long, isDeal: Boolean, isDealCancellation: Boolean, isNewUserJoining: Boolean) : this() {
        this.firebaseId = firebaseId
        this.message = message
        this.senderUID = senderUID
        this.senderDisplayName = senderDisplayName
        this.timestamp = timestamp
        this.isDeal = isDeal
        this.isCancelledDeal = isDealCancellation
        this.isNewUserJoining = isNewUserJoining
    }

    /**
     * Leaves firebaseId empty and all three flags null.
     */
    constructor(message: String, senderUID: String, senderDisplayName: String, timestamp: Long) : this() {
        this.message = message
        this.senderUID = senderUID
        this.senderDisplayName = senderDisplayName
        this.timestamp = timestamp
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as ChatMessage

        if (firebaseId != other.firebaseId) return false
        if (message != other.message) return false
        if (senderUID != other.senderUID) return false
        if (senderDisplayName != other.senderDisplayName) return false
        if (timestamp != other.timestamp) return false
        if (isDeal != other.isDeal) return false
        if (isCancelledDeal != other.isCancelledDeal) return false
        if (isNewUserJoining != other.isNewUserJoining) return false

        return true
    }

    /**
     * Uses the 31-multiplier scheme over the same fields equals compares. A null flag hashes to 0,
     * so equal objects get equal codes.
     */
    override fun hashCode(): Int {
        var result = firebaseId.hashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + senderUID.hashCode()
        result = 31 * result + senderDisplayName.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + isDeal.hashCode()
        result = 31 * result + isCancelledDeal.hashCode()
        result = 31 * result + isNewUserJoining.hashCode()
        return result
    }


}
