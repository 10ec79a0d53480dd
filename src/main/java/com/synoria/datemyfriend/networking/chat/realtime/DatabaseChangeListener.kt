/*
 * Callback for each item a realtime controller reports as newly added.
 */
package com.synoria.datemyfriend.networking.chat.realtime

interface DatabaseChangeListener<in T> {
    fun onItemAdded(newItem: T)
}
