/*
 * Plain holder for one key/value metadata row attached to a record.
 */
package ca.elsatro.versoloapp

import java.sql.Time

class RecordMeta (var FMID:String, var metakey:String?, var value_text:String?, var filesystem:String?, var path:String?, var value_num:Int?, var modified:Time?) {
}
