/*
 * Wraps a single flames string, read from a JSON key of that name.
 */
package com.synoria.datemyfriend.models.field

data class FlamesModel(
    val flames: String
)
