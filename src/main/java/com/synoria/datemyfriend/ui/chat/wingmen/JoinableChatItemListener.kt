package com.synoria.datemyfriend.ui.chat.wingmen

import com.synoria.datemyfriend.models.chat.FirebaseChatModel

/**
 * Componente para controlar los eventos y responder a los click dentro de los items del reycleview
 * dentro del fragmento donde se contienen la lista de charlas de Wingmen
 */
interface JoinableChatItemListener {
    /**
     * Receives the open chat that was tapped. The fragment opens it directly in the chat screen.
     */
    fun onItemClick(clickedItem : FirebaseChatModel)
}
