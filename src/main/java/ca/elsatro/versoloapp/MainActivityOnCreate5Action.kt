package ca.elsatro.versoloapp

import kotlinx.coroutines.DelicateCoroutinesApi

internal class MainActivityOnCreate5Action(private val activity: MainActivity) {
    @DelicateCoroutinesApi
    operator fun invoke(): Unit {
        // Same call as the OnCreate3 action: a data sync with no navigation.
        activity.justSyncData()
    }
}
