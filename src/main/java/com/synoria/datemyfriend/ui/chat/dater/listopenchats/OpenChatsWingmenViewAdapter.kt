package com.synoria.datemyfriend.ui.chat.dater.listopenchats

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
import com.synoria.datemyfriend.models.chat.FirebaseChatModel
import com.synoria.datemyfriend.ui.chat.wingmen.JoinableChatItemListener
import com.synoria.datemyfriend.ui.util.DMFDateFormat
import de.hdodenhof.circleimageview.CircleImageView
import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

/**
 * Shows one row per open group or daters chat, with the avatar and name to display, the last
 * message, its time and the unread badge. Chats not yet visited are highlighted. An empty list
 * shows no rows.
 */
class OpenChatsWingmenViewAdapter(
    private val context: Context,
    private var chats: ArrayList<FirebaseChatModel>,
    private val itemListener: JoinableChatItemListener
) : RecyclerView.Adapter<OpenChatsWingmenViewAdapter.ViewHolder>() {

    private val dateFormat = DMFDateFormat(context)

    override fun getItemCount(): Int = chats.size

    /**
     * Keeps the given list itself and rebinds every row.
     */
    fun updateLastMessage(newChats: ArrayList<FirebaseChatModel>) {
        chats = newChats
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val chat = chats[position]
        Glide.with(context)
            .asBitmap()
            .load(chat.avatarToDisplay)
            .into(holder.image)
        holder.name.text = chat.nameToDisplay.capitalize()
        holder.lastMessage.text = chat.lastMenssage
        holder.timeLastMessage.text = dateFormat.getDateFormatMessage(chat.timeStampLastMenssage)
        holder.badge.setBadgeNumber(chat.badge)
        // Rows are recycled, so the highlight is set both ways.
        holder.highlight.visibility = if (chat.withHighlight) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener { itemListener.onItemClick(chat) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.chat_friends_open_chat_item, parent, false)
        return ViewHolder(view, context)
    }

    class ViewHolder(itemView: View, context: Context) : RecyclerView.ViewHolder(itemView) {
        val image = itemView.findViewById<CircleImageView>(R.id.friendsChatImageView)
        val highlight = itemView.findViewById<ImageView>(R.id.highlight_new_friend)
        val name = itemView.findViewById<TextView>(R.id.openChatFriendName)
        val lastMessage = itemView.findViewById<TextView>(R.id.lastFriendsMessage)
        val timeLastMessage = itemView.findViewById<TextView>(R.id.timeFriendChatLastMessage)
        /**
         * Drawn over badge_friend_chat like the friends chat rows, in the same colour.
         */
        val badge: Badge = QBadgeView(context).bindTarget(itemView.findViewById<TextView>(R.id.badge_friend_chat)).apply {
            setBadgeGravity(Gravity.CENTER_VERTICAL or Gravity.END)
            setBadgeTextSize(11f, true)
            setBadgeBackgroundColor(0xFF29DCC2.toInt())
        }
    }
}
