/*
 * Shows one photo full screen, taking a FullscreenPhotoModel from the launching intent's extras.
 * When the model holds more than one thumbnail, a horizontal strip lists them, and tapping one
 * swaps the main image through onPhotoClicked. The strip is faded out after creation, and each tap
 * on the main frame fades it back in or out again.
 */
package com.synoria.datemyfriend.ui.fullscreenphoto

import android.os.Bundle
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bixlabs.bkotlin.fadeIn
import com.bixlabs.bkotlin.fadeOut
import com.synoria.datemyfriend.R
import com.facebook.drawee.view.SimpleDraweeView

class FullscreenPhotoActivity : AppCompatActivity(), PhotosAdapter.PhotoClickListener {
    companion object {
        /**
         * Both delays are passed to fadeIn and fadeOut as the animation duration.
         */
        val ON_TOUCH_FADE_OUT_DELAY = 200L
        val INITIAL_FADE_OUT_DELAY = 1000L
        val FULLSCREEN_PHOTO_ACTIVITY_KEY_FULL_SCREEN_PHOTO_MODEL = "FULL_SCREEN_PHOTO_MODEL"

        private fun onThumbnailsToggleClick(activity: FullscreenPhotoActivity) {
            // An alpha below 1 means the strip is faded or mid-fade, so the tap brings it back; at
            // full opacity the tap fades it out. After the initial fade-out, the first tap shows
            // it again.
            if (activity.findViewById<RecyclerView>(R.id.recyclerview_thumbnails).alpha < 1f) {
                activity.findViewById<RecyclerView>(R.id.recyclerview_thumbnails).fadeIn(
                    ON_TOUCH_FADE_OUT_DELAY
                )
            } else {
                activity.fadeOutThumbnails(ON_TOUCH_FADE_OUT_DELAY)
            }
        }
    }

    override fun onPhotoClicked(photoUrl: String) {
        findViewById<SimpleDraweeView>(R.id.imageview_fullscreen).setImageURI(photoUrl)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_photo)

        val bundle = intent.extras
        val fullscreenPhotoModel =
            bundle?.getParcelable<FullscreenPhotoModel>(FULLSCREEN_PHOTO_ACTIVITY_KEY_FULL_SCREEN_PHOTO_MODEL)
        findViewById<SimpleDraweeView>(R.id.imageview_fullscreen).setImageURI(fullscreenPhotoModel?.selectedPhotoUrl)

        // The model must be in the extras under the key above, or the !! throws. With one
        // thumbnail or none, the strip gets no adapter and the frame gets no tap toggle.
        if (fullscreenPhotoModel!!.thumbnails.size > 1) {
            setupThumbnails(fullscreenPhotoModel)
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs whether or not the strip was set up, so a single-photo screen also fades out its
        // empty strip.
        fadeOutThumbnails(INITIAL_FADE_OUT_DELAY)
    }

    private fun setupThumbnails(fullScreenPhotoModel: FullscreenPhotoModel?) {
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.recyclerview_thumbnails).layoutManager = layoutManager
        val adapter = PhotosAdapter(fullScreenPhotoModel!!.thumbnails, this)
        findViewById<RecyclerView>(R.id.recyclerview_thumbnails).adapter = adapter

        findViewById<FrameLayout>(R.id.framelayout_main).setOnClickListener { onThumbnailsToggleClick(this) }
    }

    private fun fadeOutThumbnails(animationDuration: Long) {
        findViewById<RecyclerView>(R.id.recyclerview_thumbnails).fadeOut(animationDuration)
    }
}
