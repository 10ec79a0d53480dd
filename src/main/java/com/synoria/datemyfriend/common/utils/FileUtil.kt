/*
 * Builds timestamped image paths under the app cache directory and writes bitmaps to a given path
 * off the main thread. A caller usually takes a path from getOutputImageFilePath and then
 * subscribes to saveImageToFile. The Observable runs compressBitmapToFile on a new thread and
 * delivers either one File followed by completion, or one error, on the main thread.
 */
package com.synoria.datemyfriend.common.utils

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

class FileUtil{



    companion object {
        fun getOutputImageFilePath(context: Context): String {
            val filePath: String
            val cacheDir = File(context.cacheDir, "publishimgs")
            if (!cacheDir.exists()) {
                //创建目录
                if (!cacheDir.mkdirs()) {
                    // An empty string signals failure, so callers must check for it before saving.
                    return ""
                }
            }
            // The timestamp has one-second resolution, so two calls within the same second return
            // the same path.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            filePath = (cacheDir.path + File.separator + "IMG_" + timeStamp + ".jpg")
            return filePath
        }


        /**
         * Nothing is written until subscription, and each new subscription writes the file again.
         */
        fun saveImageToFile(path: String?, bitmap: Bitmap, quality: Int): Observable<File> {
            return Observable
                    .create { emitter: ObservableEmitter<File> -> compressBitmapToFile(path, bitmap, quality, emitter) }
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
        }

        private fun compressBitmapToFile(path: String?, bitmap: Bitmap, quality: Int, emitter: ObservableEmitter<File>) {
            try {
                // A null or empty path makes this constructor throw, and the catch below reports
                // that through onError.
                val fos = FileOutputStream(path)
                bitmap.compress(Bitmap.CompressFormat.PNG, quality, fos)
                // Flushing and closing before onNext ensures subscribers see a fully written file.
                fos.flush()
                fos.close()
                emitter.onNext(File(path))
                emitter.onComplete()
            } catch (e: Exception) {
                Log.e("javaClass", e.message.toString())
                emitter.onError(e)
            }
        }
    }
}
