/*
 * Mutable record of the active layout with an optional FMID and metakey.
 */
package ca.elsatro.versoloapp

class NavigationHistory(
    var activeLayout: String,
    var activeFMID: String?,
    var activeMetakey: String?
)
