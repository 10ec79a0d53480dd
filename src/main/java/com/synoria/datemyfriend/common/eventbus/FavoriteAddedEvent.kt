/*
 * Marker event with no fields, so subscribers react to its type alone.
 */
package com.synoria.datemyfriend.common.eventbus

class FavoriteAddedEvent
