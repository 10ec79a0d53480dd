/*
 * Declares no members, so subclasses must still implement both ValueEventListener callbacks.
 */
package com.synoria.datemyfriend.networking.chat.realtime

import com.google.firebase.database.ValueEventListener

abstract class ValueEventListenerAdapter: ValueEventListener
