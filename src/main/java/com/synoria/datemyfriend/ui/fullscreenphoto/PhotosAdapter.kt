/*
 * Shows each item of a list as a SimpleDraweeView thumbnail in a RecyclerView, keeping thumbnail
 * and fullscreen URLs paired by list position. A tap on a cell sends that item's fullscreen URL to
 * the listener given at construction.
 */
package com.synoria.datemyfriend.ui.fullscreenphoto

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.synoria.datemyfriend.R
import com.facebook.drawee.view.SimpleDraweeView

class PhotosAdapter(
        val imagesList: List<FullscreenThumbnailModel>,
        val photoClickListener: PhotoClickListener
) :
        RecyclerView.Adapter<PhotosAdapter.PhotoViewHolder>() {

    override fun getItemCount() = imagesList.size

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        val thumbnailModel = imagesList[position]
        (holder.itemView as SimpleDraweeView).setImageURI(thumbnailModel.thumbnailUrl)
        // Each bind replaces the click listener, so a recycled view reports the fullscreen URL of
        // its latest item.
        holder.itemView.setOnClickListener { photoClickListener.onPhotoClicked(thumbnailModel.fullscreenUrl) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        // The layout's root must be a SimpleDraweeView, because both this cast and the one in
        // onBindViewHolder depend on it.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fullscreen_gallery_item, parent, false) as SimpleDraweeView
        return PhotoViewHolder(view)
    }

    class PhotoViewHolder(itemView: SimpleDraweeView) : RecyclerView.ViewHolder(itemView)

    interface PhotoClickListener {
        fun onPhotoClicked(photoUrl: String)
    }
}
