/*
 * Stores organisation settings (key, name, server URL, config text and user token) in a single Org
 * table of a local SQLite file through Android's SQLiteOpenHelper. The helper always opens sys.db
 * at version 3, whatever name and version the caller passes. onCreate builds the table on first
 * open, and onUpgrade rebuilds it empty. insertOrg adds or overwrites one org by key, and
 * readOrgList returns them all. getServerUrlAndToken and updateUserToken read and write the
 * connection details that follow a login.
 */
package ca.elsatro.versoloapp

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

class SysDataBaseHandler(context: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version:Int)
    : SQLiteOpenHelper(context, DATABASE_NAME,factory,DATABASE_VERSION) {


    /**
     * Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade on existing installs, which
     * wipes every stored org.
     */
    companion object {
        private val DATABASE_VERSION = 3
        private val DATABASE_NAME = "sys.db"
    }

    override fun onCreate(db: SQLiteDatabase) {
        System.out.println("onCreate")
        val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS Org ( orgkey VARCHAR(10), orgname VARCHAR(100), serverUrl VARCHAR(256), config TEXT, usertoken VARCHAR(25) )"
        System.out.println(CREATE_TABLE)
        db.execSQL(CREATE_TABLE)
    }

    /**
     * Any version change drops Org and recreates it, so saved orgs and tokens do not survive an
     * upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        System.out.println("onUpgrade " + oldVersion + ", " + newVersion)
        val DROP_TABLE = "DROP TABLE Org"
        System.out.println(DROP_TABLE)
        db.execSQL(DROP_TABLE)
        val CREATE_TABLE = "CREATE TABLE Org ( orgkey VARCHAR(10), orgname VARCHAR(100), serverUrl VARCHAR(256), config TEXT, usertoken VARCHAR(25) )"
        System.out.println(CREATE_TABLE)
        db.execSQL(CREATE_TABLE)
    }

    /**
     * Upsert keyed on orgkey: it counts matching rows, inserts when none exist, and otherwise
     * updates the other columns. Both branches set usertoken to "notoken", so saving an org clears
     * any stored token.
     */
    fun insertOrg(org:Org) {
        val orgkey = org.orgkey
        val dbr = this.readableDatabase
        val cursor = dbr.rawQuery("Select * from Org WHERE orgKey = ? ",arrayOf(orgkey))
        val count = cursor.count
        cursor.close()
        if (count == 0) {
            val values = ContentValues()
            values.put("orgkey",org.orgkey)
            values.put("orgname",org.orgname)
            values.put("serverUrl",org.serverUrl)
            values.put("config",org.config)
            values.put("usertoken","notoken")
            dbr.insert("Org",null,values)
        } else {
            val values = ContentValues()
            values.put("orgname",org.orgname)
            values.put("serverUrl",org.serverUrl)
            values.put("config",org.config)
            values.put("usertoken","notoken")
            dbr.update("Org",values,"orgkey = ?",arrayOf(orgkey))
        }

    }

    /**
     * Returns every Org row in cursor order. The stored token column is not read; each Org gets
     * the literal text "usertoken" as its fifth value.
     */
    fun readOrgList():List<Org> {

        var orgList = mutableListOf<Org>()

        val db = this.getReadableDatabase()
        val requete = "Select * from Org"
        val cursor = db.rawQuery(requete,null)
        val count = cursor.count
        System.out.println("Found "+ count + " org... ")

        // On an empty table it returns one placeholder Org with key "none", so callers always get
        // at least one element.
        if (count==0) {
            val thisOrg = Org("none","Aucune organisation nest enregistr\u00e9e","none","none","notoken")
            orgList.add(thisOrg)
        } else {
            if (cursor.moveToFirst()) {
                do {
                    val thisOrg:Org = Org(
                            cursor.getString(cursor.getColumnIndex("orgkey")).toString(),
                            cursor.getString(cursor.getColumnIndex("orgname")).toString(),
                            cursor.getString(cursor.getColumnIndex("serverUrl")).toString(),
                            cursor.getString(cursor.getColumnIndex("config")).toString(),
                            "usertoken"
                    )
                    System.out.println("thisOrg " + thisOrg.toString()+" ")
                    orgList.add(thisOrg)
                } while (cursor.moveToNext())
            }
        }
        cursor.close()

        return orgList

    }

    // Read the server URL and user token of an org; the last 3 characters of orgKey are dropped first

    fun getServerUrlAndToken(orgKey: String): ContentValues {
        System.out.println("getServerUrlAndToken")
        System.out.println(orgKey.dropLast(3))
        var thisContentValue = ContentValues()
        val db = this.getReadableDatabase()
        val requete = "SELECT serverUrl, usertoken FROM Org WHERE orgkey = ? "
        System.out.println(requete)
        // The lookup key drops the caller's last three characters, so "org1xyz" matches the row
        // whose orgkey is "org1".
        val cursor = db.rawQuery(requete,arrayOf(orgKey.dropLast(3)))
        val count = cursor.count
        System.out.println("Count "+ count)
        // Only a single exact match fills the result; zero or duplicate rows return an empty
        // ContentValues.
        if (count==1) {
            cursor.moveToFirst()
            var myServerUrl:String = cursor.getString(cursor.getColumnIndex("serverUrl")).toString()
            System.out.println("serverUrl "+myServerUrl)
            thisContentValue.put("serverUrl",myServerUrl)
            // The token is stored under "userToken" only when the column is not null, so callers
            // must handle its absence.
            if(cursor.getString(cursor.getColumnIndex("usertoken")) != null) {
                var myUserToken: String = cursor.getString(cursor.getColumnIndex("usertoken")).toString()
                thisContentValue.put("userToken",myUserToken)
            }
        }
        cursor.close()
        return thisContentValue
    }

    /**
     * Uses orgKey exactly as given, with no characters dropped. An unknown key updates nothing,
     * and SQLite errors are printed rather than thrown.
     */
    fun updateUserToken(orgKey: String, userToken: String) {
        val db = this.getReadableDatabase()
        System.out.println("updateUserToken : orgKey = "+orgKey)
        System.out.println(orgKey)
        val cV = ContentValues()
        cV.put("usertoken",userToken)
        try {
            db.update("Org",cV," orgKey = ? ",arrayOf(orgKey))
        } catch (e: SQLiteException) {
            e.printStackTrace()

        }
    }

}
