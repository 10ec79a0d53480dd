package com.synoria.datemyfriend.ui.listener

import com.synoria.datemyfriend.models.profile.ImageModel

interface GalleryAdapterListener {

    /**
     * Called when the given photo is to be maximized.
     */
    fun onClickMaximizePhoto(image: ImageModel)

    /**
     * Called when the photo at the given position is long pressed.
     */
    fun onLongPressPhoto(position: Int)

    /**
     * Called when a new photo is to be added.
     */
    fun onClickAddNewPhoto()

}
