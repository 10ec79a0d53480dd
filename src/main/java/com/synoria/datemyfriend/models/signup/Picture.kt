/*
 * Matches a JSON picture object whose content sits under a data key.
 */
package com.synoria.datemyfriend.models.signup

data class Picture(
        val data: Data
)
