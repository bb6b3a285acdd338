/*
 * Decodes the bitmap at the given URL, giving null when reading fails.
 */
package ca.elsatro.versoloapp

import android.graphics.Bitmap
import java.net.URL

internal class MainActivityAddImageViewResult(private val imageUrl: URL) {
    operator fun invoke(): Bitmap? {
        return imageUrl.toBitmap()
    }
}
