package com.synoria.datemyfriend.ui.chat.friends

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.models.chat.FirebasePrivateChatModel
import com.synoria.datemyfriend.ui.util.DMFDateFormat
import de.hdodenhof.circleimageview.CircleImageView
import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

/**
 * Shows one row per friend chat, with its avatar, last message, time and unread badge.
 */
class FriendsChatViewAdapter(
    context: Context,
    friendChats: ArrayList<FirebasePrivateChatModel>,
    itemListener: FriendsChatItemListener
) : RecyclerView.Adapter<FriendsChatViewAdapter.ViewHolder>() {
    private var context: Context? = null
    private var friendChats = ArrayList<FirebasePrivateChatModel>()
    private var itemListener: FriendsChatItemListener? = null
    /**
     * Property initializers run before init, so this uses the constructor parameter, not the
     * still-null property.
     */
    private val dateFormat: DMFDateFormat? = DMFDateFormat(context)


    init {
        this.context = context
        this.friendChats = friendChats
        this.itemListener = itemListener
    }

    private fun formatDate(date: Long) = dateFormat?.getDateFormatMessage(date)

    override fun getItemCount(): Int {
        return friendChats.size
    }

    /**
     * Stores the given list itself rather than a copy, so later changes by the caller show after
     * the next notify. Every row is rebound.
     */
    fun updateLastMessage(
        newChats: java.util.ArrayList<FirebasePrivateChatModel>,
    ) {
        friendChats = newChats
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Glide.with(context!!)
            .asBitmap()
            .load(friendChats[position].avatar)
            .into(holder.image)
        holder.name.text = friendChats[position].name.capitalize()
        holder.lastMessage.text = friendChats[position].lastMenssage
        holder.timeLastMessage.text = formatDate(friendChats[position].timeStampLastMenssage)
        holder.badge.setBadgeNumber(friendChats[position].badge)
        // Both are set on every bind, so a rebound holder does not keep its earlier row's state.
        if (friendChats[position].dater_status == "active") {
            holder.daterLabel.visibility = View.VISIBLE
        } else {
            holder.daterLabel.visibility = View.GONE
        }
        // Throws if the model's flag is null.
        if (friendChats[position].highlight_new_friend!!) {
            holder.highlightNewFriend.visibility = View.VISIBLE
        } else {
            holder.highlightNewFriend.visibility = View.GONE
        }

        // Captures the position at bind time. This stays correct because list changes go through
        // notifyDataSetChanged, which rebinds every row.
        holder.itemView.setOnClickListener {
            itemListener!!.onItemClick(friendChats[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FriendsChatViewAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.chat_friends_open_chat_item, parent, false)
        return ViewHolder(view, viewType, context)
    }

    class ViewHolder(itemView: View, viewType: Int, mContext: Context?) : RecyclerView.ViewHolder(itemView) {
        val image: CircleImageView = itemView!!.findViewById(R.id.friendsChatImageView)
        val highlightNewFriend: ImageView = itemView!!.findViewById(R.id.highlight_new_friend)
        val name: TextView = itemView.findViewById(R.id.openChatFriendName)
        val daterLabel: TextView = itemView.findViewById(R.id.isDaterLabel)
        val lastMessage: TextView = itemView.findViewById(R.id.lastFriendsMessage)
        val badgeFriendChat: TextView = itemView.findViewById(R.id.badge_friend_chat)
        val timeLastMessage: TextView = itemView.findViewById(R.id.timeFriendChatLastMessage)
        /**
         * This literal exceeds Int.MAX_VALUE, so Kotlin types it as Long. toInt() keeps the low 32
         * bits that the color API takes.
         */
        val color = 0xFF29DCC2
        /**
         * The badge is drawn over badgeFriendChat, centered vertically at its end edge.
         */
        val badge: Badge = QBadgeView(mContext).bindTarget(badgeFriendChat).apply {
            this.setBadgeGravity(Gravity.CENTER_VERTICAL or Gravity.END)
            this.setBadgeTextSize(11f, true)
            this.setBadgeBackgroundColor(color.toInt())
        }
    }
}
