/*
 * Shows a user's friends as rows in a RecyclerView, each with a name, a thumbnail and a status
 * label for pending requests or daters. Tapping a pending request opens a bottom sheet to view the
 * profile, accept or reject it, and tapping an accepted friend is passed to the listener. A long
 * press on any row opens a sheet that confirms deletion. Each server call runs on the io
 * scheduler, and its result is handled on the main thread, where the adapter edits its own list
 * and sends matching notify calls. The listener supplies the Context for strings and toasts, and
 * it handles navigation, the badge and the empty state.
 */
package com.synoria.datemyfriend.ui.friends

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bixlabs.bkotlin.GlobalSharedPreferences
import com.cocosw.bottomsheet.BottomSheet
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.persistence.GlobalPersistenceKeys
import com.synoria.datemyfriend.models.ApiErrorModel
import com.synoria.datemyfriend.models.friends.FriendModel
import com.synoria.datemyfriend.networking.ApiClient
import com.synoria.datemyfriend.networking.friends.acceptFriendRequest
import com.synoria.datemyfriend.networking.friends.deleteFriend
import com.synoria.datemyfriend.networking.friends.rejectFriendRequest
import com.facebook.drawee.view.SimpleDraweeView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The listener is kept for the adapter's whole life, and every binding and every server callback
 * calls it, so it must stay valid while server calls are in flight.
 */
class FriendsAdapter(val callback: FriendsAdapterListener) : RecyclerView.Adapter<FriendsAdapter.ViewHolder>() {

    /**
     * Read once when the adapter is built and used as the acting profile for every accept, reject
     * and delete call, so later changes to the stored value are not seen here.
     */
    val accountProfileId =
        GlobalSharedPreferences.getString(GlobalPersistenceKeys.ACCOUNT_PROFILE_ID.value, "")

    /**
     * The list behind every row; only addAll, clear and the main-thread success callbacks change
     * it, which keeps it in step with the notify calls.
     */
    private var friends: MutableList<FriendModel> = mutableListOf()

    /**
     * Holds only the most recent delete subscription, since each confirmed deletion reassigns it;
     * the accept and reject fields below work the same way.
     */
    private var deleteDisposable: Disposable? = null

    private var acceptDisposable: Disposable? = null

    private var rejectDisposable: Disposable? = null

    /**
     * Replaces the contents rather than appending, so a list of 3 followed by addAll of 2 friends
     * leaves 2 rows.
     */
    fun addAll(friends: List<FriendModel>) {
        this.friends.clear()
        this.friends.addAll(friends)

        notifyDataSetChanged()
    }

    fun clear() {
        friends.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return friends.size
    }

    /**
     * The click listeners set below capture this row's friend, and look its row up again when the
     * server answers, since rows may have moved or been replaced meanwhile.
     */
    override fun onBindViewHolder(holder: FriendsAdapter.ViewHolder, position: Int) {
        val friend = friends[position]

        holder.friendNameTextView.text =
            "${friend.firstName.capitalize()} ${friend.lastName?.capitalize()}"
        holder.friendAvatarImageView
            .setImageURI(friend.profilePicture.urls.profilePictureThumbnailURL)

        // The checks run in order, so a pending request (null acceptedAt) shows the request label
        // even when daterStatus is true.
        if (friend.acceptedAt == null) {
            holder.friendIsDaterTextView.text =
                callback.getContext()?.getString(R.string.user_wants_to_be_your_friend)

            holder.friendIsDaterTextView.setTextColor(Color.parseColor("#29dcc2"))
            holder.friendIsDaterTextView.visibility = View.VISIBLE
        } else if (friend.daterStatus) {
            holder.friendIsDaterTextView.text = "Is a dater"
            holder.friendIsDaterTextView.visibility = View.VISIBLE
        } else {
            // Holders are recycled, so the label must be hidden here, or a row could keep the
            // label left by an earlier row.
            holder.friendIsDaterTextView.visibility = View.GONE
        }

        // The listener captures this binding's friend object, not its position, so a later tap
        // acts on that friend even if rows have shifted.
        holder.itemView.setOnClickListener {
            if (friend.acceptedAt == null) {
                BottomSheet.Builder(holder.itemView.context, R.style.BottomSheetPrimary_StyleDialog)
                    .title(callback.getContext()?.getString(R.string.friend_request_dialog_title))
                    .sheet(R.menu.friend_request_menu)
                    .listener { _, which ->
                        when (which) {
                            R.id.viewUserProfile -> {
                                callback.onViewProfile(friend)
                            }

                            R.id.acceptFriendRequest -> {
                                // Accepting sends the friendshipId. On success the friend gets a
                                // non-null acceptedAt, so the next bind treats the row as
                                // accepted, and its tap goes to onItemClick.
                                acceptDisposable = ApiClient.acceptFriendRequest(accountProfileId,
                                        friend.friendshipId
                                    )
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({
                                        // If the friend has been removed or the list replaced,
                                        // indexOf gives -1 and nothing is changed. For index 2 in
                                        // a list of 5, rows are rebound with
                                        // notifyItemRangeChanged(2, 5).
                                        friends.indexOf(friend).takeIf { it >= 0 }?.let { position ->
                                            friends[position].acceptedAt = ""

                                            notifyItemRangeChanged(
                                                position,
                                                friends.size
                                            )
                                        }
                                    }, {
                                        // Any error from the call is turned into an ApiErrorModel,
                                        // and its message is shown as a toast.
                                        val error = ApiErrorModel(it)

                                        Toast.makeText(callback.getContext(), error.message, Toast.LENGTH_SHORT)
                                            .show()
                                    })

                            }

                            R.id.rejectFriendRequest -> {
                                rejectDisposable = ApiClient.rejectFriendRequest(accountProfileId,
                                        friend.friendshipId
                                    )
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({ response ->
                                        when (response.code()) {
                                            // Only a 204 removes the row. A 401 or 422 shows a
                                            // toast, and any other status code is ignored without
                                            // a message.
                                            204 -> friends.indexOf(friend).takeIf { it >= 0 }?.let { position ->
                                                friends.removeAt(position)

                                                // The removal is reported first so the row animates
                                                // out. For example, rejecting index 1 of 4 leaves 3
                                                // items and sends notifyItemRemoved(1) and then
                                                // notifyItemRangeChanged(1, 3).
                                                notifyItemRemoved(position)
                                                // Rows below shift up by one, so they are rebound.
                                                notifyItemRangeChanged(
                                                    position,
                                                    friends.size
                                                )

                                                // After the last row is removed, the listener
                                                // switches the screen to its empty state.
                                                if (friends.size == 0)
                                                    callback.showEmptyState()
                                            }

                                            401 -> Toast.makeText(
                                                callback.getContext(),
                                                callback.getContext()?.getString(R.string.friend_request_error_authorization_required),
                                                Toast.LENGTH_SHORT
                                            ).show()

                                            422 -> Toast.makeText(
                                                callback.getContext(),
                                                callback.getContext()?.getString(R.string.friend_request_error_pending_friendship_does_not_exist),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }, {
                                        Toast.makeText(callback.getContext(), ApiErrorModel(it).message, Toast.LENGTH_SHORT)
                                            .show()
                                    })
                            }
                        }
                    }
                    .show()

                // Runs as soon as the sheet is shown, before any option is picked, so the badge
                // updates even if the sheet is dismissed.
                callback.updateNavegationBadge(friend)
            } else {
                // Accepted friends skip the sheet and go straight to the listener.
                callback.onItemClick(friend)
            }
        }

        /**
         * Delete friend
         */
        holder.itemView.setOnLongClickListener {
            // The long press has no acceptedAt check, so pending requests can also be deleted from
            // this sheet.
            BottomSheet.Builder(holder.itemView.context, R.style.BottomSheetBlack_StyleDialog)
                .title(callback.getContext()?.getString(R.string.delete_friend_sheet_title))
                .sheet(R.menu.delete_friend_menu)
                .listener { _, which ->
                    when (which) {
                        R.id.confirmDeleteFriend -> {
                            // Deletion sends the friend's account profile id, while accept and
                            // reject send the friendshipId.
                            deleteDisposable = ApiClient.deleteFriend(accountProfileId,
                                    friend.friendAccountProfileId
                                )
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ response ->
                                    when (response.code()) {
                                        // As with reject, only a 204 removes the row and may
                                        // trigger the empty state. A 401 or 404 gets its own
                                        // toast, and other codes are ignored.
                                        204 -> friends.indexOf(friend).takeIf { it >= 0 }?.let { position ->
                                            friends.removeAt(position)
                                            notifyItemRemoved(position)
                                            notifyItemRangeChanged(
                                                position,
                                                friends.size
                                            )

                                            if (friends.size == 0)
                                                callback.showEmptyState()

                                            Toast.makeText(
                                                callback.getContext(),
                                                callback.getContext()?.getString(R.string.friend_deleted_error),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }

                                        401 -> Toast.makeText(
                                            callback.getContext(),
                                            callback.getContext()?.getString(R.string.friend_deleted_authorization_error),
                                            Toast.LENGTH_SHORT
                                        ).show()

                                        404 -> Toast.makeText(
                                            callback.getContext(),
                                            callback.getContext()?.getString(R.string.friend_deleted_error_friend_not_found),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }, {
                                    // Errors on the call are shown with the ApiErrorModel message,
                                    // the same as accept and reject.
                                    Toast.makeText(callback.getContext(), ApiErrorModel(it).message, Toast.LENGTH_SHORT)
                                        .show()
                                })
                        }
                    }
                }
                .show()

            // Returning true consumes the long press, so the click listener does not also fire and
            // open the request sheet.
            return@setOnLongClickListener true
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): FriendsAdapter.ViewHolder {
        // attachToRoot is false because the RecyclerView adds the row itself, while parent still
        // supplies the layout params.
        val rootView = LayoutInflater.from(parent.context)
            .inflate(R.layout.friends_list_item, parent, false)

        return ViewHolder(rootView)
    }

    /**
     * Looks up the three views once per inflated row, so each later bind sets them without
     * searching the view tree.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val friendNameTextView = itemView.findViewById(R.id.friendNameTextView) as TextView
        val friendIsDaterTextView = itemView.findViewById(R.id.friendIsDaterTextView) as TextView
        val friendAvatarImageView = itemView.findViewById(R.id.friendImageView) as SimpleDraweeView
    }
}
