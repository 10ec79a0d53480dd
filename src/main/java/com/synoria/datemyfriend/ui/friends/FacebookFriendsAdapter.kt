/*
 * Shows Facebook friends in a list with a checkbox on each row, and collects the account profile
 * ids of the checked rows in selectedAccountIds, which the fragment's send action reads. Each bind
 * fills a recycled row from the friend at its position. A tap on the card flips the checkbox, and
 * every checkbox change, from either source, goes through one listener that adds or removes that
 * friend's id.
 */
package com.synoria.datemyfriend.ui.friends

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.models.friends.FacebookFriendModel
import com.facebook.drawee.view.SimpleDraweeView

class FacebookFriendsAdapter(val friends: ArrayList<FacebookFriendModel>) :
    RecyclerView.Adapter<FacebookFriendsAdapter.ViewHolder>() {

    /**
     * Selection is kept by account profile id rather than by position, so it survives row
     * recycling. An id is added only when a box goes from unchecked to checked, because the change
     * listener fires only on a real change.
     */
    var selectedAccountIds: MutableList<String> = mutableListOf()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val friendNameTextView: TextView =
            itemView.findViewById(R.id.friendNameTextView)
        val friendAvatarImageView: SimpleDraweeView =
            itemView.findViewById(R.id.friendImageView)
        val friendCheckBox: CheckBox =
            itemView.findViewById(R.id.fbFriendCheckBox)
        val fbFriendCardView: CardView =
            itemView.findViewById(R.id.fbFriendCardView)
    }

    /**
     * Flipping isChecked fires the checkbox's change listener, so a card tap updates the selection
     * through the same path as a direct checkbox tap.
     */
    private fun toggleFriendCheckBox(holder: ViewHolder, view: View){
        holder.friendCheckBox.isChecked = !holder.friendCheckBox.isChecked
    }

    private fun onFriendSelectionChanged(
        adapter: FacebookFriendsAdapter,
        friend: FacebookFriendModel,
        button: CompoundButton,
        isChecked: Boolean
    ) {
        if(isChecked) adapter.selectedAccountIds.add(friend.accountProfileId)
        else adapter.selectedAccountIds.remove(friend.accountProfileId)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.facebook_friends_item, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int = friends.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val friend = friends[position]

        holder.friendNameTextView.text = friend.name
        holder.friendAvatarImageView.setImageURI(friend.imageUrl)

        // Listeners are set again on every bind so a recycled holder acts on the friend at its
        // current position, and shows that friend's checked state; the old listener is detached
        // first so restoring the state doesn't change another friend's selection.
        holder.fbFriendCardView.setOnClickListener { view -> toggleFriendCheckBox(holder, view)}
        holder.friendCheckBox.setOnCheckedChangeListener(null)
        holder.friendCheckBox.isChecked = selectedAccountIds.contains(friend.accountProfileId)
        holder.friendCheckBox.setOnCheckedChangeListener { button, isChecked ->
            onFriendSelectionChanged(this@FacebookFriendsAdapter, friend, button, isChecked)
        }
    }

}
