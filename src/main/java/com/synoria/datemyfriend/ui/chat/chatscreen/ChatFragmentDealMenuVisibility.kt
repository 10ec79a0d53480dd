/*
 * Shows or hides the send-deal-request menu item; if the menu is null or lacks that item, the call
 * does nothing.
 */
package com.synoria.datemyfriend.ui.chat.chatscreen

import android.view.Menu
import com.synoria.datemyfriend.R

class ChatFragmentDealMenuVisibility(private val menu: Menu?) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        setDealMenuVisible(visible)
    }

    private fun setDealMenuVisible(visible: Boolean) {
        val menuItem = menu?.findItem(R.id.action_send_deal_request)
        menuItem?.isVisible = visible
    }
}
