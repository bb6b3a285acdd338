package ca.elsatro.versoloapp

import kotlinx.coroutines.DelicateCoroutinesApi

/**
 * Not suspending, unlike the home and config actions.
 */
internal class MainActivitySyncButtonAction(private val activity: MainActivity) {
    @DelicateCoroutinesApi
    operator fun invoke(): Unit {
        // Same call as the back button's action: a data sync with no navigation.
        activity.justSyncData()
    }
}
