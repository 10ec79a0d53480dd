/*
 * Builds the model the full-screen photo screen receives, from a profile's images and the chosen
 * image.
 */
package com.synoria.datemyfriend.ui.fullscreenphoto

import com.synoria.datemyfriend.models.profile.ImageModel

class FullScreenPhotoModelMapper {

    fun transform(
        imagesList: List<ImageModel>,
        selectedImageModel: ImageModel
    ): FullscreenPhotoModel {
        val thumbnails = arrayListOf<FullscreenThumbnailModel>()
        // Only images with both a thumbnail and a w100 URL become thumbnails; the selected image's
        // URL is used even when that image was filtered out.
        val filteredImages = imagesList.filter {
            it.urls.thumbnail.isNotEmpty() && it.urls.w100.isNotEmpty()
        }
        filteredImages.forEach {
            thumbnails.add(FullscreenThumbnailModel(it.urls.thumbnail, it.bestResolutionOrThumbnailUrl))
        }
        return FullscreenPhotoModel(thumbnails, selectedImageModel.bestResolutionOrThumbnailUrl)
    }
}
