/*
 * Loads an image URL through Fresco's image pipeline and delivers the decoded bitmap through an
 * RxJava Maybe. getBitmapFromUrl wraps the blocking fetchBitmap in Maybe.create, so the fetch runs
 * on the subscribing thread and blocks it until Fresco returns a final result. The Maybe ends
 * either with a copied bitmap or with an error, and never completes empty.
 */
package com.synoria.datemyfriend.networking.images

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSources
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.Priority
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

import io.reactivex.Maybe
import io.reactivex.MaybeEmitter

class ImageDownloader : ImageService {

    /**
     * Nothing is fetched until something subscribes, and any exception thrown inside fetchBitmap
     * reaches the subscriber as onError.
     */
    override fun getBitmapFromUrl(imageUrl: String, callerContext: Context): Maybe<Bitmap> = Maybe.create { emitter ->
        fetchBitmap(imageUrl, callerContext, emitter)
    }

    companion object {
        private fun fetchBitmap(imageUrl: String, callerContext: Context, emitter: MaybeEmitter<Bitmap>) {
            val imagePipeline = Fresco.getImagePipeline()

            // FULL_FETCH as the lowest permitted level lets the request go to the network when no
            // cache holds the image. HIGH priority moves the request ahead in Fresco's queue.
            val imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(imageUrl))
                .setRequestPriority(Priority.HIGH)
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .build()

            val dataSource = imagePipeline.fetchDecodedImage(imageRequest, callerContext)
            try {
                val imageReference = DataSources.waitForFinalResult<CloseableReference<CloseableImage>>(dataSource)
                if (imageReference != null) {
                    // A copy is handed on, because closing the reference below gives the pooled
                    // bitmap back to Fresco.
                    val image = imageReference.get() as CloseableBitmap
                    // Passing false to copy makes the handed-on bitmap immutable.
                    emitter.onSuccess(image.underlyingBitmap.let { it.copy(it.config, false) })
                } else {
                    emitter.onError(UnsupportedOperationException("Bitmap is null"))
                }
                CloseableReference.closeSafely(imageReference)
            } finally {
                // The finally block closes the data source even when waiting or the
                // CloseableBitmap cast throws, and the exception still propagates to Maybe.create.
                dataSource.close()
            }
        }
    }
}
