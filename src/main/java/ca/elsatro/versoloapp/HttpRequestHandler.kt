/*
 * Moves data between the app's SQLite databases and two HTTP endpoints: getOrgInfo asks the
 * directory for an organisation and writes it to sys.db, and every other public method goes
 * through sendToOrg, which looks up that organisation's server URL and token and hands them to
 * send. send does one GET or POST, and treats any status other than 200 as an IOException. Each
 * public method runs inside logFailure, so an IOException or JSONException ends the method with a
 * log line instead of reaching the caller. The database writes come after the response is parsed,
 * and syncData writes its two timestamps only once all three arrays in the answer have been read.
 */
package ca.elsatro.versoloapp

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.sql.Timestamp
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Talks to the organisation directory and to the organisation's server: JSON over HTTP, called
 * from background threads. A network or HTTP failure is logged and leaves local data as it was.
 */
class HttpRequestHandler(private val context: Context) {

    companion object {
        private const val TAG = "HttpRequestHandler"
    }

    /**
     * Asks the directory (the string resource directory_url) for the organisation and stores it.
     */
    fun getOrgInfo(orgKey: String) = logFailure("getOrgInfo") {
        // The orgKey is URL-encoded, so a key with a space or an accent still forms one query
        // value.
        val directoryUrl = context.getString(R.string.directory_url)
        val org = JSONObject(String(send("$directoryUrl/directory?orgkey=${encode(orgKey)}", null, null)))
        // orgname and serverUrl are required, so a missing one throws a JSONException and no org
        // row is written; config falls back to an empty string when absent.
        SysDataBaseHandler(context, null, null, 1).insertOrg(
            Org(orgKey, org.getString("orgname"), org.getString("serverUrl"), org.optString("config"), null))
    }

    /**
     * The key is passed as "<orgKey>.db" because sendToOrg looks servers up by database name; a
     * rejected login makes send throw before updateUserToken runs, so the stored token stays as it
     * was.
     */
    fun getUserToken(orgKey: String, user: String, password: String) = logFailure("getUserToken") {
        val credentials = JSONObject().put("user", user).put("password", password)
        val answer = JSONObject(String(sendToOrg("$orgKey.db", "token", credentials.toString().toByteArray())))
        SysDataBaseHandler(context, null, null, 1).updateUserToken(orgKey, answer.getString("token"))
    }

    /**
     * Replaces the layouts and scripts and the Sys config with the server's.
     */
    fun syncConfig(activeOrg: String) = logFailure("syncConfig") {
        // A null body makes send use GET.
        val answer = JSONObject(String(sendToOrg(activeOrg, "config", null)))
        val configs = answer.getJSONArray("configs")
        // Both configs and sys are read before deleteConfigs, so an answer that lacks either one
        // fails before anything local is deleted.
        val sysConfig = answer.getJSONObject("sys").toString()
        val dh = DataBaseHandler(context, activeOrg, null, 1)
        // The local configs are cleared first so that the set on the server replaces them; a name
        // that the server no longer sends is not kept.
        dh.deleteConfigs()
        for (i in 0 until configs.length()) {
            val config = configs.getJSONObject(i)
            // type may be absent and is then stored as an empty string, but json must be an object
            // and is stored as its string form.
            dh.insertConfig(Config(config.getString("name"), config.optString("type"), config.getJSONObject("json").toString()))
        }
        dh.updateSysConfig(sysConfig)
    }

    /**
     * Pushes the local changes, then stores what the server has changed since the last sync.
     */
    fun syncData(activeOrg: String) = logFailure("syncData") {
        val dh = DataBaseHandler(context, activeOrg, null, 1)
        // The push is built before the request, and its systimestamp is reused at the end, so the
        // recorded sys time is the one taken when the push was built.
        val push = dh.syncDataPush()
        val answer = JSONObject(String(sendToOrg(activeOrg, "sync", push.toString().toByteArray())))
        val records = answer.getJSONArray("records")
        for (i in 0 until records.length()) {
            val record = records.getJSONObject(i)
            // A record without notDeleted is stored with 1.
            dh.insertRecord(Record(record.getString("FMID"), record.optString("recordtype"), record.optInt("notDeleted", 1)))
        }
        val metas = answer.getJSONArray("recordmeta")
        for (i in 0 until metas.length()) {
            val meta = metas.getJSONObject(i)
            // value and filesystem fall back to empty strings when absent; FMID and metakey are
            // required.
            dh.insertRecordMeta(RecordMeta(meta.getString("FMID"), meta.getString("metakey"), meta.optString("value"),
                meta.optString("filesystem"), null, null, null))
        }
        val links = answer.getJSONArray("recordlink")
        for (i in 0 until links.length()) {
            val link = links.getJSONObject(i)
            dh.insertRecordLink(link.getString("parentFMID"), link.getString("childFMID"), false)
        }
        // The server's timestamp is written only after records, recordmeta and recordlink have all
        // been read; if any array is missing, a JSONException skips both timestamp updates.
        dh.updateServerTimeStamp(answer.getString("timestamp"))
        dh.updateSysTimeStamp(push.get("systimestamp") as Timestamp)
    }

    /**
     * Fetches the file of a meta into getFilesDir(), under a new name with the extension of the
     * meta's file name (the viewers choose by extension).
     */
    fun downloadFilesWithCompletionHandler(activeOrg: String, file: JSONObject) = logFailure("download") {
        val fmid = file.getString("FMID")
        val metakey = file.getString("metakey")
        // The file is fetched by GET, keyed by FMID and metakey in the query string.
        val bytes = sendToOrg(activeOrg, "file?FMID=${encode(fmid)}&metakey=${encode(metakey)}", null)
        val dh = DataBaseHandler(context, activeOrg, null, 1)
        // The extension comes from the meta's current value_text; with no meta row or a null value
        // the name is empty and no extension is added.
        val serverName = dh.readRecordMeta(fmid, metakey).firstOrNull()?.value_text.orEmpty()
        // Example: "rapport.final.pdf" gives ".pdf", "SCAN.PDF" keeps its case as ".PDF", and
        // "scan" gives "".
        val extension = if (serverName.contains(".")) "." + serverName.substringAfterLast(".") else ""
        // The UUID makes each download a new file name, so a new download never overwrites an
        // earlier file.
        val filename = randomString(6) + "-${UUID.randomUUID()}$extension"
        // The bytes are written before the meta is updated, so a failed write leaves the meta
        // pointing at its previous file.
        File(context.filesDir, filename).writeBytes(bytes)
        dh.updateFilePathDownload(fmid, metakey, filename)
    }

    fun uploadFilesWithCompletionHandler(activeOrg: String, file: JSONObject) = logFailure("upload") {
        val fmid = file.getString("FMID")
        val metakey = file.getString("metakey")
        val path = file.getString("path")
        // path is relative to filesDir; a missing file throws FileNotFoundException, which is an
        // IOException, so nothing is sent.
        val bytes = File(context.filesDir, path).readBytes()
        // The local file name is sent as the name parameter next to the key of the meta.
        val answer = JSONObject(String(sendToOrg(activeOrg,
            "file?FMID=${encode(fmid)}&metakey=${encode(metakey)}&name=${encode(path)}", bytes)))
        // The value of filesystem in the server's answer is stored on the meta.
        DataBaseHandler(context, activeOrg, null, 1).updateFilesystemUpload(fmid, metakey, answer.getString("filesystem"))
    }

    fun processCallBackActionWithCompletionHandler(activeOrg: String, callBackAction: JSONObject) = logFailure("callback") {
        // The answer is kept as raw text and stored without being parsed as JSON.
        val answer = String(sendToOrg(activeOrg, "callback", callBackAction.toString().toByteArray()))
        DataBaseHandler(context, activeOrg, null, 1).updateActionCallBack(callBackAction.getInt("id"), answer)
    }

    /**
     * activeOrg is the org's database name ("<orgkey>.db"); its server URL and user token are in
     * sys.db.
     */
    private fun sendToOrg(activeOrg: String, path: String, body: ByteArray?): ByteArray {
        val server = SysDataBaseHandler(context, null, null, 1).getServerUrlAndToken(activeOrg)
        // A database with no server row ends the call here, as an IOException that logFailure
        // logs.
        val serverUrl = server.getAsString("serverUrl") ?: throw IOException("no server for $activeOrg")
        // The token may be null, and send then omits the Authorization header.
        return send("$serverUrl/$path", server.getAsString("userToken"), body)
    }

    /**
     * GET without a body, POST with one; any answer but 200 is an IOException.
     */
    private fun send(url: String, token: String?, body: ByteArray?): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // 10 s to connect and 30 s to read; a timeout throws SocketTimeoutException, which is
            // an IOException.
            connection.connectTimeout = 10000
            connection.readTimeout = 30000
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                // The body is written and closed before responseCode is read, because reading the
                // code sends the request and ends the output.
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            // Any code but 200 counts as a failure, 201 and 204 included.
            if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code from $url")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            // Runs on both the return and the throw.
            connection.disconnect()
        }
    }

    /**
     * Form encoding: for example "Café Lune" becomes "Caf%C3%A9+Lune".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Only IOException and JSONException are caught here; any other exception type reaches the
     * caller of the public method.
     */
    private inline fun logFailure(what: String, work: () -> Unit) {
        try {
            work()
        } catch (e: IOException) {
            Log.e(TAG, "$what: $e")
        } catch (e: JSONException) {
            Log.e(TAG, "$what: $e")
        }
    }
}
