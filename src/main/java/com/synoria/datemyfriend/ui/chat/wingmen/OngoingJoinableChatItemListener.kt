package com.synoria.datemyfriend.ui.chat.wingmen

import com.synoria.datemyfriend.models.chat.FirebaseJoinableChatModel

/**
 * Componente para controlar los eventos y responder a los click dentro de los items del reycleview
 * dentro del fragmento donde se contienen las charlas OnGoing de los Wingmen
 */
interface OngoingJoinableChatItemListener  {

        /**
         * Receives the joinable chat that was tapped. The fragment asks for confirmation before
         * joining.
         */
        fun onItemClick(clickedItem : FirebaseJoinableChatModel)
}
