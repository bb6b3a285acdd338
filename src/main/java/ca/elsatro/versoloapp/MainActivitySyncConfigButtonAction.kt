/*
 * Config-sync button action that suspends until the activity's justSyncConfig returns, so a
 * coroutine must call it.
 */
package ca.elsatro.versoloapp

import kotlinx.coroutines.DelicateCoroutinesApi

internal class MainActivitySyncConfigButtonAction(private val activity: MainActivity) {
    @DelicateCoroutinesApi
    suspend operator fun invoke(): Unit {
        activity.justSyncConfig()
    }
}
