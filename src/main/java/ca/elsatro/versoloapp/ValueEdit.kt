/*
 * Pairs a record key with a new value to write.
 */
package ca.elsatro.versoloapp

class ValueEdit (var FMID:String?, var value:String?) {
}
