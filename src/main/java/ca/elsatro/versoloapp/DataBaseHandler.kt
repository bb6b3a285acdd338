/*
 * Keeps the app's local SQLite store: configuration JSON, records with key/value metadata,
 * parent-child links, a queue of pending callback actions and a single system row holding sync
 * timestamps and app configuration. Writers upsert by FMID, or by FMID plus metakey, after a
 * lookup count, so duplicates are avoided only where that count is checked. Sync works through
 * text timestamps: updateValueText and in-app insertRecordLink stamp rows with the current time,
 * syncDataPush returns everything stamped after Sys.lastTimeStamp, and updateSysTimeStamp advances
 * that mark. File transfer is tracked in RecordMeta by the filesystem and path columns, which the
 * select methods read as download and upload queues. Most methods open the helper's database and
 * close it before returning.
 */
package ca.elsatro.versoloapp

import android.content.ContentValues
import android.content.Context
import android.database.Cursor.FIELD_TYPE_STRING
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.sql.Timestamp
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Opens a database named after activeOrg, so each organisation name gets its own file, and a null
 * activeOrg gives an in-memory database. The version handed to SQLiteOpenHelper is the companion
 * DATABASE_VERSION, not the version argument. Tables are created by onCreate on first open and
 * rebuilt by onUpgrade when DATABASE_VERSION is raised.
 */
class DataBaseHandler(context: Context, activeOrg: String?, factory: SQLiteDatabase.CursorFactory?,version: Int) : SQLiteOpenHelper(context, activeOrg, factory,
    DATABASE_VERSION
) {


    /**
     * Runs once, when the database file is first created. No table declares a primary key or
     * unique constraint except CallBackAction.id. One row per FMID in Record, and per FMID plus
     * metakey in RecordMeta, is kept only by the lookups this class does before each insert.
     */
    override fun onCreate(db: SQLiteDatabase) {

        val t1 : String = "CREATE TABLE IF NOT EXISTS Config ( " +
            "name VARCHAR(256), " +
            "type VARCHAR(256), " +
            "json TEXT)"

        val t2 : String = "CREATE TABLE IF NOT EXISTS Record ( " +
                "FMID VARCHAR(256), " +
                "recordtype VARCHAR(256), " +
                "notDeleted INTEGER)"

        // One row per FMID and metakey holding a text value. filesystem and path track a file
        // attached to that value, and modified is the text timestamp that syncDataPush compares
        // against Sys.lastTimeStamp.
        val t3 : String = "CREATE TABLE IF NOT EXISTS RecordMeta ( " +
                "FMID VARCHAR(256), " +
                "metakey VARCHAR(256), " +
                "value_text TEXT, " +
                "filesystem VARCHAR(20), " +
                "path VARCHAR(256), " +
                "value_num INTEGER, " +
                "modified TIMESTAMP)"

        val t4 : String = "CREATE TABLE IF NOT EXISTS RecordLink ( " +
                "parentFMID VARCHAR(256)," +
                "parenttype VARCHAR(256)," +
                "childFMID VARCHAR(256)," +
                "childtype VARCHAR(256), " +
                "created TIMESTAMP)"

        // Queue of actions: completed stays NULL until updateActionCallBack sets it to 1. The
        // select methods return pending rows in ascending id order, which is the order they were
        // inserted.
        val t5 : String = "CREATE TABLE IF NOT EXISTS CallBackAction ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "relatedFMID VARCHAR(256), " +
                "triggeredAction VARCHAR(256), " +
                "actionParam TEXT, " +
                "createdTimeStamp TIMESTAMP, " +
                "completed INT)"

        // Expected to hold one row, id 1 and org 'org1', created on demand by insertActiveOrg. It
        // carries the last push mark, the server's timestamp and the app configuration JSON.
        val t6 : String = "CREATE TABLE IF NOT EXISTS Sys ( " +
                "id INT, " +
                "lastTimeStamp TIMESTAMP, " +
                "serverTimeStamp TIMESTAMP, " +
                "org VARCHAR(25), " +
                "config TEXT )"

        db.execSQL(t1)
        db.execSQL(t2)
        db.execSQL(t3)
        db.execSQL(t4)
        db.execSQL(t5)
        db.execSQL(t6)
    }
    /**
     * Rebuilds the schema and discards every stored record, meta value, link, config and Sys row.
     * CallBackAction is not dropped, so the CREATE ... IF NOT EXISTS below leaves that table and
     * its queued actions as they were.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        println("onUpgrade $oldVersion, $newVersion")
        val t1 : String = "DROP TABLE Config"
        val t2 : String = "DROP TABLE Record"
        val t3 : String = "DROP TABLE RecordMeta"
        val t4 : String = "DROP TABLE RecordLink"
        val t6 : String = "DROP TABLE Sys"

        db.execSQL(t1)
        db.execSQL(t2)
        db.execSQL(t3)
        db.execSQL(t4)
        db.execSQL(t6)

        // Same definitions as onCreate. A column added to one must be added to the other, or new
        // installs and upgraded installs would end up with different tables.
        val t1a : String = "CREATE TABLE IF NOT EXISTS Config ( " +
                "name VARCHAR(256), " +
                "type VARCHAR(256), " +
                "json TEXT)"

        val t2a : String = "CREATE TABLE IF NOT EXISTS Record ( " +
                "FMID VARCHAR(256), " +
                "recordtype VARCHAR(256), " +
                "notDeleted INTEGER)"

        val t3a : String = "CREATE TABLE IF NOT EXISTS RecordMeta ( " +
                "FMID VARCHAR(256), " +
                "metakey VARCHAR(256), " +
                "value_text TEXT, " +
                "filesystem VARCHAR(20), " +
                "path VARCHAR(256), " +
                "value_num INTEGER, " +
                "modified TIMESTAMP)"

        val t4a : String = "CREATE TABLE IF NOT EXISTS RecordLink ( " +
                "parentFMID VARCHAR(256)," +
                "parenttype VARCHAR(256)," +
                "childFMID VARCHAR(256)," +
                "childtype VARCHAR(256), " +
                "created TIMESTAMP)"

        val t5a : String = "CREATE TABLE IF NOT EXISTS CallBackAction ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "relatedFMID VARCHAR(256), " +
                "triggeredAction VARCHAR(256), " +
                "actionParam TEXT, " +
                "createdTimeStamp TIMESTAMP, " +
                "completed INT)"

        val t6a : String = "CREATE TABLE IF NOT EXISTS Sys ( " +
                "id INT, " +
                "lastTimeStamp TIMESTAMP, " +
                "serverTimeStamp TIMESTAMP, " +
                "org VARCHAR(25), " +
                "config TEXT )"

        db.execSQL(t1a)
        db.execSQL(t2a)
        db.execSQL(t3a)
        db.execSQL(t4a)
        db.execSQL(t5a)
        db.execSQL(t6a)
    }

    /**
     * Empties Config only. readConfig then answers 'noconfig' for every name until insertConfig
     * runs again.
     */
    fun deleteConfigs() {
        val db = this.readableDatabase
        db.execSQL("DELETE FROM Config")
        db.close()
    }

    /**
     * Clears all record data while keeping Config, Sys and the CallBackAction queue, so the sync
     * timestamps stay where they were.
     */
    fun deleteData() {
        val db = this.readableDatabase
        db.execSQL("DELETE FROM Record")
        db.execSQL("DELETE FROM RecordMeta")
        db.execSQL("DELETE FROM RecordLink")
        db.close()
    }

    /**
     * Removes the record outright rather than clearing notDeleted. It deletes the Record row, all
     * its RecordMeta rows and every RecordLink in which it is parent or child.
     */
    fun inactivateRecord(FMID: String) {
        val db = this.readableDatabase
        val qry : String = "DELETE FROM Record WHERE FMID = ? "
        db.execSQL(qry, arrayOf(FMID))
        val qry1 : String = "DELETE FROM RecordMeta WHERE FMID = ? "
        db.execSQL(qry1, arrayOf(FMID))
        val qry2 : String = "DELETE FROM RecordLink WHERE parentFMID = ? " +
                "OR childFMID = ? "
        db.execSQL(qry2, arrayOf(FMID, FMID))
        db.close()
    }

    /**
     * Appends without checking for an existing name, so calling it twice for one name leaves two
     * rows. readConfig then returns the json of whichever row the query yields first.
     */
    fun insertConfig(config: Config) {
        val db = this.writableDatabase
        val rec = ContentValues()
        rec.put("name", config.name)
        rec.put("type", config.type)
        rec.put("json", config.json)
        db.insert("Config", null, rec)
    }

    /**
     * Upserts by FMID: a count of matching rows decides between insert and update. Writes go
     * through readableDatabase, which SQLiteOpenHelper returns writable unless the database can
     * only be opened read-only.
     */
    fun insertRecord(record: Record) {
        val recordExists: Int
        val db = this.readableDatabase
        val FMID = record.FMID

        val qry : String = "Select * from Record WHERE FMID = ? "
        val result = db.rawQuery(qry, arrayOf(FMID))
        recordExists = result.count
        result.close()
        if ( recordExists == 0 ) {
            val rec = ContentValues()
            rec.put("FMID", record.FMID)
            rec.put("recordtype", record.recordtype)
            rec.put("notDeleted", record.notDeleted)
            db.insert("Record", null, rec)
        } else {
            // On an existing FMID only notDeleted changes. recordtype keeps its first stored
            // value, so a record cannot change type through this method.
            val crec = ContentValues()
            crec.put("notDeleted", record.notDeleted)
            db.update("Record", crec, "FMID = ?", arrayOf(FMID))
        }
        db.close()
    }

    /**
     * Adds a parent-child link unless the same ordered pair already exists; the reverse pair
     * (child, parent) counts as a different link. parenttype and childtype are not filled here.
     */
    fun insertRecordLink(parentFMID: String, childFMID: String, inApp: Boolean) {
        val LinkExists: Int
        val db = this.readableDatabase
        val qry: String = "Select * from RecordLink " +
                "WHERE parentFMID = ? " +
                "AND childFMID = ?"
        val result = db.rawQuery(qry, arrayOf(parentFMID, childFMID))
        LinkExists = result.count
        result.close()
        db.close()
        if ( LinkExists == 0 ) {
            val db2 = this.writableDatabase
            val rec = ContentValues()
            rec.put("parentFMID", parentFMID)
            rec.put("childFMID", childFMID)
            // Only in-app links get a created value. A link added with inApp false keeps created
            // NULL, and NULL > text is not true in SQL, so syncDataPush never sends such links.
            if ( inApp ) {
                // if action initiated in app rather than in # sync, add time stamp
                val stamp = Timestamp(System.currentTimeMillis()) // can't send it as date must be string
                val nowTimeStamp = stamp.toString()
                rec.put("created", nowTimeStamp)
            }
            db2.insert("RecordLink", null, rec)
            db2.close()
        }
    }

    /**
     * Upserts a value without marking it for push: neither branch stamps modified with the current
     * time, so values stored here are not picked up by syncDataPush. updateValueText is the method
     * that does stamp them.
     */
    fun insertRecordMeta(recordmeta: RecordMeta) {
        val metaExists: Int
        val FMID = recordmeta.FMID
        val metakey = recordmeta.metakey
        val timestamp = Timestamp(System.currentTimeMillis()) // can't send it as date must be string
        val nowTimeStamp = timestamp.toString()

        val db = this.readableDatabase
        val qry : String = "Select * from RecordMeta WHERE FMID = ? AND metakey = ?"
        val result = db.rawQuery(qry, arrayOf(FMID.toString(), metakey.toString()))
        metaExists = result.count
        result.close()
        if ( metaExists == 0 ) {

            val db2 = this.writableDatabase
            val rec = ContentValues()
            rec.put("FMID", recordmeta.FMID)
            rec.put("metakey", recordmeta.metakey)
            rec.put("value_text", recordmeta.value_text)
            // '0' compares below any timestamp text that begins with a digit from 1 upwards, such
            // as the Sys defaults. A new row from here therefore stays out of the push until
            // updateValueText restamps it.
            rec.put("modified", "0")
            db2.insert("RecordMeta", null, rec)
        } else {
            // Existing row: only value_text changes. modified, filesystem and path are left as
            // they are unless the filesystem step below runs.
            val rec = ContentValues()
            rec.put("value_text", recordmeta.value_text)
            db.update("RecordMeta", rec, "FMID = ? AND metakey = ?", arrayOf(FMID.toString(), metakey.toString()))
        }
        // A new row with a non-empty filesystem has path NULL, which places it in the queue read
        // by selectDownloadableFiles.
        if ( ( metaExists == 0 ) and ( recordmeta.filesystem != "") ) {
            val rec = ContentValues()
            rec.put("filesystem", recordmeta.filesystem)
            db.update("RecordMeta", rec, "FMID = ? AND metakey = ?", arrayOf(FMID.toString(), metakey.toString()))
        }
        // Runs only when exactly one row matched; with two or more duplicate rows, filesystem and
        // path are left untouched. Clearing path puts the row back in the download queue.
        if ( ( metaExists == 1 ) and ( recordmeta.filesystem != "") ) {
            // existing entry: store the new filesystem state and clear the local path
            val rec = ContentValues()
            rec.put("filesystem", recordmeta.filesystem)
            rec.putNull("path")
            db.update("RecordMeta", rec, "FMID = ? AND metakey = ?", arrayOf(FMID.toString(), metakey.toString()))
        }
        db.close()
    }

    /**
     * Creates the single Sys row if no row for 'org1' exists. The two timestamp readers and the
     * three Sys update methods call this first, so their query or update finds a row; the update
     * methods select by id = 1, which the row made here also carries. readAppMainPage and
     * readAppUserFMID do not call it and handle a missing row themselves.
     */
    private fun insertActiveOrg() {
        // build sys table  if there is not already a record
        val sysExists: Int
        val db = this.readableDatabase
        val qry : String = "Select * from Sys WHERE org = '" + "org1" + "' "
        val result = db.rawQuery(qry, null)
        sysExists = result.count
        result.close()
        if ( sysExists == 0) {
            val rec = ContentValues()
            rec.put("id", 1)
            rec.put("org", "org1")
            // Both timestamps start one second after the epoch, below any later timestamp text.
            // The first syncDataPush therefore selects every row whose modified or created holds a
            // real time.
            rec.put("lastTimeStamp", "1970-01-01 00:00:01")
            rec.put("serverTimeStamp", "1970-01-01 00:00:01")
            // SQLite table names ignore case, so 'sys' is the Sys table.
            db.insert("sys", null, rec)
        }
        db.close()
    }

    /**
     * Queues an action with completed and createdTimeStamp left NULL; a NULL completed marks it
     * pending for selectNextCallBackAction. actionParam is stored as the JSON object's text form
     * and is returned later as that string, not parsed back.
     */
    fun insertCallBackAction(relatedFMID: String, triggeredAction: String, actionParam: JSONObject) {
        val db = this.readableDatabase
        val strActionParam: String = actionParam.toString()
        val rec = ContentValues()
        rec.put("relatedFMID", relatedFMID)
        rec.put("triggeredAction", triggeredAction)
        rec.put("actionParam", strActionParam)
        db.insert("CallBackAction", null, rec)
        db.close()
    }

    /**
     * Creates a record of the given type with notDeleted = 1, so it appears in readRecordList's
     * default query, and returns its new FMID. No collision check is made: on a repeated id,
     * insertRecord would only rewrite notDeleted of the existing row.
     */
    fun newRecord(recordtype: String): String {
        val newFMID = generateRandomFMID()
        val record: Record = Record(newFMID, recordtype, 1)
        insertRecord(record)
        return newFMID
    }


    /**
     * Builds an id of 'a' followed by groups of 4, 5, 5 and 5 characters drawn from charPool and
     * joined by '-', 23 characters in all, shaped aXXXX-XXXXX-XXXXX-XXXXX. Each drawn character is
     * one of 16, giving 16^19 possible ids.
     */
    private fun generateRandomFMID(): String {
        val idx1 = (1..4).map { Random.nextInt(0, charPool.size) }
            .map(charPool::get)
            .joinToString("");

        val idx2 = (1..5).map { Random.nextInt(0, charPool.size) }
            .map(charPool::get)
            .joinToString("");

        val idx3 = (1..5).map { Random.nextInt(0, charPool.size) }
            .map(charPool::get)
            .joinToString("");

        val idx4 = (1..5).map { Random.nextInt(0, charPool.size) }
            .map(charPool::get)
            .joinToString("");

        return "a" + idx1 + "-" + idx2 + "-" + idx3 + "-" + idx4
    }

    /**
     * Returns the json column of the first row stored under name, or the marker 'noconfig' when
     * none exists. Callers must test for that marker rather than for an empty result.
     */
    fun readConfig(name: String): String {
        val configList: MutableList<String> = ArrayList<String>()
        val db = this.readableDatabase
        val query : String = "Select * from Config WHERE name = ? "
        val result = db.rawQuery(query, arrayOf(name))
        val resultExists = result.count
        var resultString: String = ""
        if ( resultExists > 0){
            result.moveToFirst()
            val strName = result.getString(result.getColumnIndex("json")).toString()
            resultString = strName
        } else {
            resultString = "noconfig"
        }
        result.close()
        db.close()
        return resultString
    }

    /**
     * Runs a caller-supplied SQL string as written and turns each row into a JSON object keyed by
     * column name, in cursor order. Only text cells keep their value; integers, reals, blobs and
     * NULLs all become an empty string. For example, a Record row comes back with FMID and
     * recordtype as text and notDeleted as "". An empty result gives an empty array.
     */
    fun performQuery(query: String) : JSONArray {
        var jsResult = JSONArray()
        val db = this.readableDatabase
        var debugInfo: String = ""
        val result = db.rawQuery(query, null)
        val resultExists = result.count
        debugInfo = "$debugInfo result count : $resultExists "
        if ( resultExists > 0){
            result.moveToFirst()
                do {
                    val numColumns = result.columnCount
                    val jsRecord = JSONObject()
                    debugInfo = "$debugInfo ... $numColumns "
                    for ( i: Int in 0 until numColumns ) {
                        val key = result.getColumnName(i)
                        debugInfo = "$debugInfo key : $key"
                        val columnIdx = result.getColumnIndex(key)
                        debugInfo = "$debugInfo index : $columnIdx"
                        if ( result.getType(columnIdx) == FIELD_TYPE_STRING ) {
                            val value = result.getString(columnIdx).toString()
                            debugInfo = "$debugInfo value : $value"
                            jsRecord.put(key, value)
                        } else {
                            jsRecord.put(key,"")
                        }
                    }
                    jsResult.put(jsRecord)
                } while (result.moveToNext())
        }
        result.close()
        db.close()

        return jsResult
    }

    /**
     * Maps query rows to Record objects, reading only FMID and recordtype; notDeleted stays null
     * in the result. A supplied query must return columns named FMID and recordtype, because
     * getColumnIndex returns -1 for a missing name. An empty string selects every record with
     * notDeleted = 1.
     */
    fun readRecordList(query: String): List<Record> {
        val recordList: MutableList<Record> = ArrayList<Record>()
        var fullquery: String = query
        if ( query == "" ) {fullquery = "Select * from Record WHERE notDeleted = 1"}
        val db = this.readableDatabase
        val result = db.rawQuery( fullquery, null)
        val resultExists = result.count
        if ( resultExists > 0){
            result.moveToFirst()
            do {
                // for now assume the returned support all values
                val record: Record = Record("null", null, null)
                // Rows whose FMID is not text, NULL included, are skipped and not added to the
                // list.
                if ( result.getType(result.getColumnIndex("FMID")) == FIELD_TYPE_STRING ) {
                    record.FMID = result.getString(result.getColumnIndex("FMID")).toString()
                    record.recordtype =
                        result.getString(result.getColumnIndex("recordtype")).toString()
                    recordList.add(record)
                }
                println(record)
            } while (result.moveToNext())
        }
        result.close()
        db.close()

        return recordList
    }

    /**
     * Returns the rows stored for one FMID and metakey, normally zero or one. Only FMID, metakey
     * and value_text are copied; the other constructor arguments stay null. The list is empty when
     * no row matches.
     */
    fun readRecordMeta(FMID: String, metakey: String): List<RecordMeta> {
        val metaList: MutableList<RecordMeta> = ArrayList<RecordMeta>()
        val db = this.readableDatabase
        val qry : String = " Select * from RecordMeta WHERE FMID = ? AND metakey = ? "
        val result = db.rawQuery(qry, arrayOf(FMID, metakey))
        println("readRecordMeta result " + result.toString())
        if (result.moveToFirst() ) {
            // for now assume the returned support all values
            do {
                val recordmeta: RecordMeta =
                    RecordMeta("null", null, null, null, null, null, null)
                recordmeta.FMID = result.getString(result.getColumnIndex("FMID")).toString()
                recordmeta.metakey = result.getString(result.getColumnIndex("metakey")).toString()
                recordmeta.value_text =
                    result.getString(result.getColumnIndex("value_text")).toString()
                metaList.add(recordmeta)
                println("recordmeta " + recordmeta.toString())
            } while (result.moveToNext())
        }
        result.close()
        db.close()
        return metaList
    }

    /**
     * Same mapping as readRecordMeta, applied to the whole table in the order SQLite returns the
     * rows.
     */
    fun readAllRecordMeta(): List<RecordMeta> {
        val metaList: MutableList<RecordMeta> = ArrayList<RecordMeta>()
        val db = this.readableDatabase
        val qry : String = "SELECT * FROM RecordMeta"
        val result = db.rawQuery(qry, null)
        if (result.moveToFirst() ) {
            // for now assume the returned support all values
            do {
                val recordmeta: RecordMeta =
                    RecordMeta("null", null, null, null, null, null, null)
                recordmeta.FMID = result.getString(result.getColumnIndex("FMID")).toString()
                recordmeta.metakey = result.getString(result.getColumnIndex("metakey")).toString()
                recordmeta.value_text =
                    result.getString(result.getColumnIndex("value_text")).toString()
                metaList.add(recordmeta)
                println("recordmeta " + recordmeta.toString())
            } while (result.moveToNext())
        }
        result.close()
        db.close()
        return metaList
    }

    /**
     * Returns the local file path for one value, or an empty string when no row matches or path is
     * NULL. If duplicate rows exist, the last row with a text path wins, because the loop keeps
     * overwriting the result.
     */
    fun readRecordMetaFilePath(FMID: String, metakey: String): String {
        var recordMetaPath: String = ""
        val db = this.readableDatabase
        val qry : String = " Select * from RecordMeta WHERE FMID = ? AND metakey = ? "
        val result = db.rawQuery(qry, arrayOf(FMID, metakey))
        println("readRecordMetaFilePath count " + result.count)
        if (result.moveToFirst() ) {

            do {
                // at this point, we are expecting a single record found
                val columnIdx = result.getColumnIndex("path")
                if ( result.getType(columnIdx) == FIELD_TYPE_STRING ) {
                    recordMetaPath = result.getString(columnIdx).toString()
                }
            } while (result.moveToNext())
        }

        result.close()
        db.close()
        println("readRecordMetaFilePath path " + recordMetaPath)
        return recordMetaPath
    }


    /**
     * Reads appmainpage from the Sys row's config JSON. Returns 'defaultAppMainPage' when the row
     * is missing or config is NULL. When config exists but lacks the key, optString yields an
     * empty string instead of the default.
     */
    fun readAppMainPage(): String {
        var appMainPage: String = ""
        val db = this.readableDatabase
        val query : String = "SELECT config FROM Sys WHERE id = 1"
        val result = db.rawQuery(query, null)
        val resultExists = result.count

        // moveToFirst and getColumnIndex are harmless on an empty cursor. getType is only reached
        // after the count check confirms exactly one row.
        result.moveToFirst()
        val columnIdx = result.getColumnIndex("config")
        println(columnIdx)
        if ( resultExists == 1 ){
            if ( result.getType(columnIdx) == FIELD_TYPE_STRING ) {
                val jsConfig = result.getString(columnIdx)
                // A config string that is not valid JSON makes the JSONObject constructor throw
                // JSONException, which is not caught here.
                val sysConfig = JSONObject(jsConfig)
                appMainPage = sysConfig.optString("appmainpage")
            } else {
                appMainPage = "defaultAppMainPage"
            }
        } else {
            Log.e("readAppMainPage", "no config pour Sys 1")
            appMainPage = "defaultAppMainPage"
        }
        result.close()
        db.close()
        return appMainPage
    }

    /**
     * Reads appuserfmid from the Sys config in the same way. It returns 'none' when the row is
     * missing or config is NULL, and an empty string when the key is absent.
     */
    fun readAppUserFMID(): String {
        var appUserFMID: String = "none"
        val db = this.readableDatabase
        val query : String = "SELECT config FROM Sys WHERE id = 1"
        val result = db.rawQuery(query, null)
        val resultExists = result.count

        result.moveToFirst()
        val columnIdx = result.getColumnIndex("config")
        if ( resultExists == 1 ){
            if ( result.getType(columnIdx) == FIELD_TYPE_STRING ) {
                val jsConfig = result.getString(columnIdx)
                val sysConfig = JSONObject(jsConfig)
                appUserFMID = sysConfig.optString("appuserfmid")
            }
        }
        result.close()
        db.close()
        return appUserFMID
    }


    /**
     * Ensures the Sys row exists before reading, so moveToFirst finds a row. Before any
     * updateServerTimeStamp, the result is the one-second-after-epoch default.
     */
    private fun readServerTimeStamp(): String {
        insertActiveOrg()
        val db = this.readableDatabase
        val query : String = "SELECT serverTimeStamp FROM Sys WHERE org = '" + "org1" + "'"
        val result = db.rawQuery(query, null)
        result.moveToFirst()
        val serverTimeStamp: String =
            result.getString(result.getColumnIndex("serverTimeStamp"))
        result.close()
        db.close()
        return serverTimeStamp
    }

    /**
     * Returns the mark of the last push, stored by updateSysTimeStamp. syncDataPush uses it as the
     * lower bound for modified and created.
     */
    private fun readSysTimeStamp(): String {
        insertActiveOrg()
        val db = this.readableDatabase
        val query : String = "SELECT * FROM Sys WHERE org = '" + "org1" + "'"
        val result = db.rawQuery(query, null)
        val count = result.count
        println("readSysTimeStamp count : $count")
        result.moveToFirst()
        val lastTimeStamp: String = result.getString(result.getColumnIndex("lastTimeStamp"))
        println("readSysTimeStamp lastTimeStamp : $lastTimeStamp")
        result.close()
        db.close()
        return lastTimeStamp
    }

    /**
     * Builds the outgoing sync payload. recordmeta lists every meta value whose modified text
     * sorts after lastTimeStamp, each with its FMID, metakey, value and the record's type.
     * recordlink lists the links created after that mark. The comparison is on text, which follows
     * time order because Timestamp.toString writes the year first, with fixed-width fields down to
     * the seconds. The payload also carries the last stored server timestamp and the device time.
     */
    fun syncDataPush() : JSONObject {
        // Taken at entry, before the Sys row is read. It goes into the payload as systimestamp and
        // is not written to Sys here.
        val timestamp = Timestamp(System.currentTimeMillis())

        val lastTimeStamp = readSysTimeStamp()
        val serverTimeStamp = readServerTimeStamp()

        val db = this.readableDatabase
        // The LEFT JOIN keeps meta rows whose FMID has no Record row, with recordtype NULL for
        // them. Rows with modified NULL, such as those written only by updateFilePath or
        // updateFilePathDownload, never satisfy the comparison.
        val query : String = " SELECT *, Record.recordtype FROM RecordMeta " +
                "LEFT JOIN Record ON RecordMeta.FMID = Record.FMID " +
                "WHERE modified > '" + lastTimeStamp + "'  "
        println("syncDataPush query : $query")
        val metaresult = db.rawQuery(query, null)
        val textResult = metaresult.toString()
        println("syncDataPush lastTimeStamp : $lastTimeStamp")
        println("syncDataPush result $textResult")
        val jsRecordMeta = JSONArray()
        if (metaresult.moveToFirst() ) {
            // for now assume the returned support all values
            do {
                val jsrec = JSONObject()
                jsrec.put("FMID", metaresult.getString(metaresult.getColumnIndex("FMID")).toString())
                jsrec.put("metakey", metaresult.getString(metaresult.getColumnIndex("metakey")).toString())
                jsrec.put("value", metaresult.getString(metaresult.getColumnIndex("value_text")).toString() )
                jsrec.put("recordtype", metaresult.getString(metaresult.getColumnIndex("recordtype")).toString() )
                jsRecordMeta.put(jsrec)
            } while (metaresult.moveToNext())
        }
        metaresult.close()
        db.close()

        val dblink = this.readableDatabase
        // Links with created NULL are excluded, so only links added with inApp true are pushed.
        var querylink: String = " SELECT parentFMID, childFMID FROM RecordLink WHERE created > '" + lastTimeStamp + "'  "
        println("syncDataPush querylink : $querylink")
        val linkresult = dblink.rawQuery(querylink, null)
        println("syncDataPush resultlink " + linkresult.toString())
        val jsRecordLink = JSONArray()
        if (linkresult.moveToFirst() ) {
            // for now assume the returned support all values
            do {
                val jsrec = JSONObject()
                jsrec.put("parentFMID", linkresult.getString(linkresult.getColumnIndex("parentFMID")).toString())
                jsrec.put("childFMID", linkresult.getString(linkresult.getColumnIndex("childFMID")).toString() )
                jsRecordLink.put(jsrec)
            } while (linkresult.moveToNext())
        }
        linkresult.close()
        dblink.close()

        val results = JSONObject()
        results.put("recordmeta", jsRecordMeta )
        results.put("recordlink", jsRecordLink)
        results.put("timestamp", serverTimeStamp)
        results.put("systimestamp", timestamp)

        return results
    }


    /**
     * Uses the same LIMIT 1 query as selectNextCallBackAction. The array is either empty or holds
     * one action, the pending one with the lowest id.
     */
    fun selectCallBackActions() : JSONArray {
        val db = this.readableDatabase
        val query : String = "SELECT * FROM CallBackAction WHERE completed IS NULL ORDER BY id LIMIT 1;"
        val result = db.rawQuery(query, null)

        val jsCallBackActions = JSONArray()
        if (result.moveToFirst() ) {
            // for now assume the returned support all values
            do {
                val jsCallBackAction = JSONObject()
                jsCallBackAction.put("id", result.getInt(result.getColumnIndex("id")))
                jsCallBackAction.put("relatedFMID", result.getString(result.getColumnIndex("relatedFMID")).toString())
                jsCallBackAction.put("triggeredAction", result.getString(result.getColumnIndex("triggeredAction")).toString())
                jsCallBackAction.put("actionParam", result.getString(result.getColumnIndex("actionParam")).toString())
                jsCallBackActions.put(jsCallBackAction)
            } while (result.moveToNext())
        }
        result.close()
        db.close()
        return jsCallBackActions
    }

    /**
     * Returns the oldest pending action as a JSON object, or an empty object when the queue is
     * empty. The same action stays the answer until updateActionCallBack marks its id completed.
     */
    fun selectNextCallBackAction() : JSONObject {
        val db = this.readableDatabase
        val query : String = "SELECT * FROM CallBackAction WHERE completed IS NULL ORDER BY id LIMIT 1;"
        val result = db.rawQuery(query, null)

        val jsCallBackAction = JSONObject()
        if (result.moveToFirst() ) {
            // for now assume the returned support all values
            do {
                jsCallBackAction.put("id", result.getInt(result.getColumnIndex("id")))
                jsCallBackAction.put("relatedFMID", result.getString(result.getColumnIndex("relatedFMID")).toString())
                jsCallBackAction.put("triggeredAction", result.getString(result.getColumnIndex("triggeredAction")).toString())
                jsCallBackAction.put("actionParam", result.getString(result.getColumnIndex("actionParam")).toString())
            } while (result.moveToNext())
        }
        result.close()
        db.close()
        return jsCallBackAction
    }

    /**
     * Download queue: values that have a filesystem entry but no local path yet, as set by
     * insertRecordMeta. updateFilePathDownload fills path and so removes a row from this queue.
     */
    fun selectDownloadableFiles() : JSONArray {
        val db = this.readableDatabase
        val query : String = "SELECT FMID, metakey FROM RecordMeta WHERE filesystem IS NOT NULL AND path IS NULL;"
        val result = db.rawQuery(query, null)

        val jsDownloadableFiles = JSONArray()
        if (result.moveToFirst() ) {
            // for now assume the returned support all values
            do {
                val jsDownloadableFile = JSONObject()
                jsDownloadableFile.put("FMID", result.getString(result.getColumnIndex("FMID")).toString())
                jsDownloadableFile.put("metakey", result.getString(result.getColumnIndex("metakey")).toString())
                jsDownloadableFiles.put(jsDownloadableFile)
            } while (result.moveToNext())
        }
        result.close()
        db.close()
        return jsDownloadableFiles
    }

    /**
     * Returns one entry of the download queue, or an empty object when none remains. The count
     * check keeps the code from reading an empty cursor.
     */
    fun selectNextDownloadableFile() : JSONObject {
        val db = this.readableDatabase
        val query : String = "SELECT FMID, metakey FROM RecordMeta WHERE filesystem IS NOT NULL AND path IS NULL LIMIT 1;"
        val result = db.rawQuery(query, null)
        val resultSize = result.count

        val jsDownloadableFile = JSONObject()
        if ( resultSize == 1 ) {
            if (result.moveToFirst()) {
                // for now assume the returned support all values
                do {
                    jsDownloadableFile.put(
                        "FMID",
                        result.getString(result.getColumnIndex("FMID")).toString()
                    )
                    jsDownloadableFile.put(
                        "metakey",
                        result.getString(result.getColumnIndex("metakey")).toString()
                    )
                } while (result.moveToNext())
            }
        }
        result.close()
        db.close()
        return jsDownloadableFile
    }

    /**
     * Upload queue: values marked 'newfile' by updateFilePath that have a local path. When
     * updateFilesystemUpload replaces 'newfile' with another value, the row leaves this queue.
     */
    fun selectUploadableFiles() : JSONArray {
        val db = this.readableDatabase
        val query : String = "SELECT FMID, metakey, path FROM RecordMeta WHERE filesystem = 'newfile' AND path IS NOT NULL;"
        val result = db.rawQuery(query, null)

        val jsUploadableFiles = JSONArray()
        if (result.moveToFirst() ) {
            // for now assume the returned support all values
            do {
                val jsUploadableFile = JSONObject()
                jsUploadableFile.put("FMID", result.getString(result.getColumnIndex("FMID")).toString())
                jsUploadableFile.put("metakey", result.getString(result.getColumnIndex("metakey")).toString())
                jsUploadableFile.put("path", result.getString(result.getColumnIndex("path")).toString())
                jsUploadableFiles.put(jsUploadableFile)
            } while (result.moveToNext())
        }
        result.close()
        db.close()
        return jsUploadableFiles
    }

    /**
     * Returns one upload entry with its path, or an empty object when the queue is empty.
     */
    fun selectNextUploadableFile() : JSONObject {
        val db = this.readableDatabase
        val query : String = "SELECT FMID, metakey, path FROM RecordMeta WHERE filesystem = 'newfile' AND path IS NOT NULL LIMIT 1;"
        val result = db.rawQuery(query, null)

        val jsUploadableFile = JSONObject()
        if (result.moveToFirst() ) {
            // for now assume the returned support all values
            do {
                jsUploadableFile.put("FMID", result.getString(result.getColumnIndex("FMID")).toString())
                jsUploadableFile.put("metakey", result.getString(result.getColumnIndex("metakey")).toString())
                jsUploadableFile.put("path", result.getString(result.getColumnIndex("path")).toString())
            } while (result.moveToNext())
        }
        result.close()
        db.close()
        return jsUploadableFile
    }

    /**
     * Marks the action done by setting completed to 1, which removes it from both CallBackAction
     * selects. The row itself is kept.
     */
    fun updateActionCallBack(id: Int, response: String) {
        println("Updating Action Call Back")
        val db = this.readableDatabase
        val rec = ContentValues()
        rec.put("completed", 1)
        db.update("CallBackAction", rec, "id = "+ id, null)
        db.close()
    }

    /**
     * Records a locally created file: upserts path and sets filesystem to 'newfile', which places
     * the row in the upload queue. modified is not touched, so this alone does not add the value
     * to syncDataPush.
     */
    fun updateFilePath(FMID: String, metakey: String, path: String) {
        println("UpdatingFilePath")
        println(FMID)
        println(metakey)
        println(path)
        var qry: String = ""
        val db = this.readableDatabase
        qry = "SELECT * FROM RecordMeta WHERE FMID = ? AND metakey = ?;"
        val result = db.rawQuery(qry, arrayOf(FMID, metakey))
        val numUpdates = result.count
        result.close()
        if (numUpdates == 0) {
            val recordMeta = ContentValues()
            recordMeta.put("FMID", FMID)
            recordMeta.put("metakey", metakey)
            recordMeta.put("path" , path)
            recordMeta.put("filesystem", "newfile")
            db.insert("RecordMeta", null, recordMeta)
        } else {
            val recordMeta = ContentValues()
            recordMeta.put("path" , path)
            recordMeta.put("filesystem", "newfile")
            db.update("RecordMeta", recordMeta, "FMID = ? AND metakey = ?", arrayOf(FMID, metakey))
        }
        db.close()
    }

    /**
     * Stores the path of a downloaded file and leaves filesystem as it was, so the row leaves the
     * download queue. A row inserted here has filesystem NULL, so it joins neither queue.
     */
    fun updateFilePathDownload(FMID: String, metakey: String, path: String) {
        println("UpdatingFilePathDownload")
        println(FMID)
        println(metakey)
        println(path)
        val db = this.readableDatabase
        val qry : String = "SELECT * FROM RecordMeta WHERE FMID = ? AND metakey = ?;"
        val result = db.rawQuery(qry, arrayOf(FMID, metakey))
        val numUpdates = result.count
        result.close()
        if (numUpdates == 0) {
            val recordMeta = ContentValues()
            recordMeta.put("FMID", FMID)
            recordMeta.put("metakey", metakey)
            recordMeta.put("path" , path)
            db.insert("RecordMeta", null, recordMeta)
        } else {
            val recordMeta = ContentValues()
            recordMeta.put("path" , path)
            db.update("RecordMeta", recordMeta, "FMID = ? AND metakey = ?", arrayOf(FMID, metakey))
        }
        db.close()
    }

    /**
     * Only updates an existing row; when no row has this FMID and metakey, nothing is written. Any
     * value other than 'newfile' takes the row out of the upload queue.
     */
    fun updateFilesystemUpload(FMID: String, metakey: String, filesystem: String) {
        println("updateFilesystemUpload")
        println(FMID)
        println(metakey)
        println(filesystem)
        val db = this.readableDatabase
        val recordMeta = ContentValues()
        recordMeta.put("filesystem", filesystem)
        db.update("RecordMeta", recordMeta, "FMID = ? AND metakey = ?", arrayOf(FMID, metakey))
        db.close()
    }


    /**
     * Replaces the whole Sys config JSON that readAppMainPage and readAppUserFMID read.
     */
    fun updateSysConfig(config: String) {
        insertActiveOrg()
        val db = this.writableDatabase
        val rec = ContentValues()
        rec.put("config" , config)
        db.update("Sys", rec, "id = "+ 1,null)
    }

    /**
     * Stores the server's timestamp text, which is returned as the timestamp field of the next
     * syncDataPush.
     */
    fun updateServerTimeStamp(serverTimeStamp: String) {
        insertActiveOrg()
        val db = this.writableDatabase
        val rec = ContentValues()
        rec.put("serverTimeStamp" , serverTimeStamp)
        db.update("Sys", rec, "id = "+ 1,null)
    }

    /**
     * Advances the push mark, so rows stamped at or before this time are left out of later
     * syncDataPush results. It is stored through Timestamp.toString, so it compares with modified
     * and created values written the same way.
     */
    fun updateSysTimeStamp(timeStamp: Timestamp) {
        insertActiveOrg()
        val timeStampString = timeStamp.toString()
        val db = this.writableDatabase
        val rec = ContentValues()
        rec.put("lastTimeStamp" , timeStampString)
        db.update("Sys", rec, "id = "+ 1,null)
    }

    /**
     * Upserts value_text and stamps modified with the current time. That stamp puts the value in
     * the next syncDataPush whose lastTimeStamp is earlier.
     */
    fun updateValueText(FMID: String, metakey: String, value: String) {
        var qry : String = ""
        val recordFound : Int
        val db = this.readableDatabase
        qry = "Select * from RecordMeta WHERE FMID = ? AND metakey = ?"
        val result = db.rawQuery(qry, arrayOf(FMID, metakey))
        recordFound = result.count
        result.close()
        db.close()
        val timestamp = Timestamp(System.currentTimeMillis()) // can't send it as date must be string
        val nowTimeStamp = timestamp.toString()

            val db2 = this.writableDatabase
            if ( recordFound == 0 ) {
                val recordMeta = ContentValues()
                recordMeta.put("FMID", FMID)
                recordMeta.put("metakey", metakey)
                recordMeta.put("value_text", value)
                recordMeta.put("modified", nowTimeStamp)
                db2.insert("RecordMeta", null, recordMeta)
            } else {
                val recordMeta = ContentValues()
                recordMeta.put("value_text", value)
                recordMeta.put("modified", nowTimeStamp)
                db2.update("RecordMeta", recordMeta, "FMID = ? AND metakey = ?", arrayOf(FMID, metakey))
            }
            db2.close()

    }

    companion object {
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which discards
         * all stored data except the callback queue.
         */
        private val DATABASE_VERSION = 3

        /**
         * Sixteen characters, uppercase A to F then the digits 0 to 9, used by generateRandomFMID.
         */
        val charPool : List<Char> = ('A'..'F') + ('0'..'9')

    }

}
