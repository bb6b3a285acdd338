/*
 * Waits for a deferred bitmap, saves it to internal storage and shows it full-width in the image
 * view, with a tap running actions built from the element's JSON.
 */
package ca.elsatro.versoloapp

import android.widget.ImageView
import android.widget.LinearLayout
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DelicateCoroutinesApi
import android.graphics.Bitmap
import org.json.JSONObject

internal class MainActivityAddImageView(
    private val result: Deferred<Bitmap?>,
    private val context: MainActivity,
    private val imageView: ImageView,
    private val activity: MainActivity,
    private val elementsObjects: JSONObject
) {
    @DelicateCoroutinesApi
    suspend operator fun invoke(): Unit {
        // A null bitmap, from a failed download or decode, leaves the view unchanged and sets no
        // click listener.
        result.await()?.let {
            val imageUri = it.saveToInternalStorage(context)
            imageView.setImageURI(imageUri)
            imageView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            imageView.adjustViewBounds = true
            imageView.background = activity.getDrawable(R.drawable.fields)
            // The actions are built once here and reused on every tap.
            val actions = activity.addToActionObject(elementsObjects)
            imageView.setOnClickListener {
                activity.performAction(actions)
            }
        }
    }
}
