/*
 * Extension helpers that read a bitmap from a URL and write a bitmap as a JPEG into the app's
 * private "images" directory, returning its path as a Uri.
 */
@file:JvmName("MainActivityKt")

package ca.elsatro.versoloapp

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.URL
import java.util.UUID

fun URL.toBitmap(): Bitmap? {
    return try {
        openStream().use { BitmapFactory.decodeStream(it) }
    } catch (e: IOException) {
        null
    }
}

fun Bitmap.saveToInternalStorage(context: Context): Uri? {
    val wrapper = ContextWrapper(context);
    val file = wrapper.getDir("images", Context.MODE_PRIVATE);
    // A random UUID name means repeated saves never overwrite an earlier file.
    val imageFile = File(file, "${UUID.randomUUID()}.jpg")
    var imageUri: Uri? = null
    try {
        FileOutputStream(imageFile).use { stream: OutputStream ->
            compress(Bitmap.CompressFormat.JPEG, 100, stream)
            stream.flush()
        }
        // Only set after a successful write, so an IOException makes the function return null.
        imageUri = Uri.parse(imageFile.absolutePath)
    } catch (e: IOException) {
        e.printStackTrace()
    }
    return imageUri
}
