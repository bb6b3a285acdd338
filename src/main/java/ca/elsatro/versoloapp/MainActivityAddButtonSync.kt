/*
 * Button action that passes the activity's active org to the request handler's syncConfig, with
 * nothing else done.
 */
package ca.elsatro.versoloapp

import kotlinx.coroutines.DelicateCoroutinesApi

internal class MainActivityAddButtonSync(private val hr: HttpRequestHandler, private val activity: MainActivity) {
    @DelicateCoroutinesApi
    operator fun invoke(): Unit{
        hr.syncConfig(activity.activeOrg)
    }
}
