/*
 * Plain holder for one parent-to-child link between records.
 */
package ca.elsatro.versoloapp

class RecordLink (var parentFMID:String?, var parenttype:String?, var childFMID:String?,childtype:String?) {
}
