package com.synoria.datemyfriend.common.extensions

import android.content.Intent
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.ui.profile.BaseProfileFragment

/**
 * Shares a link to the shown profile through the system chooser, like the invite link of the
 * friends screen. Without a profile id the generic app link is shared.
 */
fun BaseProfileFragment.shareProfile() {
    val profileId = userAccountId
    val url = if (profileId.isNullOrBlank()) {
        "https://apps.example/app/friends-app"
    } else {
        "https://links.example/profile?id=$profileId"
    }

    val sharingIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_link_subject))
        putExtra(Intent.EXTRA_TEXT, getString(R.string.share_link_extra_text, url))
    }

    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_link_title)))
}
