/*
 * Holds one stored configuration entry as a name, a type and JSON text.
 */
package ca.elsatro.versoloapp

class Config (var name:String?, var type:String?, var json:String?) {
}
