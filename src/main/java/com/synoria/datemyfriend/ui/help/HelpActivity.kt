package com.synoria.datemyfriend.ui.help

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.synoria.datemyfriend.R
import com.synoria.datemyfriend.common.utils.Constants
import com.synoria.datemyfriend.models.help.HelpSection
import com.synoria.datemyfriend.ui.common.BackStackFragment

/**
 * This class represents an activity that can be opened from different buttons in the application,
 * to show different info topics through Webview.
 */
class HelpActivity : AppCompatActivity(), HelpScreenListener {
  override fun showTitle(title: String) {
    findViewById<TextView>(R.id.textview_toolbar_title).text = title
  }

  /**
   * Back goes to BackStackFragment first, and the activity only closes when nothing there handled
   * it.
   */
  override fun onBackPressed() {
    if (!BackStackFragment.handleBackPressed(supportFragmentManager)) {
      super.onBackPressed()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_help)

    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    // The title is shown in a custom TextView through showTitle, so the default toolbar title is
    // hidden.
    supportActionBar?.setDisplayShowTitleEnabled(false)

    val extras = intent.extras
    // The extra must hold a HelpSection constant name. With no extra, no fragment is added and the
    // container stays empty.
    val section = extras?.getString(Constants.HELP_SECTION_EXTRA_NAME)?.let { HelpSection.valueOf(it) }
    val helpFragment = section?.let { HelpFragment.newInstance(it, this) }

    findViewById<ImageView>(R.id.imageview_toolbar_back_arrow_help_activity).setOnClickListener {
      onBackPressed()
    }
    if (helpFragment != null) {
      supportFragmentManager.beginTransaction().replace(R.id.help_container, helpFragment, Constants.HELP_FRAGMENT_NAME).commit()
    }
  }

  companion object {
    val TAG = HelpActivity::class.java.simpleName
  }
}
