/*
 * List-input watcher that writes the field's full text through updateValueText, keyed by the
 * captured fmid and metakey, on each change; the before and after hooks are left empty.
 */
package ca.elsatro.versoloapp

import android.text.Editable
import android.text.TextWatcher

class MainActivityAddListInputTextWatcher(
    private val dbh: DataBaseHandler,
    private val fmid: String,
    private val thisMetakey: String
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        dbh.updateValueText(
            fmid,
            thisMetakey,
            s.toString()
        )
    }

    override fun afterTextChanged(s: Editable) {}

}
