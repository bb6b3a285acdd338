/*
 * Text watcher that, on every change, writes the field's whole current text to the database under
 * the captured fmid and metakey, so each keystroke is stored at once; the before and after
 * callbacks do nothing.
 */
package ca.elsatro.versoloapp

import android.text.Editable
import android.text.TextWatcher

class MainActivityAddInputTextWatcher(
    private val dbh: DataBaseHandler,
    private val fmid: String,
    private val thismetakey: String
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        dbh.updateValueText(
            fmid,
            thismetakey,
            s.toString()
        )
    }

    override fun afterTextChanged(s: Editable) {}

}
