/*
 * Wraps a single flag as the body of a flag-user response.
 */
package com.synoria.datemyfriend.models.profile

data class FlagUserResponseModel(
        val flag: FlagModel
)
