/*
 * Shows joinable wingmen chats as a RecyclerView carousel, where each item pairs the dater's and
 * the match's avatars with both names and an optional highlight background. The secondary
 * constructor supplies the context, list and click listener that binding relies on. With the
 * no-argument constructor the list stays empty, so nothing is bound. updateList swaps in a new
 * list and redraws every item, and a tap on an item passes its chat model to the listener.
 */
package com.synoria.datemyfriend.ui.chat.wingmen.carouseljoinablechats

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.models.chat.FirebaseJoinableChatModel
import com.synoria.datemyfriend.ui.chat.wingmen.OngoingJoinableChatItemListener

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

import com.synoria.datemyfriend.common.utils.StringCapitalizer

/**
 * This Class will display the joinable wingmen chats in the carousel
 */
class CarouselJoinableChatViewAdapter()  : RecyclerView.Adapter<CarouselJoinableChatViewAdapter.ViewHolder>(){
    /**
     * This list gives the item count and the bound data. It holds the caller's list itself, not a
     * copy, so later changes to that list show after the next refresh.
     */
    private var chats : ArrayList<FirebaseJoinableChatModel>  = ArrayList();
    private var displayedChats : ArrayList<FirebaseJoinableChatModel> = ArrayList();
    /**
     * This is null unless the secondary constructor ran, yet onBindViewHolder asserts it non-null
     * for Glide, so binding needs that constructor.
     */
    private var context : Context? = null;
    /**
     * This is asserted non-null when an item is tapped, so taps need the secondary constructor.
     */
    private var itemListener : OngoingJoinableChatItemListener? = null;

    /**
     * Both lists get the same reference, so they start as one object.
     */
    constructor(context: Context, joinAbleChats : ArrayList<FirebaseJoinableChatModel>, ongoingJoinableChatItemListener : OngoingJoinableChatItemListener) : this() {
        this.chats = joinAbleChats
        this.context = context;
        this.displayedChats = joinAbleChats;
        this.itemListener = ongoingJoinableChatItemListener
    }

    override fun getItemCount(): Int {
        return chats.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Glide loads each avatar as a bitmap into its circular view, and position indexes chats,
        // so position 2 binds the third chat.
        Glide.with(this.context!!)
                .asBitmap()
                .load(chats[position].daterAvatar)
                 .into(holder.imageWingmen)
        Glide.with(this.context!!)
                .asBitmap()
                .load(chats[position].matchAvatar)
                .into(holder.imageMatch)

        // Joins the dater's and the match's names, each passed through StringCapitalizer, with " &
        // " between them.
        val name = StringCapitalizer.capitalize(chats[position].daterName) + " & " + StringCapitalizer.capitalize(chats[position].matchName);
        holder.name.text = name;
        // Set on every bind, so a recycled holder does not keep its earlier binding's highlight.
        if (!chats[position].withHighlight){
            holder.backgroundHighlights.visibility = View.INVISIBLE
        } else {
            holder.backgroundHighlights.visibility = View.VISIBLE
        }
        // Each bind replaces the click listener, so the holder reports the chat at the position it
        // was last bound to.
        holder.itemView.setOnClickListener {
            itemListener!!.onItemClick(chats[position]);
        }

    }
    //return the onCreateViewHolder by inflate the chat_wingmen_carrousel_item XML
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView adds the item view to the parent itself.
        val view : View = LayoutInflater.from(parent.context).inflate(R.layout.chat_wingmen_carrousel_item,parent,false);

        return ViewHolder(view)
    }

    //replace the displayed chats
    fun updateList(newChats : ArrayList<FirebaseJoinableChatModel>){
        // Replaces both lists and redraws every item, with no per-item change events.
        chats = newChats;
        displayedChats = newChats;
        notifyDataSetChanged();
    }

    // holds the avatars, the names and the highlight background of a chat
    class ViewHolder(itemView : View?) : RecyclerView.ViewHolder(itemView!!){
        val imageWingmen : CircleImageView;
        val imageMatch: CircleImageView;
        val name : TextView
        val backgroundHighlights : ImageView
        init {
            // Each id must exist in the item layout, since these non-null fields cannot hold a
            // missing view.
            imageWingmen = itemView!!.findViewById(R.id.carrouselWingmenImageView);
            imageMatch = itemView.findViewById(R.id.carrouselMatchImageView);
            name = itemView.findViewById(R.id.carrouselWingmenName);
            backgroundHighlights = itemView.findViewById(R.id.back_ground_highlights);
        }

    }
}
