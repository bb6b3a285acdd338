/*
 * Dialog click handler that ignores its dialog and button and only prints "yes".
 */
package ca.elsatro.versoloapp

import android.content.DialogInterface

private object MainActivityDisplayAlertPositiveButtonClick : (DialogInterface, Int) -> Unit {
    override fun invoke(dialog: DialogInterface, which: Int) {
        System.out.print("yes")
    }
}
