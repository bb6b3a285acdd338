package ca.elsatro.versoloapp

import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * Holds everything a tap needs and passes it, with the tapped view, to the top-level handleClick.
 */
class MainActivityClickListener(
    private val activity: MainActivity,
    private val fmid: String?,
    private val metakey: String?,
    private val time: Ref.ObjectRef<*>,
    private val timeInput: EditText
) :
    View.OnClickListener {
    override fun onClick(view: View) {
        // Every click is forwarded unchanged; this listener keeps no state of its own between
        // clicks.
        handleClick(
            activity,
            fmid,
            metakey,
            time,
            timeInput,
            view
        )
    }

}

/**
 * The timebutton input's tap: opens the time picker overlay on the captured record, metakey and
 * time text.
 */
fun handleClick(activity: MainActivity, fmid: String?, metakey: String?, time: Ref.ObjectRef<*>, timeInput: EditText, view: View) {
    activity.timePickerOverlay(fmid.toString(), metakey.toString(), time.element.toString(), timeInput)
}
