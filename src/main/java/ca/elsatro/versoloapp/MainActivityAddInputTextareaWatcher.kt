/*
 * Textarea watcher that stores the complete current text through updateValueText for its fmid and
 * metakey on each change, so the database tracks every edit as it happens; other callbacks are
 * empty.
 */
package ca.elsatro.versoloapp

import android.text.Editable
import android.text.TextWatcher

class MainActivityAddInputTextareaWatcher(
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
