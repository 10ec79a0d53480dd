/*
 * Shows a list of profile cards plus one extra trailing item that tells the user the end of the
 * field has been reached. Binding a position chooses between the card and the end-of-field layout.
 * Binding also tells the FieldAdapterListener when the end is reached and when an earlier card
 * should be dropped. Tapping a card forwards its model to the listener. Tapping the star sends an
 * add-to-favorites request off the main thread, and on success the adapter removes that model from
 * the shared list and posts a FavoriteAddedEvent.
 */
package com.synoria.datemyfriend.ui.field

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.eventbus.FavoriteAddedEvent
import com.synoria.datemyfriend.common.eventbus.RxBus
import com.synoria.datemyfriend.models.field.FieldModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.favorites.addToFavorites
import com.facebook.drawee.view.SimpleDraweeView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The adapter removes entries from this list itself, so the caller's list shrinks when a favorite
 * succeeds.
 */
class FieldAdapter(
    var field: ArrayList<FieldModel>,
    val accountProfileId: String,
    val callback: FieldAdapterListener
) :
    RecyclerView.Adapter<FieldAdapter.ViewHolder>() {


    /**
     * Each item view holds both a card and an empty-state layout, and binding toggles which one is
     * visible.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val fieldCardView: CardView = itemView.findViewById(R.id.fieldCardView)
        val fieldUserAvatar: SimpleDraweeView = itemView.findViewById(R.id.fieldUserAvatar)
        val fieldUserName: TextView = itemView.findViewById(R.id.fieldUserName)
        val fieldUserAbout: TextView = itemView.findViewById(R.id.fieldUserAbout)
        val fieldStarButton = itemView.findViewById<Button>(R.id.fieldStarButton)
        val emptyFieldLayout: ConstraintLayout = itemView.findViewById(R.id.emptyFieldLayout)
    }

    /**
     * Holds the most recent favorite request, and each star click replaces it.
     */
    var favoriteSubscription: Disposable? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.field_list_item, parent, false)

        return ViewHolder(itemView)
    }

    /**
     * Adds one slot after the models for the end-of-field item: 3 models give positions 0 to 3,
     * with position 3 showing the empty layout, and an empty list gives only that slot.
     */
    override fun getItemCount() = field.size + 1

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Recycled holders may still show the filled star from an earlier click, so every bind
        // resets it.
        holder.fieldStarButton.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_star, 0, 0, 0
        )

        if (position == field.size) {
            //Have reached the end of the field
            callback.afterLastItem()
            holder.fieldCardView.visibility = View.GONE
            holder.emptyFieldLayout.visibility = View.VISIBLE
        } else {

            //Removing previous card
            if (position >= 2) {
                // Binding a card at index 2 or later asks the listener to remove its first card,
                // while positions 0 and 1 request nothing.
                callback.shouldRemoveFirst()
            }

            holder.fieldCardView.visibility = View.VISIBLE
            holder.emptyFieldLayout.visibility = View.GONE
            val model = field[position]

            holder.fieldUserName.text = model.firstName + ", " + model.age
            holder.fieldUserAbout.text = model.biography
            holder.fieldUserAvatar.setImageURI(model.profilePicture.urls.profilePictureThumbnailURL)


            // These local functions capture this bind's model and holder, and the listeners are
            // reassigned on every bind.
            fun onStarClicked(view: View) {

                holder.fieldStarButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_star_filled, 0, 0, 0
                )

                favoriteSubscription = ApiClient.addToFavorites(accountProfileId,
                    model.matchAccountProfileId
                ).subscribeOn(
                    Schedulers.io()
                ).observeOn(
                    AndroidSchedulers.mainThread()
                ).subscribe({
                    // The model is looked up by identity rather than by the bound position,
                    // because the list may have shifted while the request was in flight. If the
                    // model is gone (index -1), nothing is removed and no event is sent.
                    if (it.code() == 200) {
                        // On success the starred card is removed wherever it now sits.
                        field.indexOf(model).takeIf { it >= 0 }?.let { index ->
                            field.removeAt(index)
                            notifyItemRemoved(index)
                            // Rebinds the items after the removed one so that they pick up their
                            // new positions.
                            notifyItemRangeChanged(index, field.size)

                            RxBus.getInstance().send(FavoriteAddedEvent())
                        }

                    } else if (it.code() == 401) {
                        // A 401 response leaves the card in place with the filled star still
                        // shown.
                        Toast.makeText(
                            holder.fieldCardView.context,
                            "Authorization Required",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            holder.fieldCardView.context,
                            "An error has occurred, please try again later",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                }, {
                    // Transport errors such as no connection end up here rather than in the
                    // status-code branches above.
                    Toast.makeText(
                        holder.fieldCardView.context,
                        "An error has occurred, please try again later",
                        Toast.LENGTH_SHORT
                    ).show()
                })
            }

            fun onCardClicked(view: View) {
                callback.onItemClick(model)
            }

            holder.fieldStarButton.setOnClickListener(::onStarClicked)
            holder.fieldCardView.setOnClickListener(::onCardClicked)

        }
    }
}
