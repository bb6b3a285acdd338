/*
 * Home-button action that suspends while the activity runs gotoMainAndSyncData, so only a
 * coroutine can call it.
 */
package ca.elsatro.versoloapp

import kotlinx.coroutines.DelicateCoroutinesApi

internal class MainActivityHomeButtonAction(private val activity: MainActivity) {
    @DelicateCoroutinesApi
    suspend operator fun invoke(): Unit {
        activity.gotoMainAndSyncData()
    }
}
