/*
 * Shows a profile's photos as square tiles in a RecyclerView and passes taps to a
 * GalleryAdapterListener. Besides real photos, the list holds two marker entries that are
 * recognised only by id. One is an add button that addAll appends last for the user's own profile.
 * The other is a temporary placeholder whose url field is a local file path. addImage and
 * addImageWithoutNotify insert just before the last entry and drop the placeholder, and
 * onBindViewHolder picks the image source and click action from each entry's id.
 */
package com.synoria.datemyfriend.ui.profile.dater.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.models.profile.ImageModel
import com.synoria.datemyfriend.models.profile.ImageUrlModel
import com.synoria.datemyfriend.models.profile.ProfileType
import com.synoria.datemyfriend.ui.listener.GalleryAdapterListener
import com.facebook.drawee.view.SimpleDraweeView
import java.io.File

class UserProfileGalleryAdapter(
    private val itemHeight: Int,
    private val listener: GalleryAdapterListener
) :
    RecyclerView.Adapter<UserProfileGalleryAdapter.UserProfileViewHolder>() {
    /**
     * Backs item count and binding; getImagesList hands out this same list, so outside edits
     * change what is shown without triggering a refresh.
     */
    private val images: MutableList<ImageModel> = mutableListOf()

    companion object {
        val ADD_BUTTON_IMAGE_MODEL_ID = "add_button"
        val TEMP_IMAGE_MODEL_ID = "temp"
    }

    /**
     * Replaces the whole content; for other profile types no add button is appended, so the list
     * can end up empty.
     */
    fun addAll(images: List<ImageModel>, profileType: ProfileType) {
        this.images.clear()
        this.images.addAll(images)
        if (profileType == ProfileType.OWN) {
            this.images.add(
                ImageModel(
                    id = ADD_BUTTON_IMAGE_MODEL_ID,
                    editable = true,
                    imageUrlModel = ImageUrlModel("", ""),
                    bestResolutionOrThumbnailUrl = ""
                )
            )
        }
        notifyDataSetChanged()
    }

    fun addImage(image: ImageModel) {
        // The new image goes before the trailing add button and replaces the temporary placeholder
        val tempImage = images.find { it.id == TEMP_IMAGE_MODEL_ID }
        tempImage?.let {
            // Index size - 1 lands before the last item, e.g. [a, temp, add] becomes [a, temp,
            // new, add], then removing temp leaves [a, new, add]; on an empty list the index is -1
            // and add throws IndexOutOfBoundsException.
            images.add(images.size - 1, image)
            images.remove(it)
        } ?: images.add(images.size - 1, image)

        notifyDataSetChanged()
    }

    /**
     * Same insertion as addImage but with no refresh, so the caller has to notify the adapter
     * afterwards.
     */
    fun addImageWithoutNotify(image: ImageModel) {
        val tempImage = images.find { it.id == TEMP_IMAGE_MODEL_ID }
        tempImage?.let {
            images.add(images.size - 1, image)
            images.remove(it)
        } ?: images.add(images.size - 1, image)
    }

    fun getImageAtIndex(index: Int): ImageModel {
        return images[index]
    }

    fun getImagesList(): MutableList<ImageModel> {
        return images
    }

    override fun getItemCount(): Int {
        return images.size
    }

    class UserProfileViewHolder(itemView: ImageView) : RecyclerView.ViewHolder(itemView)

    /**
     * A targeted removal notification lets later rows shift with animation instead of a full
     * rebind.
     */
    fun removeItem(position: Int) {
        images.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun onBindViewHolder(holder: UserProfileViewHolder, position: Int) {
        val image = images[position]
        // The holder only guarantees an ImageView, so this cast needs user_gallery_item to inflate
        // a SimpleDraweeView.
        val imageView = (holder.itemView as SimpleDraweeView)
        when (image.id) {
            ADD_BUTTON_IMAGE_MODEL_ID -> {
                holder.itemView.setOnClickListener { onAddButtonClick(it) }
                imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                imageView.setImageResource(R.drawable.ic_add_green)
            }
            TEMP_IMAGE_MODEL_ID -> {
                holder.itemView.setOnClickListener { onImageClick(image, it) }
                imageView.scaleType = ImageView.ScaleType.CENTER
                imageView.setImageURI(Uri.fromFile(File(image.bestResolutionOrThumbnailUrl)))
            }
            else -> {
                holder.itemView.setOnClickListener { onPhotoClick(image, it) }
                imageView.scaleType = ImageView.ScaleType.CENTER
                imageView.setImageURI(image.bestResolutionOrThumbnailUrl)
            }
        }
        // Every row gets this, including the add button and the placeholder. It reports the
        // holder's position at the time of the press.
        holder.itemView.setOnLongClickListener { onPhotoLongPress(holder.adapterPosition, it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserProfileViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.user_gallery_item, parent, false) as ImageView
        // Width also comes from itemHeight, so every tile is a square of that many pixels.
        view.layoutParams.height = itemHeight
        view.layoutParams.width = itemHeight
        return UserProfileViewHolder(view)
    }

    /**
     * Returning true consumes the long press so the click listener does not also fire; the
     * position passed can be RecyclerView.NO_POSITION if the item is already being removed.
     */
    private fun onPhotoLongPress(position: Int, view: View): Boolean {
        listener.onLongPressPhoto(position)
        return true
    }

    private fun onPhotoClick(image: ImageModel, view: View) {
        listener.onClickMaximizePhoto(image)
    }

    private fun onImageClick(image: ImageModel, view: View) {
        listener.onClickMaximizePhoto(image)
    }

    private fun onAddButtonClick(view: View) {
        listener.onClickAddNewPhoto()
    }
}
