/*
 * Plain holder for one Record row's key, type and deletion flag.
 */
package ca.elsatro.versoloapp

class Record (var FMID:String,var recordtype:String?,var notDeleted:Int?) {
}
