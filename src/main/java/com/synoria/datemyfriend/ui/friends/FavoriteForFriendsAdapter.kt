/*
 * Lists friends with a note on whether each one is already a favorite, does not match, or matches,
 * and lets the user tick only the matching friends who aren't favorites yet. Ticking a row adds
 * its account profile id to selectedAccountIds and unticking removes it, through one checkbox
 * listener that a card tap also reaches by flipping the box. Each bind first picks the row's
 * state, which sets the text, the checkbox visibility and the background, and then sets both
 * listeners.
 */
package com.synoria.datemyfriend.ui.friends

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.models.friends.FavoritableFriendModel
import com.facebook.drawee.view.SimpleDraweeView

class FavoriteForFriendsAdapter(var friends: ArrayList<FavoritableFriendModel>) :
    RecyclerView.Adapter<FavoriteForFriendsAdapter.ViewHolder>() {

    /**
     * Holds account profile ids, not positions, so a selection survives recycling. It changes only
     * when a box's checked state actually flips.
     */
    var selectedAccountIds: MutableList<String> = mutableListOf()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val friendCardView: CardView =
            itemView.findViewById(R.id.favoriteForFriendCardView)
        val friendNameTextView: TextView =
            itemView.findViewById(R.id.favoriteForFriendNameTextView)
        val friendMatchesTextView =
            itemView.findViewById<TextView>(R.id.favoriteForFriendMatchesTextView)
        val friendAvatarImageView: SimpleDraweeView =
            itemView.findViewById(R.id.favoriteForFriendImageView)
        val friendCheckBox: CheckBox =
            itemView.findViewById(R.id.favoriteForFriendCheckBox)
    }

    /**
     * Uses the same test as the selectable branch in onBindViewHolder, so taps on favorite or
     * non-matching cards, whose boxes are hidden, change nothing.
     */
    private fun onFriendCardClick(
        friend: FavoritableFriendModel,
        holder: ViewHolder,
        view: View
    ) {
        if(!friend.isFavorite && friend.isMatch)
            holder.friendCheckBox.isChecked = !holder.friendCheckBox.isChecked
    }

    private fun onFriendSelectionChanged(
        adapter: FavoriteForFriendsAdapter,
        friend: FavoritableFriendModel,
        button: CompoundButton,
        isChecked: Boolean
    ) {
        if(isChecked) adapter.selectedAccountIds.add(friend.accountProfileId)
        else adapter.selectedAccountIds.remove(friend.accountProfileId)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.favorite_to_friends_item, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int = friends.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val friend = friends[position]

        holder.friendNameTextView.text = "${friend.firstName} ${friend.lastName}"
        holder.friendAvatarImageView.setImageURI(friend.profilePicture.urls.profilePictureThumbnailURL)

        // The branches are tried in order, so the favorite check comes first. A friend with
        // isFavorite true and isMatch false shows the already-favorite text. Only isFavorite false
        // with isMatch true reaches the selectable branch.
        when {
            friend.isFavorite -> {
                holder.friendMatchesTextView.text = holder.friendCardView
                    .context
                    .getString(R.string.already_favorite)
                // A hidden checkbox and the conch background mark a row that can't be selected,
                // and the non-matching branch does the same.
                holder.friendCheckBox.visibility = View.GONE
                holder.friendCardView.setBackgroundColor(
                    ContextCompat.getColor(
                        holder.friendCardView.context,
                        R.color.conch
                    )
                )
            }
            !friend.isMatch -> {
                holder.friendMatchesTextView.text = holder.friendCardView
                    .context
                    .getString(R.string.does_not_match)
                holder.friendCheckBox.visibility = View.GONE
                holder.friendCardView.setBackgroundColor(
                    ContextCompat.getColor(
                        holder.friendCardView.context,
                        R.color.conch
                    )
                )
            }
            else -> {
                holder.friendMatchesTextView.text = holder.friendCardView
                    .context
                    .getString(R.string.matches_friend)
                // Visibility is set back on each bind because a recycled holder may come from a
                // row that hid the box.
                holder.friendCheckBox.visibility = View.VISIBLE
                // Detach the recycled holder's listener so restoring the state doesn't change another friend's selection
                holder.friendCheckBox.setOnCheckedChangeListener(null)
                holder.friendCheckBox.isChecked = this@FavoriteForFriendsAdapter.selectedAccountIds
                    .contains(friend.accountProfileId)
                holder.friendCardView.setBackgroundColor(
                    ContextCompat.getColor(
                        holder.friendCardView.context,
                        R.color.white
                    )
                )
            }
        }

        holder.friendCardView.setOnClickListener { view -> onFriendCardClick(friend, holder, view)}
        // Attached for every row state after the checked state has been restored, so it acts on
        // the friend at this position.
        holder.friendCheckBox.setOnCheckedChangeListener { button, isChecked ->
            onFriendSelectionChanged(
                this@FavoriteForFriendsAdapter,
                friend,
                button, isChecked
            )
        }
    }

}
