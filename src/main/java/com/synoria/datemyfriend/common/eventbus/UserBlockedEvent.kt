/*
 * Event carrying a user account id; as a data class, two events with the same id are equal.
 */
package com.synoria.datemyfriend.common.eventbus

data class UserBlockedEvent(val userAccountId: String)
