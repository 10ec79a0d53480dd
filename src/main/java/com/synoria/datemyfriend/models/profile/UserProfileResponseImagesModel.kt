/*
 * Groups profile images into featured and gallery lists, matched to JSON keys by property name.
 */
package com.synoria.datemyfriend.models.profile

data class UserProfileResponseImagesModel(
    val featured: List<ImageModel>,
    val gallery: List<ImageModel>
)
