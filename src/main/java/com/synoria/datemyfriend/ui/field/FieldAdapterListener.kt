package com.synoria.datemyfriend.ui.field

import com.synoria.datemyfriend.models.field.FieldModel

interface FieldAdapterListener {
    //Called with the model of the card that was clicked
    fun onItemClick(fieldModel: FieldModel)
    /**
     * Called when the end-of-field slot is bound.
     */
    fun afterLastItem()
    fun shouldRemoveFirst()
}
