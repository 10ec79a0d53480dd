/*
 * Callbacks the favorites adapter uses to report the remaining count and taps.
 */
package com.synoria.datemyfriend.ui.favorites

import com.synoria.datemyfriend.models.favorites.FavoriteModel

interface FavoritesAdapterListener {
    fun onDataChanged(count: Int)
    fun onItemClick(favoriteModel: FavoriteModel)
}
