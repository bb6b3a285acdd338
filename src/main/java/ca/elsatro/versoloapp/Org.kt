/*
 * Mutable holder of an org's key, name, server URL, config and user token, all nullable.
 */
package ca.elsatro.versoloapp

class Org(
    var orgkey: String?,
    var orgname: String?,
    var serverUrl: String?,
    var config: String?,
    var usertoken: String?
)
