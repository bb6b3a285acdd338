/*
 * Back-button action that calls the activity's justSyncData and does nothing else.
 */
package ca.elsatro.versoloapp

import kotlinx.coroutines.DelicateCoroutinesApi

internal class MainActivityBackButtonAction(private val activity: MainActivity) {
    @DelicateCoroutinesApi
    operator fun invoke(): Unit {
        activity.justSyncData()
    }
}
