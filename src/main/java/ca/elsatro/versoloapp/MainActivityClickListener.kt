package ca.elsatro.versoloapp

import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * Holds everything a tap needs and passes it, with the tapped view, to the top-level handleClick.
 */
class MainActivityClickListener(
    private val activity: MainActivity,
    private val first: String?,
    private val second: String?,
    private val ref: Ref.ObjectRef<*>,
    private val text: EditText
) :
    View.OnClickListener {
    override fun onClick(view: View) {
        // Every click is forwarded unchanged; this listener keeps no state of its own between
        // clicks.
        handleClick(
            activity,
            first,
            second,
            ref,
            text,
            view
        )
    }

}

/**
 * The timebutton input's tap: opens the time picker overlay on the captured record, metakey and
 * time text.
 */
fun handleClick(activity: MainActivity, first: String?, second: String?, ref: Ref.ObjectRef<*>, text: EditText, view: View) {
    activity.timePickerOverlay(first.toString(), second.toString(), ref.element.toString(), text)
}
