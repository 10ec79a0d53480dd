/*
 * Shows favorite avatars in fixed-height rows, forwarding taps to the listener and opening a
 * bottom-sheet menu on long press. addAll replaces the whole list. When isLoggedInUser is true,
 * the menu's remove entry calls the API on an IO thread and handles the reply on the main thread.
 * On a 200 reply the favorite is found again in the backing list and removed, and the listener is
 * sent the new count.
 */
package com.synoria.datemyfriend.ui.favorites

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.cocosw.bottomsheet.BottomSheet
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.models.ApiErrorModel
import com.synoria.datemyfriend.models.favorites.FavoriteModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.favorites.removeFavorite
import com.facebook.drawee.view.SimpleDraweeView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class FavoritesAdapter(private val itemHeight: Int, private val isLoggedInUser: Boolean, val callback: FavoritesAdapterListener) : RecyclerView.Adapter<FavoritesAdapter.ViewHolder>() {

    /**
     * Backing list read by getItemCount and onBindViewHolder; it is public and mutable, so changes
     * made outside addAll need their own notify call.
     */
    val favorites = ArrayList<FavoriteModel>()
    /**
     * Holds only the latest remove subscription; a second removal overwrites the reference to the
     * first.
     */
    private var removeDisposable: Disposable? = null

    /**
     * Clears before adding, so the content is replaced rather than appended, and every row is
     * redrawn.
     */
    fun addAll(list: List<FavoriteModel>) {
        favorites.clear()
        favorites.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return favorites.size
    }

    override fun onBindViewHolder(holder: FavoritesAdapter.ViewHolder, position: Int) {
        val favorite = favorites[position]

        // get avatar
        val userAvatar = favorite.profilePicture
        val userAvatarUrl = userAvatar.urls.profilePictureThumbnailURL
        holder.favoriteAvatarImageView.setImageURI(userAvatarUrl)

        // bind options menu
        val bottomSheet = BottomSheet.Builder(holder.itemView.context, R.style.BottomSheetPrimary_StyleDialog)
            .sheet(R.menu.favorites_menu)
        // Without this listener the sheet still opens on long press, but choosing an item does
        // nothing.
        if (isLoggedInUser) {
            bottomSheet.listener { _, which ->
                onRemoveClick(favorite, position, holder, which)
            }
        }
        holder.favoriteCardView.setOnLongClickListener {
            bottomSheet.show()
            return@setOnLongClickListener true
        }

        // on card click
        holder.favoriteCardView.setOnClickListener {
            callback.onItemClick(favorite)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.favorites_list_item, parent, false)
        // Overrides the inflated height so every row is itemHeight pixels tall.
        v.layoutParams.height = itemHeight

        return ViewHolder(v)
    }

    /**
     * The position argument is captured at bind time and is not used for removal, because the row
     * may have moved before the reply arrives.
     */
    private fun onRemoveClick(favorite: FavoriteModel, position: Int, holder: ViewHolder, which: Int) {
        when (which) {
            R.id.removeFavorite -> {
                val favoriteId = favorite.id
                removeDisposable = ApiClient.removeFavorite(favoriteId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ response ->
                            if (response.code() == 200) {
                                // Remove item from page, wherever it now sits
                                favorites.indexOf(favorite).takeIf { it >= 0 }?.let { position ->
                                    favorites.removeAt(position)
                                    notifyItemRemoved(position)
                                    // Rebinds the rows from the removed index onward so their
                                    // click lambdas capture their new positions.
                                    notifyItemRangeChanged(position, favorites.size)
                                    // Reports the remaining count, for example 0 after the last
                                    // favorite is removed.
                                    callback.onDataChanged(favorites.size)
                                }
                            } else if (response.code() == 401) {
                                Toast.makeText(holder.favoriteCardView.context, "Authorization Required", Toast.LENGTH_SHORT).show()
                            } else if (response.code() == 422) {
                                // A reply code other than 200, 401 or 422 gives no feedback.
                                Toast.makeText(holder.favoriteCardView.context, "Only the dater can remove favorites", Toast.LENGTH_SHORT).show()
                            }
                        }, {
                            // Reached on a network failure or stream error, not on an HTTP status,
                            // which the branch above handles.
                            Toast.makeText(holder.favoriteCardView.context, ApiErrorModel(it).message, Toast.LENGTH_SHORT).show()
                        })
            }
            else -> Unit
        }
    }

    class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val favoriteCardView: CardView = itemView.findViewById(R.id.favoriteCardView)
        val favoriteAvatarImageView: SimpleDraweeView = itemView.findViewById(R.id.favoriteAvatarImageView)
    }
}
