/*
 * Shared helpers: random alphanumeric strings, date formatting and the current time, PNG encoding
 * of bitmaps, and a stroked rectangle drawable for image borders whose width is given in dp and
 * converted through dpToPixels.
 */
package ca.elsatro.versoloapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.util.TypedValue
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.random.Random

fun randomString(length : Int) : String {
	// 62 characters in all; each position is drawn on its own, and a length of 0 or less gives an
	// empty string because the range is empty.
	val allowedChars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
	return (1..length)
		.map { Random.nextInt(0, allowedChars.size) }
		.map(allowedChars::get)
		.joinToString("")
}

/**
 * A new SimpleDateFormat is made on each call, so no formatter is shared between callers.
 */
fun Date.toString(format: String, locale: Locale = Locale.getDefault()): String {
	val formatter = SimpleDateFormat(format, locale)
	return formatter.format(this)
}

fun Bitmap.toByteArray(): ByteArray {
	val stream = ByteArrayOutputStream()
	// PNG is lossless, so the quality value 100 has no effect on the output.
	this.compress(Bitmap.CompressFormat.PNG, 100, stream)
	return stream.toByteArray()
}

fun getCurrentDateTime(): Date {
	return Calendar.getInstance().time
}

fun Context.imageViewBorder(borderColor: Int = Color.BLACK, borderWidthInDp: Int = 5): ShapeDrawable {
	val borderWidthInPx = borderWidthInDp.dpToPixels(this)
	val shape = ShapeDrawable(RectShape())
	shape.paint.apply {
		color = borderColor
		style = Paint.Style.STROKE
		strokeWidth = borderWidthInPx
		isAntiAlias = true
		flags = Paint.ANTI_ALIAS_FLAG
	}

	// Padding is twice the stroke width, e.g. 5dp at density 2 gives a 10px stroke and 20px
	// padding, so content sits inside the drawn border.
	val padding = (borderWidthInPx * 2).toInt()
	shape.setPadding(padding, padding, padding, padding)
	return shape
}

/**
 * The value is scaled by display density, e.g. 5 at density 3.0 gives 15f.
 */
fun Int.dpToPixels(context: Context): Float {
	return TypedValue.applyDimension(
		TypedValue.COMPLEX_UNIT_DIP, toFloat(), context.resources.displayMetrics)
}
