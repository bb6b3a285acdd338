/*
 * Builds one screen at run time from JSON layout and script configurations kept in a
 * per-organisation local database, and keeps that database in step with a server through
 * HttpRequestHandler. After login it syncs configuration and data in a background coroutine, reads
 * the main page name and renders it; otherwise it takes layout, record id, metakey and
 * organisation from saved state or the launching intent. gotoLayout clears mainSection and hands
 * each configured element to an add* builder, which reads and writes record metadata through
 * DataBaseHandler using the active FMID, or a row's own FMID, and a metakey. Clickable elements
 * store their action JSON under a random key in actionObject; performAction and performScript
 * later run it. Actions and scripts share variableList, temporaryList, activeFMID and the
 * navigation history, while sync work runs off the main thread and posts view changes back with
 * runOnUiThread.
 */
package ca.elsatro.versoloapp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.util.Xml
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.github.barteksc.pdfviewer.PDFView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.ortiz.touchview.TouchImageView
import java.io.File
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

class MainActivity : AppCompatActivity() {

    /**
     * Set by createImageFile just before the camera intent starts, read by onActivityResult to
     * find the captured photo, and kept in the saved state so a recreated activity can still find
     * the file.
     */
    lateinit var currentPhotoPath: String
    /**
     * Set by stepIf and cleared by an "endif" step and at the start of every performScript call;
     * while true, performScript runs none of the steps it meets, "abortscript" included.
     */
    private var skipNextScriptStep = false
    /**
     * Guard that keeps justSyncData from starting a second pass while one is running; it is set at
     * the start of a pass and cleared after the callback actions are processed.
     */
    private var syncInProgress = false
    /**
     * Name of the layout last rendered by gotoLayout; it is saved in onSaveInstanceState and
     * re-rendered from there when the activity is recreated.
     */
    private var activeLayout = "appmainlayout"
    /**
     * Script named by the current layout's "onbacknavigationscript"; the logo, back and home
     * buttons run it before navigating, and an empty value means no script.
     */
    private var onBackNavigationScript = ""
    /**
     * Record whose metadata the direct-form inputs, documents, maps, signatures and "activefmid"
     * options read and write; card clicks, setactivefmid steps and back navigation change it.
     */
    var activeFMID = ""
    /**
     * Metakey that onActivityResult stores the captured photo's file name under; openCamera sets
     * it from the step's "metakey" just before launching the camera.
     */
    private var activeMetakey = ""
    /**
     * Database name passed to every DataBaseHandler and sync call; after login it is the
     * organisation key followed by ".db".
     */
    var activeOrg = ""
    /**
     * One entry per gotoLayout call, holding the layout name with the FMID and metakey active when
     * it was rendered; backNavigation and hardRefreshLayout pop entries and re-render them.
     */
    private var navigationHistory:MutableList<NavigationHistory> = mutableListOf<NavigationHistory>()
    /**
     * Maps the random keys made by addToActionObject to action JSON; click listeners hold only the
     * key and performAction looks the action up here.
     */
    private var actionObject = JSONObject()
    /**
     * Script variables that outlive a single action; they come from capturevalueasvariable steps
     * and list-group card clicks, and titles, setactivefmid, setmetakey and QueryBuilder read
     * them.
     */
    var variableList = JSONObject()
    /**
     * Values that live only for one action and the scripts it runs, since performAction replaces
     * this object with an empty one after every action; stepNewRecord stores "newrecordid" here.
     */
    private var temporaryList = JSONObject()
    /**
     * Set by an "abortscript" step; each navigation button clears it, runs the back-navigation
     * script, and navigates only if the script left it false.
     */
    private var abortScript = false
    var aVariable = "TEST"
    /**
     * Request code used both for the camera permission prompt in openCamera and for the capture
     * intent, so onRequestPermissionsResult and onActivityResult both match on it.
     */
    private val REQUEST_IMAGE_CAPTURE = 1
    private val CAPTURE_PHOTO = 104
    /**
     * Request code of the camera permission prompt raised in onCreate; onRequestPermissionsResult
     * acts only on REQUEST_IMAGE_CAPTURE, so granting this prompt opens no camera.
     */
    private val cameraRequestId = 1222
    /**
     * Name of the organisation's main layout as returned by readAppMainPage; it holds "none" until
     * the first read.
     */
    private var appMainPage = "none"
    /**
     * The openCamera step held while the permission prompt is on screen, so
     * onRequestPermissionsResult can replay openCamera with the same metakey.
     */
    private var cameraElement = JSONObject()

    /**
     * Bundle keys for the instance state. onCreate reads back all but NAVIGATION_HISTORY, which is
     * written as the list's text form, so after recreation the history starts with only the
     * re-rendered layout.
     */
    companion object {
        private const val TAG = "MainActivity"
        const val ACTIVE_LAYOUT = "ACTIVE_LAYOUT"
        const val ACTIVE_FMID = "ACTIVE_FMID"
        const val ACTIVE_METAKEY = "ACTIVE_METAKEY"
        const val NAVIGATION_HISTORY = "NAVIGATION_HISTORY"
        const val ACTIVE_ORG = "ACTIVE_ORG"
        const val CURRENT_PHOTO_PATH = "CURRENT_PHOTO_PATH"
    }

    /**
     * Asks for the camera permission if it is denied, then fills the active state from the saved
     * Bundle, the login sync or the intent extras, and wires the toolbar buttons.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //CheckPermissions
        if(ContextCompat.checkSelfPermission(applicationContext,Manifest.permission.CAMERA)== PackageManager.PERMISSION_DENIED)
            // Its result comes back under cameraRequestId, which onRequestPermissionsResult does
            // not act on; openCamera asks again under its own code when needed.
            ActivityCompat.requestPermissions(this, arrayOf(
                Manifest.permission.CAMERA),cameraRequestId)

        // SET ACTIVE LAYOUT & FMID

        if (savedInstanceState != null) {
            println("SAVED INSTANCES")

            // Bundle.getString gives null for a missing key, and calling toString() on that null
            // turns it into the four-letter text "null", so none of these fields is left null.
            activeLayout = savedInstanceState.getString(ACTIVE_LAYOUT).toString()
            activeFMID = savedInstanceState.getString(ACTIVE_FMID).toString()
            activeMetakey = savedInstanceState.getString(ACTIVE_METAKEY).toString()
            activeOrg = savedInstanceState.getString(ACTIVE_ORG).toString()
            // The photo path is copied only when present, because a lateinit property cannot be
            // assigned null.
            savedInstanceState.getString(CURRENT_PHOTO_PATH)?.let { currentPhotoPath = it }
            // Shown once mainSection is laid out: list columns take their widths from it.
            findViewById<LinearLayout>(R.id.mainSection).post { gotoDefaultLayout(activeLayout) }
        } else {
            // First Launching, get activeOrg from app or intent
            println("NO SAVED INSTANCES")
            // A missing extra becomes the text "null" in the same way, so a launch without
            // "origin" takes the else branch below.
            val myOrigin = intent.getStringExtra("origin").toString()
            val orgKey = intent.getStringExtra("orgKey").toString()

            // Only a launch from the Login screen syncs before showing anything; the progress
            // overlay stays up until syncConfigAndShowMainPage hides it from the UI thread.
            if (myOrigin == "Login") {
                // My Intent is from the Login page, start the process to get my main page
                findViewById<FrameLayout>(R.id.progressBar).setVisibility(View.VISIBLE);

                // GlobalScope ties the coroutine to the process, not to this activity, so the sync
                // goes on if the activity is destroyed meanwhile.
                GlobalScope.launch {
                    syncConfigAndShowMainPage(orgKey)
                }
            } else {
                println(" REWRITE LES VARIABLES ORIGIN ")
                // Any other launcher must pass the full state as extras; each missing one becomes
                // the text "null" as above.
                activeLayout = intent.getStringExtra("activeLayout").toString()
                activeFMID = intent.getStringExtra("activeFMID").toString()
                activeMetakey = intent.getStringExtra("activeMetakey").toString()
                activeOrg = intent.getStringExtra("activeOrg").toString()
            }
        }

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(0, 0, 0, 0)

        // The logo leaves the screen for the Login activity, after the layout's back-navigation
        // script has had a chance to abort.
        val logoButton = findViewById<ImageView>(R.id.logoButton)

        logoButton.setOnClickListener {

            // Cleared first so an abort left by an earlier script cannot block this click; only
            // the script run just below may set it.
            abortScript = false

            if (onBackNavigationScript != "") {
                val scriptObject = JSONObject()
                scriptObject.put("scriptname",onBackNavigationScript)
                performScript(scriptObject)
            }

            if (!abortScript) {
                Toast.makeText(this, "back to login", Toast.LENGTH_SHORT).show()
                val intent = Intent(this, Login::class.java)
                startActivity(intent)
            }
        }

        val backButton = findViewById<Button>(R.id.backButton)

        // Back runs the layout's back script, then, unless aborted, starts a data sync and goes
        // back one layout without waiting for the sync; justSyncData hides the progress overlay
        // when it ends.
        backButton.setOnClickListener {

            abortScript = false

            if (onBackNavigationScript != "") {
                val scriptObject = JSONObject()
                scriptObject.put("scriptname",onBackNavigationScript)
                performScript(scriptObject)
            }

            if (!abortScript) {
                Log.d(TAG,"BACK NAVIGATION")
                Log.d(TAG,navigationHistory.toString())
                findViewById<FrameLayout>(R.id.progressBar).setVisibility(View.VISIBLE);
                // justSyncData blocks with runBlocking, so launching it on GlobalScope keeps that
                // blocking off the UI thread.
                GlobalScope.launch {
                    justSyncData()
                }
                backNavigation()
            }
        }

        val homeButton = findViewById<Button>(R.id.homeButton)

        // Home runs the back script, then, unless aborted, syncs data and resets the history to
        // the main page.
        homeButton.setOnClickListener {

            abortScript = false

            if (onBackNavigationScript != "") {
                val scriptObject = JSONObject()
                scriptObject.put("scriptname",onBackNavigationScript)
                performScript(scriptObject)
            }

            if (!abortScript) {
                findViewById<FrameLayout>(R.id.progressBar).setVisibility(View.VISIBLE);
                GlobalScope.launch {
                    gotoMainAndSyncData()
                }
            }
        }
        // Syncs data only; the progress text is set here on the UI thread before the background
        // pass starts.
        val syncButton = findViewById<Button>(R.id.syncButton)
        syncButton.setOnClickListener {
            findViewById<FrameLayout>(R.id.progressBar).setVisibility(View.VISIBLE);
            findViewById<TextView>(R.id.progressBarText1).setText("Synchronisation des données")
            GlobalScope.launch {
                justSyncData()
            }
        }
        // Pulls the configuration only; justSyncConfig hides the overlay when done without
        // re-rendering the current layout.
        val syncButtonConfig = findViewById<Button>(R.id.syncButtonConfig)
        syncButtonConfig.setOnClickListener {
            findViewById<FrameLayout>(R.id.progressBar).setVisibility(View.VISIBLE);
            GlobalScope.launch {
                justSyncConfig()
            }
        }

    }

    /**
     * Saves what onCreate needs to re-render the current screen; the photo path is saved only once
     * createImageFile has set it, since reading an unset lateinit throws.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ACTIVE_LAYOUT, activeLayout)
        outState.putString(ACTIVE_FMID, activeFMID)
        outState.putString(ACTIVE_ORG, activeOrg)
        outState.putString(ACTIVE_METAKEY, activeMetakey)
        outState.putString(NAVIGATION_HISTORY, navigationHistory.toString())
        if (::currentPhotoPath.isInitialized) outState.putString(CURRENT_PHOTO_PATH, currentPhotoPath)
        Log.d(TAG, "onSaveInstanceState: Saving Layout: $activeLayout & recordID: $activeFMID")
    }

    /**
     * An open overlay, such as the time picker or the document viewer, is closed first and no
     * navigation happens; otherwise this works like the back button but does not run the
     * back-navigation script.
     */
    override fun onBackPressed() {
        // Intercept BACK PRESSED DO CONSTANT SYNC DATA
        val overlayFrame = findViewById<FrameLayout>(R.id.overlayFrame)
        if (overlayFrame.visibility == View.VISIBLE) {
            findViewById<FrameLayout>(R.id.overlayFrame).setVisibility(View.INVISIBLE)
            findViewById<LinearLayout>(R.id.overlaySection).removeAllViews()
        } else {
            findViewById<FrameLayout>(R.id.progressBar).setVisibility(View.VISIBLE);
            GlobalScope.launch {
                justSyncData()
            }
            backNavigation()
        }
    }


    /**
     * Handles the camera's answer to openCamera: the camera app has written the photo to
     * currentPhotoPath, which is copied into private storage and linked to activeFMID under
     * activeMetakey.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, returnIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, returnIntent)
        // Cancelled captures, and results for any other request code, are ignored.
        if (resultCode == RESULT_OK && requestCode == REQUEST_IMAGE_CAPTURE) {
            //Take image and set it as the image
            Toast.makeText(this,activeFMID,Toast.LENGTH_LONG).show()
            Toast.makeText(this,activeMetakey,Toast.LENGTH_LONG).show()
            Toast.makeText(this,currentPhotoPath,Toast.LENGTH_LONG).show()

            // Reads the whole photo into memory from the external cache file that createImageFile
            // made.
            val bytes = File(currentPhotoPath).readBytes()

            val uuid = UUID.randomUUID().toString()
            // The stored name is randomString(6), a dash, a random UUID and ".png", so repeated
            // captures never reuse a name.
            val filename = randomString(6)+"-$uuid.png"

            try {
                openFileOutput(filename, Context.MODE_PRIVATE).use {
                    it.write(bytes)
                }
                // Only the bare file name is stored; readers such as addInputDocument and
                // showDocument join it to getFilesDir.
                val dh = DataBaseHandler(this, activeOrg, null, 1)
                dh.updateFilePath(activeFMID, activeMetakey, filename)
                // Re-renders the layout on screen so the new file appears; a failure in the copy
                // or the update is only printed and leaves the layout unchanged.
                hardRefreshLayout()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    // Syncs the data, then shows the main page.
    suspend fun gotoMainAndSyncData() {

        // Runs on a worker thread because justSyncData blocks until the whole sync pass is over;
        // the main page is then read and shown on the UI thread.
        withContext(Dispatchers.Default) {
            justSyncData()
            runOnUiThread {
                val dh = DataBaseHandler(this@MainActivity, activeOrg, null, 1)
                appMainPage = dh.readAppMainPage()
                findViewById<FrameLayout>(R.id.progressBar).setVisibility(View.INVISIBLE);
                // Emptying the history makes the main page the only entry, so backNavigation,
                // which needs at least two, does nothing there.
                navigationHistory = mutableListOf<NavigationHistory>()
                gotoDefaultLayout(appMainPage)
            }
        }
    }

    /**
     * Runs one sync pass: server data first, then every downloadable file, every uploadable file
     * and every pending callback action, each list in order, with a progress line per item.
     */
    fun justSyncData() {

        // runBlocking makes the caller wait for the pass, so callers must be off the UI thread;
        // every caller here is a coroutine on GlobalScope or Dispatchers.Default.
        runBlocking {

            // A second call while a pass runs only logs; it does not hide the overlay, which the
            // running pass hides when it ends.
            if (!syncInProgress) {
                // SYNC DOWNLOAD AND UPLOAD PENDING FILES
                syncInProgress = true

                // A new HttpRequestHandler is made for each request here and in the loops below.
                val syncClient = HttpRequestHandler(this@MainActivity)

                runOnUiThread {
                    findViewById<TextView>(R.id.progressBarText1).setText("Synchronisation des données")
                }

                // PROCESS THINGS
                syncClient.syncData(activeOrg)

                println("BETWEEN PROCESS DATA AND DOWNLOADFILESLOOP")

                // GET FILES AND DOWNLOAD
                val dh = DataBaseHandler(this@MainActivity, activeOrg, null, 1)

                // DOWNLOAD FILES
                val downloadFilesList = dh.selectDownloadableFiles()

                // Counts are read once for the progress text; with four files the loop shows "1 de
                // 4" up to "4 de 4", since currentIteration is index + 1.
                val totalFilesToDownload = downloadFilesList.length()

                // The lists are read from the database after syncData, so they include whatever
                // the server sync has just marked.
                for (index in 0 until downloadFilesList.length()) {
                    val aDownloadFile = downloadFilesList.getJSONObject(index)
                    val currentIteration = index + 1

                    // View changes must happen on the UI thread, so each progress update is posted
                    // with runOnUiThread.
                    runOnUiThread {
                        findViewById<TextView>(R.id.progressBarText1).setText("Téléchargement des fichiers $currentIteration de $totalFilesToDownload")
                    }
                    val syncDownloadFile = HttpRequestHandler(this@MainActivity)

                    syncDownloadFile.downloadFilesWithCompletionHandler(activeOrg, aDownloadFile)
                }
                // UPLOAD FILES
                val uploadFiles = dh.selectUploadableFiles()

                // Uploads are listed after the downloads end, so files marked during the download
                // loop are already in this list.
                val totalFilesToUpload = uploadFiles.length()

                for (index in 0 until uploadFiles.length()) {
                    val currentIteration = index + 1

                    val aUploadFile = uploadFiles.getJSONObject(index)

                    runOnUiThread {
                        findViewById<TextView>(R.id.progressBarText1).setText("Téléversement de nouveau fichiers $currentIteration de $totalFilesToUpload")
                    }
                    val syncUploadFile = HttpRequestHandler(this@MainActivity)

                    syncUploadFile.uploadFilesWithCompletionHandler(activeOrg, aUploadFile)
                }

                // Callback actions are those queued by stepNewCallBackAction, processed here one
                // by one after the file transfers.
                val callBackActions = dh.selectCallBackActions()

                val totalCallBackActions = callBackActions.length()

                for (index in 0 until callBackActions.length()) {
                    val currentIteration = index + 1

                    val aCallBackAction = callBackActions.getJSONObject(index)

                    runOnUiThread {
                        findViewById<TextView>(R.id.progressBarText1).setText("Post-traitement de données $currentIteration de $totalCallBackActions")
                    }
                    val syncUploadFile = HttpRequestHandler(this@MainActivity)

                    syncUploadFile.processCallBackActionWithCompletionHandler(activeOrg, aCallBackAction)
                }

                syncInProgress = false

                println("AFTER DOWNLOADFILESLOOP")

                // This is where the progress overlay, shown by the buttons before they start a
                // sync, is hidden again.
                runOnUiThread {
                    findViewById<FrameLayout>(R.id.progressBar).setVisibility(View.INVISIBLE);
                    findViewById<TextView>(R.id.progressBarText1).setText("")
                }
            } else {
                println("TRYING TO SYNC TWICE")
            }
        }
    }

    /**
     * Pulls the configuration on a worker thread and hides the overlay afterwards; the layout on
     * screen is not rebuilt.
     */
    suspend fun justSyncConfig() {
        withContext(Dispatchers.Default) {

            val syncClient = HttpRequestHandler(this@MainActivity)
            syncClient.syncConfig(activeOrg)
            runOnUiThread {
                findViewById<FrameLayout>(R.id.progressBar).setVisibility(View.INVISIBLE);
            }
        }
    }
    private suspend fun syncConfigAndShowMainPage(orgKey: String) {
        // The organisation key becomes the database name, so key "org1" selects "org1.db"; the
        // configuration is synced first so layouts exist before data, and the main page is read
        // last.
        withContext(Dispatchers.Default) {
            //sync configuration from login request
            activeOrg = orgKey+".db"

            val syncClient = HttpRequestHandler(this@MainActivity)
            syncClient.syncConfig(activeOrg)

            // Called from inside this coroutine, so runBlocking blocks only this worker thread.
            justSyncData()

            // The main page name comes from the database just synced and is rendered on the UI
            // thread before the overlay is hidden.
            runOnUiThread {
                println("activeOrgOnUI")
                println(activeOrg)
                val dh = DataBaseHandler(this@MainActivity, activeOrg, null, 1)
                appMainPage = dh.readAppMainPage()
                gotoDefaultLayout(appMainPage)
                findViewById<FrameLayout>(R.id.progressBar).setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * Wraps a bare layout name in {"layoutname": name}, the only key gotoLayout reads.
     */
    private fun gotoDefaultLayout(layoutName: String) {
        val layoutObject = JSONObject()
        layoutObject.put("layoutname", layoutName)

        gotoLayout(layoutObject)
    }

    /**
     * Pops the current and previous entries and re-renders the previous one, which gotoLayout
     * appends again; with history [A, B, C] it shows B and leaves [A, B]. One or no entry does
     * nothing.
     */
    private fun backNavigation() {
        val sizeHistory = navigationHistory.size

        if (sizeHistory > 1) {
            Log.d(TAG,sizeHistory.toString())
            // The last entry is the layout now on screen, so dropping it makes the entry before it
            // the last one.
            val previousHistory = navigationHistory.dropLast(1)

            val anItem = previousHistory.last()

            // The target entry is removed too, because gotoLayout appends it again; keeping it
            // would list B twice.
            navigationHistory = previousHistory.dropLast(1).toMutableList()
            activeFMID = anItem.activeFMID.toString()
            activeMetakey = anItem.activeMetakey.toString()
            // The local name hides the field; the field itself is updated when gotoLayout renders
            // this layout.
            val activeLayout = anItem.activeLayout

            val layoutObject = JSONObject()
            layoutObject.put("layoutname", activeLayout)

            gotoLayout(layoutObject)
            Log.d(TAG, "ActiveLayout: $activeLayout")
        }
    }

    /**
     * Replaces mainSection's content with the elements of the named layout, in their configured
     * order, then records the layout as active and appends it to the history.
     */
    private fun gotoLayout(layoutConfig: JSONObject) {
      //get layout config from database

        println("gotoLayout: $layoutConfig")

        // Only "layoutname" is read, so a gotolayout step's own JSON can be passed straight in.
        val layoutname = layoutConfig.optString("layoutname")

        val dh = DataBaseHandler(this, activeOrg, null, 1)
        // From here the name layoutConfig means the stored JSON text, not the parameter.
        val layoutConfig = dh.readConfig(layoutname)

        // Views are cleared before parsing, so a layout that fails to parse leaves mainSection
        // empty.
        findViewById<LinearLayout>(R.id.mainSection).removeAllViews()


        try {
            // A JSONException thrown while parsing or by any builder stops the loop; elements
            // already added stay on screen and the history entry below is still added.
            val dbObject = JSONObject(layoutConfig)

            val elementsArray = dbObject.optJSONArray("elements")


            // Read on every render, and optString gives "" when the key is absent, so a script
            // from the previous layout never carries over.
            onBackNavigationScript = dbObject.optString("onbacknavigationscript")

            for (i in 0 until elementsArray.length()) {
                val thisElement = elementsArray.getJSONObject(i)

                val thisElementType = thisElement.optString("type")

                // Each type maps to one builder; an unknown type shows a toast and the loop moves
                // on.
                when(thisElementType) {
                    "title" -> addTitle(thisElement)
                    "paragraph" -> addParagraph(thisElement)
                    "listgroup" -> addListGroup(thisElement)
                    "cardlist" -> addRecordCardList(thisElement)
                    "list" -> addList(thisElement)
                    "card" -> addCard(thisElement)
                    "directform" -> addDirectForm(thisElement)
                    "googlemap" -> addGoogleMap(thisElement)
                    "signaturepad" -> addSignaturePad(thisElement)
                    "image" -> addImageView(thisElement)
                    else -> stepShowToast("element $thisElementType does not exist...")
                }
            }
        } catch (e: JSONException) {
            Log.e("JSON Parser", "Error parsing data $e")
        }
        activeLayout = layoutname

        // The entry keeps activeFMID and activeMetakey as they are at render time, which is what
        // backNavigation later restores.
        navigationHistory.add(NavigationHistory(activeLayout, activeFMID, activeMetakey))
    }

    /**
     * Adds a button to mainSection whose click shows a toast and starts syncData for activeOrg in
     * the background.
     */
    fun addButton() {
        val context = this

        val myHandler = HttpRequestHandler(context)

        val button = Button(context)
        button.setText("A button")
        button.setOnClickListener {
            Toast.makeText(context,"You clicked me.", Toast.LENGTH_SHORT).show()

            GlobalScope.launch {
                myHandler.syncData(activeOrg)
            }
        }

        findViewById<LinearLayout>(R.id.mainSection).addView(button)
    }

    /**
     * A tappable card with title and subtitle; the click runs the element's action without
     * changing activeFMID.
     */
    private fun addCard(elementObject: JSONObject) {
        // Getting all labels and stuff

        val thisTitle = elementObject.optString("title")
        val thisSubtitle = elementObject.optString("subtitle")
        val thisAction = elementObject.optString("action")

        val mainSection = findViewById<LinearLayout>(R.id.mainSection)

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(4,4, 4, 4)

        // CARD
        val context = this
        val cardLayout = LinearLayout(context)
        cardLayout.orientation = LinearLayout.VERTICAL

        val cardView = CardView(context)
        cardView.radius = 15F
        cardView.setCardBackgroundColor(getColor(R.color.colorPrimary))
        cardView.setContentPadding(36,36,36,36)
        cardView.cardElevation = 5F
        cardView.maxCardElevation = 3F

        // The whole element JSON is stored as the action, so its "action" key chooses the work
        // performAction does.
        val action = addToActionObject(elementObject)

        cardView.setOnClickListener {
            performAction(action)
        }
        val myTitle = TextView(context)
        myTitle.setText(thisTitle)
        myTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)

        val mySubtitle = TextView(context)
        mySubtitle.setText(thisSubtitle)
        mySubtitle.setTextColor(Color.parseColor("#333333"))

        cardLayout.addView(myTitle)
        cardLayout.addView(mySubtitle)
        cardView.addView(cardLayout)

        mainSection.addView(cardView, params)
    }

    /**
     * Renders each entry of "structure" as an input bound to activeFMID as it is now; an unknown
     * or missing "inputtype" falls back to a plain text input.
     */
    private fun addDirectForm(elementObject: JSONObject) {
        // Getting all labels and stuff
        val structureArray = elementObject.optJSONArray("structure")

        for (i in 0 until structureArray.length()) {
            val thisInput = structureArray.getJSONObject(i)

            val thisInputType = thisInput.optString("inputtype")

            when(thisInputType) {
                "textarea" -> addInputTextarea(activeFMID, thisInput)
                "readonly" -> addInputReadonly(activeFMID, thisInput)
                "html" -> addInputHTML(activeFMID, thisInput)
                "text" -> addInputText(activeFMID, thisInput)
                "document" -> addInputDocument(activeFMID, thisInput)
                "timebutton" -> addInputTimebutton(activeFMID, thisInput)
                else -> addInputText(activeFMID, thisInput)
            }

        }

    }

    /**
     * Shows the file stored under the metakey for the given record: a PDF viewer, a bordered
     * image, or the stored path as text, by the file's extension.
     */
    private fun addInputDocument(localFMID: String, thisElement: JSONObject) {
        val thisMetakey = thisElement.optString("metakey")
        val thisLabel = thisElement.optString("label")
        // Height in pixels; 700 when the element gives none.
        val thisHeight = if (thisElement.has("height")) thisElement.optInt("height") else 700

        val newInputLabel = TextView(this)
        newInputLabel.setText(thisLabel)
        findViewById<LinearLayout>(R.id.mainSection).addView(newInputLabel)

        val dh = DataBaseHandler(this,activeOrg,null,1)
        // The database holds a file name relative to the app's private files directory, as written
        // by onActivityResult and the signature pad.
        val filePath = dh.readRecordMetaFilePath(localFMID,thisMetakey)
        val dir = this.getFilesDir().getAbsolutePath()
        val file = File(dir + "/" + filePath)


        // The extension check ignores case, as in showDocument.
        if (filePath.uppercase().endsWith(".PDF")) {
            val pdfViewer = PDFView(this, null)
            pdfViewer.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                thisHeight)
            pdfViewer.fromFile(file)
                .load()

            findViewById<LinearLayout>(R.id.mainSection).addView(pdfViewer)
        } else if (filePath.uppercase().endsWith(".JPG") || filePath.uppercase().endsWith(".JPEG") || filePath.uppercase().endsWith(".PNG")){
            val myImage = ImageView(this)
            myImage.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()))

            myImage.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                thisHeight)

            // Grey border 4 wide, built by imageViewBorder, behind the image.
            val myBorder = imageViewBorder(Color.parseColor("#999999"),4)

            myImage.setBackground(myBorder)

            findViewById<LinearLayout>(R.id.mainSection).addView(myImage)

        } else {
            // Files of any other type, and an empty path, are shown only as the path text.
            val other = TextView(this)
            other.setText(filePath)
            findViewById<LinearLayout>(R.id.mainSection).addView(other)
        }

    }

    /**
     * Renders the record's stored text as HTML in a WebView, under a label.
     */
    private fun addInputHTML(localFMID: String, thisElement: JSONObject) {
        val thisMetakey = thisElement.optString("metakey")
        val thisLabel = thisElement.optString("label")
        // optBoolean gives false when the key is missing, so the field shows unless it is asked to
        // hide.
        val thisHiddenIfEmpty = thisElement.optBoolean("hiddenifempty")

        val newInputLabel = TextView(this)

        newInputLabel.setText(thisLabel)
        newInputLabel.setPadding(10, 20, 0, 10)
        newInputLabel.setTextSize(16f)

        //Read the textvalue from Metakey

        val dh = DataBaseHandler(this,activeOrg,null,1)

        // Only the first meta row is used; no row reads as "".
        var recordMetaList = dh.readRecordMeta(localFMID,thisMetakey)

        var thistext = ""

        if (recordMetaList.size > 0) {
            thistext = recordMetaList[0].value_text.toString() // TEXT VALUE
        }

        val newInput = WebView(this)
        // A null base URL loads the text as a page with no origin of its own.
        newInput.loadDataWithBaseURL(null,thistext,"text/html","utf-8",null)
        // Colour 0 is fully transparent, so the drawable set on the next line shows behind the
        // page.
        newInput.setBackgroundColor(0)
        newInput.setBackground(getDrawable(R.drawable.read_only_fields))

        // The views are added unless "hiddenifempty" is true and the text is "": flag false always
        // shows, flag true with "" hides, flag true with text shows.
        if (!thisHiddenIfEmpty || thistext != "") {
            findViewById<LinearLayout>(R.id.mainSection).addView(newInputLabel)
            findViewById<LinearLayout>(R.id.mainSection).addView(newInput)
        }
    }

    /**
     * Same as addInputHTML but shows the stored text as plain, non-editable text, with the same
     * hiddenifempty rule.
     */
    private fun addInputReadonly(localFMID: String, thisElement: JSONObject) {

        val thisMetakey = thisElement.optString("metakey")
        val thisLabel = thisElement.optString("label")
        val thisHiddenIfEmpty = thisElement.optBoolean("hiddenifempty")

        val newInputLabel = TextView(this)

        newInputLabel.setText(thisLabel)
        newInputLabel.setPadding(10, 20, 0, 10)
        newInputLabel.setTextSize(16f)

        //Read the textvalue from Metakey

        val dh = DataBaseHandler(this,activeOrg,null,1)

        var recordMetaList = dh.readRecordMeta(localFMID,thisMetakey)

        var thistext = ""

        if (recordMetaList.size > 0) {
            thistext = recordMetaList[0].value_text.toString() // TEXT VALUE
        }

        val newInput = TextView(this)
        newInput.setText(thistext)
        newInput.setBackground(getDrawable(R.drawable.read_only_fields))
        newInput.setTextSize(16f)

        if (!thisHiddenIfEmpty || thistext != "") {
            findViewById<LinearLayout>(R.id.mainSection).addView(newInputLabel)
            findViewById<LinearLayout>(R.id.mainSection).addView(newInput)
        }
    }



    /**
     * An editable text field bound to one record and metakey: it starts with the stored text and
     * writes every change straight back.
     */
    private fun addInputText(localFMID: String, thisElement: JSONObject) {

        val thisMetakey = thisElement.optString("metakey")
        val thisLabel = thisElement.optString("label")

        val newInputLabel = TextView(this)

        newInputLabel.setText(thisLabel)
        newInputLabel.setPadding(10, 20, 0, 10)
        newInputLabel.setTextSize(16f)

        //Read the textvalue from Metakey

        val dh = DataBaseHandler(this,activeOrg,null,1)

        var recordMetaList = dh.readRecordMeta(localFMID,thisMetakey)

        var thistext = ""

        if (recordMetaList.size > 0) {
            thistext = recordMetaList[0].value_text.toString() // TEXT VALUE
        }

        val newInput = EditText(this)
        newInput.setHint(thisLabel)
        newInput.setLayoutParams(LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        newInput.setBackground(getDrawable(R.drawable.fields))



        // The text is set before the watcher is attached, so filling in the stored value does not
        // write it back again.
        newInput.setText(thistext)
        // Store every change of the field in the record meta
        newInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                dh.updateValueText(localFMID, thisMetakey, s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        findViewById<LinearLayout>(R.id.mainSection).addView(newInputLabel)
        findViewById<LinearLayout>(R.id.mainSection).addView(newInput)


    }

    /**
     * Like addInputText, with the field placed in a grey ScrollView.
     */
    private fun addInputTextarea(localFMID: String, thisElement: JSONObject) {
        val thisMetakey = thisElement.optString("metakey")
        val thisLabel = thisElement.optString("label")

        val newInputLabel = TextView(this)

        newInputLabel.setText(thisLabel)
        newInputLabel.setPadding(10, 20, 0, 10)
        newInputLabel.setTextSize(16f)

        //Read the textvalue from Metakey

        val dh = DataBaseHandler(this,activeOrg,null,1)

        var recordMetaList = dh.readRecordMeta(localFMID,thisMetakey)

        var thistext = ""

        if (recordMetaList.size > 0) {
            thistext = recordMetaList[0].value_text.toString() // TEXT VALUE
        }

        val newInput = EditText(this)
        newInput.setHint(thisLabel)
        newInput.setLayoutParams(LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        newInput.setBackground(getDrawable(R.drawable.fields))

        newInput.setText(thistext)
        // Store every change of the field in the record meta
        newInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                dh.updateValueText(localFMID, thisMetakey, s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        val mainScrollView = ScrollView(this)

        mainScrollView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        mainScrollView.setBackgroundColor(getColor(R.color.lightGrey))

        findViewById<LinearLayout>(R.id.mainSection).addView(newInputLabel)
        findViewById<LinearLayout>(R.id.mainSection).addView(mainScrollView)

        // The ScrollView is already in mainSection; the field becomes its only child, as a
        // ScrollView allows just one.
        mainScrollView.addView(newInput)
    }

    /**
     * A time field with a "now" button: tapping the field opens timePickerOverlay, and the button
     * stores and shows the current time.
     */
    private fun addInputTimebutton(localFMID: String, thisElement: JSONObject) {

        val thisMetakey = thisElement.optString("metakey")
        val thisLabel = thisElement.optString("label")

        val newInputLabel = TextView(this)

        newInputLabel.setText(thisLabel)
        newInputLabel.setPadding(10, 20, 0, 10)
        newInputLabel.setTextSize(16f)

        //Read the textvalue from Metakey

        val dh = DataBaseHandler(this,activeOrg,null,1)

        val recordMetaList = dh.readRecordMeta(localFMID,thisMetakey)

        var thistext = ""

        if (recordMetaList.size > 0) {
            thistext = recordMetaList[0].value_text.toString() // TEXT VALUE
        }

        val topLayout = LinearLayout(this)

        topLayout.orientation = LinearLayout.HORIZONTAL

        val newInput = EditText(this)
        newInput.setHint(thisLabel)
        // The field is 300 pixels wide so the button fits beside it in the horizontal row.
        newInput.setLayoutParams(LinearLayout.LayoutParams(
            300,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        newInput.setPadding(20,20,20,20)

        newInput.setText(thistext)
        newInput.isClickable = true
        // Not focusable, so a tap gives a click that opens the picker rather than the keyboard.
        newInput.isFocusable = false
        newInput.setBackground(getDrawable(R.drawable.fields))

        newInput.setOnClickListener{

            // The current text goes to the picker, which starts from it, or from now when it is
            // empty.
            timePickerOverlay(localFMID,thisMetakey,newInput.text.toString(),newInput)

        }

        val nowButton = Button(this)

        nowButton.setText("<- Heure actuelle")
        nowButton.setTextColor(getColor(R.color.colorBlack))
        nowButton.setPadding(20,10,20,10)
        nowButton.setOnClickListener {

            // The "HH:mm" pattern gives hour and minute split by ':', the form timePickerOverlay
            // splits on.
            val current = getCurrentDateTime()
            val formatter = "HH:mm"

            val formattedDate = current.toString(formatter)

            println("Current Date and Time is: $formattedDate")

            // Written to the database first, then shown; the field has no text watcher, so only
            // these explicit writes save it.
            dh.updateValueText(localFMID,thisMetakey,formattedDate)

            newInput.setText(formattedDate)

        }

        findViewById<LinearLayout>(R.id.mainSection).addView(newInputLabel)
        topLayout.addView(newInput)
        topLayout.addView(nowButton)

        findViewById<LinearLayout>(R.id.mainSection).addView(topLayout)


    }

    /**
     * Opens a 24-hour time picker in the overlay; every change is written to the database and to
     * the field at once, so Close only hides the overlay.
     */
    internal fun timePickerOverlay(localFMID: String, thisMetakey: String, thisTime: String, thisTimeInput: EditText) {

        val newLayout = LinearLayout(this)
        newLayout.orientation = LinearLayout.VERTICAL

        val dh = DataBaseHandler(this,activeOrg,null,1)

        var actualTime = thisTime

        // An empty field starts at the current time, and that time is stored at once, so opening
        // the picker alone saves a value.
        if (thisTime == "") {
            val current = getCurrentDateTime()
            val formatter = "HH:mm"
            actualTime = current.toString(formatter)
        }

        if (thisTime == "") {
            dh.updateValueText(localFMID,thisMetakey,actualTime)
        }

        val timePic = TimePicker(this)
        timePic.setIs24HourView(true)
        // Text is split on ':', so "08:30" gives hour 8 and minute 30.
        timePic.setHour(actualTime.split(":")[0].toInt())
        timePic.setMinute(actualTime.split(":")[1].toInt())

        // Both parts are padded to two digits, so 7:05 is stored as "07:05", the same form the
        // "now" button writes.
        timePic.setOnTimeChangedListener { view, hourOfDay, minute ->
            val doubleChiffreHeure = timePic.hour.toString().padStart(2, '0')
            val doubleChiffreMinute = timePic.minute.toString().padStart(2, '0')

            dh.updateValueText(localFMID,thisMetakey,"$doubleChiffreHeure:$doubleChiffreMinute")

            thisTimeInput.setText("$doubleChiffreHeure:$doubleChiffreMinute")
        }

        val deleteButton = Button(this)
        deleteButton.setText("Effacer")
        deleteButton.setTextColor(getColor(R.color.lightGrey))
        deleteButton.setBackgroundColor(getColor(R.color.colorWarning))
        deleteButton.setPadding(10,10,10,10)

        // Clearing writes "" for the metakey and empties the field, then closes the overlay.
        deleteButton.setOnClickListener {
            dh.updateValueText(localFMID,thisMetakey,"")
            thisTimeInput.setText("")

            findViewById<FrameLayout>(R.id.overlayFrame).setVisibility(View.INVISIBLE)
            findViewById<LinearLayout>(R.id.overlaySection).removeAllViews()
        }

        val doneButton = Button(this)
        doneButton.setText("Fermer")
        doneButton.setTextColor(getColor(R.color.colorBlack))
        doneButton.setBackgroundColor(getColor(R.color.colorAccent))
        doneButton.setPadding(10,10,10,10)

        doneButton.setOnClickListener {
            findViewById<FrameLayout>(R.id.overlayFrame).setVisibility(View.INVISIBLE)
            findViewById<LinearLayout>(R.id.overlaySection).removeAllViews()
        }

        newLayout.addView(timePic)
        newLayout.addView(deleteButton)
        newLayout.addView(doneButton)

        // The overlay is filled before it is shown; onBackPressed and both buttons close it by
        // hiding the frame and removing these views.
        findViewById<LinearLayout>(R.id.overlaySection).addView(newLayout)

        findViewById<FrameLayout>(R.id.overlayFrame).setVisibility(View.VISIBLE)


    }


    /**
     * Adds an empty ImageView at once so it keeps its place among the elements, then loads the
     * picture in the background and hands it to the view on the main thread.
     */
    private fun addImageView(elementsObjects: JSONObject) {

        val mainSection = findViewById<LinearLayout>(R.id.mainSection)

        val context = this

        val newImageView = ImageView(context)

        mainSection.addView(newImageView)

        val imageurl = elementsObjects.optString("imageurl")

        // An empty or malformed "imageurl" makes the URL constructor throw here, before any
        // loading starts.
        val url = URL(imageurl)

        // MainActivityAddImageViewResult is invoked with the URL in an async coroutine, and its
        // Bitmap? result is held in the Deferred.
        val deferred: Deferred<Bitmap?> = GlobalScope.async { MainActivityAddImageViewResult(url)() }
        // MainActivityAddImageView runs on Dispatchers.Main with the Deferred, the view, this
        // activity and the element, so any view update it makes happens on the UI thread.
        GlobalScope.launch(Dispatchers.Main) { MainActivityAddImageView(deferred, context, newImageView, this@MainActivity, elementsObjects)() }

    }

    /**
     * Shows a table of all records of one type: a header row from addListLabel, then one row per
     * record from addListRow.
     */
    private fun addList(elementObject: JSONObject) {
        Log.d(TAG,"addList")

        // Getting all labels and stuff
        val recordtype = elementObject.optString("filterbyrecordtype")
        val isChildOnly = elementObject.optBoolean("childonly")

        Log.d(TAG,"addRecordCardList: filterbyrecordtype: $recordtype")
        Log.d(TAG,"addRecordCardList: childonly: $isChildOnly")

        // Single quotes are doubled so a value stays inside its SQL string literal: O'Neil becomes
        // 'O''Neil'.
        var recordQuery = "SELECT * FROM Record WHERE recordtype = '${recordtype.replace("'", "''")}' AND notDeleted = 1 "

        // With "childonly", only records linked under the active record as parent through
        // RecordLink are listed.
        if (isChildOnly) {
            recordQuery = "SELECT * FROM Record " +
                    "LEFT JOIN RecordLink on RecordLink.childFMID = Record.FMID " +
                    "WHERE Record.recordtype = '${recordtype.replace("'", "''")}' AND RecordLink.parentFMID = '${activeFMID.replace("'", "''")}' AND notDeleted = 1 "

        }

        Log.d(TAG,"addList: recordquery: $recordQuery")

        // Loop to display all records label actions
        val dh = DataBaseHandler(this, activeOrg, null, 1)
        val recordList = dh.readRecordList(recordQuery)

        // Getting all labels and stuff
        addListLabel(elementObject)

        for (element in recordList) {
            //Launch insert Card w/ FMID
            addListRow(element.FMID, elementObject)

        }



    }
    /**
     * Builds the header row, one labelled cell per "structure" entry; columns are sized on a
     * 500-unit scale of mainSection's width, measured in pixels.
     */
    private fun addListLabel(elementObject: JSONObject) {
        // Getting all labels and stuff
        val structureArray = elementObject.optJSONArray("structure")

        // LOOP ON ARRAY TO GET LABELS
        val numberOfRow = LinearLayout(this)
        numberOfRow.orientation = LinearLayout.HORIZONTAL

        // mainSection must already be laid out; before its first layout its width is 0 and so are
        // all cell widths.
        var localTotalWidth = findViewById<LinearLayout>(R.id.mainSection).width.toDouble()
        // Pixels per unit: with mainSection 1000 pixels wide, each unit is 2 pixels.
        val multiwidth = localTotalWidth / 500

        // First GetAllWidthElements that exists
        for (elementIndex in 0 until structureArray.length()) {
            val thisElement = structureArray.getJSONObject(elementIndex)

            // Columns with a positive width take their share first: widths 100 and 150 on 1000
            // pixels leave 1000 − 200 − 300 = 500 pixels.
            if (thisElement.optInt("width") > 0) {
                // Subtract to width
                val thisWidth = thisElement.optString("width").toDouble()
                Log.d(TAG,"thisWidth: $thisWidth")
                localTotalWidth -= (thisWidth * multiwidth)
                Log.d(TAG,"newTotalWidth: $localTotalWidth")
            }
        }

        for (elementIndex in 0 until structureArray.length()) {

            val thisElement = structureArray.getJSONObject(elementIndex)

            // Only an absent or empty width is filled in; a width of 0 is neither subtracted above
            // nor replaced here.
            if (thisElement.optString("width") == "") {
                Log.d(TAG,"put width: $localTotalWidth")
                // The remainder goes back in units, 500 / 2 = 250 in the example, and is written
                // into the element JSON itself, so the rows built after this header find the width
                // already set.
                thisElement.put("width", localTotalWidth / multiwidth)
            }

            numberOfRow.addView(addListLabelLabel(thisElement))
        }

        findViewById<LinearLayout>(R.id.mainSection).addView(numberOfRow)

    }

    /**
     * Turns one column's unit width into pixels and returns a 60-pixel-high grey header cell with
     * a thin black border.
     */
    private fun addListLabelLabel(elementObject: JSONObject): View {
        val thisLabel = elementObject.optString("label")

        val multiwidth = findViewById<LinearLayout>(R.id.mainSection).width.toDouble() / 500
        // optInt also reads the decimal width written by addListLabel, so 250.0 units at 2 pixels
        // per unit gives 500 pixels.
        val thisWidth = (elementObject.optInt("width") * multiwidth).toInt()


        val myLabel = TextView(this)
        myLabel.setText(thisLabel)
        myLabel.setTextSize(12F)
        myLabel.setPadding(10, 10, 0, 10)
        myLabel.setLayoutParams(LinearLayout.LayoutParams(
            thisWidth,
            60
        ))
        myLabel.setGravity(Gravity.LEFT)

        myLabel.setTextColor(getColor(R.color.colorBlack))
        myLabel.setBackgroundResource(R.color.lightGrey)

        // This drawable replaces the background resource set just above, adding the 1-pixel black
        // stroke.
        val borderDrawable = GradientDrawable()
        borderDrawable.setColor(getColor(R.color.lightGrey))
        borderDrawable.setStroke(1, Color.BLACK)

        myLabel.setBackground(borderDrawable)

        return myLabel
    }

    /**
     * Builds one record's row with the same column widths as the header: "readonly" cells show
     * text, every other inputtype gives an editable cell bound to recordId.
     */
    private fun addListRow(recordId: String, elementObject: JSONObject) {
        // Getting all labels and stuff
        val structureArray = elementObject.optJSONArray("structure")

        // LOOP ON ARRAY TO GET LABELS
        val numberOfRow = LinearLayout(this)
        numberOfRow.orientation = LinearLayout.HORIZONTAL

        // Same width sums as addListLabel, so each cell lines up under its header when mainSection
        // has the same width.
        var localTotalWidth = findViewById<LinearLayout>(R.id.mainSection).width.toDouble()
        val multiwidth = localTotalWidth / 500

        Log.d(TAG,"mainSection Width: $localTotalWidth")
        Log.d(TAG,"mainSection Multi: $multiwidth")




        // First GetAllWidthElements that exists
        for (elementIndex in 0 until structureArray.length()) {
            val thisElement = structureArray.getJSONObject(elementIndex)

            if (thisElement.optInt("width") > 0) {
                // Subtract to width
                val thisWidth = thisElement.optString("width").toDouble()
                Log.d(TAG,"thisWidth: $thisWidth")
                localTotalWidth -= (thisWidth * multiwidth)
                Log.d(TAG,"newTotalWidth: $localTotalWidth")
            }
        }


        for (elementIndex in 0 until structureArray.length()) {

            val thisElement = structureArray.getJSONObject(elementIndex)

            val inputType = thisElement.optString("inputtype")

            // Normally already filled by addListLabel, since both get the same structure objects.
            if (thisElement.optString("width") == "") {
                Log.d(TAG,"put width: $localTotalWidth")
                thisElement.put("width", localTotalWidth / multiwidth)
            }

            when (inputType) {
                "readonly" -> numberOfRow.addView(addListInputReadonly(recordId, thisElement))
                "text" -> numberOfRow.addView(addListInputText(recordId, thisElement))
                else -> numberOfRow.addView(addListInputText(recordId, thisElement))
            }

        }
        findViewById<LinearLayout>(R.id.mainSection).addView(numberOfRow)

    }

    /**
     * A read-only table cell showing the record's first stored value for the metakey, "" when
     * there is none.
     */
    private fun addListInputReadonly(recordId: String, elementObject: JSONObject): View {
        val thisMetakey = elementObject.optString("metakey")
        val dh = DataBaseHandler(this, activeOrg, null, 1)

        val recordMetaList = dh.readRecordMeta(recordId,thisMetakey)

        var thistext = ""

        if (recordMetaList.size > 0) {
            thistext = recordMetaList[0].value_text.toString() // TEXT VALUE
        }

        // The same unit-to-pixel scale as the header, so the cell matches its column.
        val multiwidth = findViewById<LinearLayout>(R.id.mainSection).width.toDouble() / 500
        val elementWidth = elementObject.optInt("width")
        val thisWidth = (elementWidth * multiwidth).toInt()
        Log.d(TAG,"readonly thistext: $thistext")
        Log.d(TAG,"readonly elementWidth: $elementWidth")
        Log.d(TAG,"readonly multiwidth: $elementWidth")
        Log.d(TAG,"readonly thisWidth: $thisWidth")

        val newInput = TextView(this)
        newInput.setText(thistext)
        newInput.setTextSize(16F)
        newInput.setPadding(10,20,10,20)
        newInput.setLayoutParams(
            LinearLayout.LayoutParams(
            thisWidth,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        newInput.setGravity(Gravity.LEFT)

        newInput.setTextColor(getColor(R.color.colorBlack))
        newInput.setBackgroundResource(R.color.lightGrey)

        val borderDrawable = GradientDrawable()
        borderDrawable.setColor(getColor(R.color.lightGrey))
        borderDrawable.setStroke(1, Color.BLACK)

        newInput.setBackground(borderDrawable)

        return newInput
    }

    /**
     * An editable table cell that writes every change to the record given by recordId, not to
     * activeFMID, so each row edits its own record.
     */
    private fun addListInputText(recordId: String, elementObject: JSONObject): View {
        val thisMetakey = elementObject.optString("metakey")
        val dh = DataBaseHandler(this, activeOrg, null, 1)

        val recordMetaList = dh.readRecordMeta(recordId,thisMetakey)

        var thistext = ""

        if (recordMetaList.size > 0) {
            thistext = recordMetaList[0].value_text.toString() // TEXT VALUE
        }

        val multiwidth = findViewById<LinearLayout>(R.id.mainSection).width.toDouble() / 500

        val elementWidth = elementObject.optInt("width")

        val thisWidth = (elementWidth * multiwidth).toInt()
        Log.d(TAG,"mainSection elementWidth: $elementWidth")
        Log.d(TAG,"mainSection thisWidth: $thisWidth")

        val newInput = EditText(this)
        newInput.setTextSize(16F)
        newInput.setLayoutParams(LinearLayout.LayoutParams(
            thisWidth,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        newInput.setPadding(10,20,10,20)

        // Set before the watcher is attached, so the stored value is not written back when the row
        // is built.
        newInput.setText(thistext)
        val borderDrawable = GradientDrawable()
        borderDrawable.setColor(Color.WHITE)
        borderDrawable.setStroke(1, Color.BLACK)

        newInput.setBackground(borderDrawable)

        // Store every change of the field in the record meta
        newInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                dh.updateValueText(recordId, thisMetakey, s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        return newInput
    }

    /**
     * A bold paragraph of the element's "content".
     */
    private fun addParagraph(elementObject: JSONObject) {

        // get throws JSONException when "content" is missing; gotoLayout catches it and the
        // layout's later elements are not shown.
        val thisContent = elementObject.get("content").toString()

        val newParagraph = TextView(this)

        newParagraph.setText(thisContent)
        newParagraph.setTextSize(16F)
        newParagraph.setGravity(Gravity.START)
        newParagraph.setTextColor(getColor(R.color.colorBlack))
        newParagraph.setTypeface(null, Typeface.BOLD)

        findViewById<LinearLayout>(R.id.mainSection).addView(newParagraph)
    }

    /**
     * Shows one card per record of a type, ordered by each record's text under "titlefrommetakey";
     * with "childonly", only children of the active record.
     */
    private fun addRecordCardList(elementObject: JSONObject) {
        Log.d(TAG,"addRecordCardList")

        // Getting all labels and stuff
        val recordtype = elementObject.optString("filterbyrecordtype")
        val isChildOnly = elementObject.optBoolean("childonly")
        val titlefrommetakey = elementObject.optString("titlefrommetakey")


        Log.d(TAG,"addRecordCardList: filterbyrecordtype: $recordtype")
        Log.d(TAG,"addRecordCardList: childonly: $isChildOnly")
        Log.d(TAG,"addRecordCardList: titlefrommetakey: $titlefrommetakey")

        // The LEFT JOIN keeps records that have no title meta; their value_text is NULL, which
        // SQLite sorts before any text in ascending order.
        var recordQuery = "SELECT * FROM Record " +
                "LEFT JOIN RecordMeta ON RecordMeta.FMID = Record.FMID AND RecordMeta.metakey = '${titlefrommetakey.replace("'", "''")}' " +
                "WHERE recordtype = '${recordtype.replace("'", "''")}' AND notDeleted = 1 " +
                "ORDER BY RecordMeta.value_text;"

        if (isChildOnly) {
            recordQuery = "SELECT * FROM Record " +
                    "LEFT JOIN RecordMeta ON RecordMeta.FMID = Record.FMID AND RecordMeta.metakey = '${titlefrommetakey.replace("'", "''")}' " +
                    "LEFT JOIN RecordLink on RecordLink.childFMID = Record.FMID " +
                    "WHERE Record.recordtype = '${recordtype.replace("'", "''")}' AND RecordLink.parentFMID = '${activeFMID.replace("'", "''")}' AND notDeleted = 1 " +
                    "ORDER BY RecordMeta.value_text;"

        }

        Log.d(TAG,"addRecordCardList: recordquery: $recordQuery")

        // Loop to display all records label actions
        val dh = DataBaseHandler(this, activeOrg, null, 1)
        // Each card then reads its own title again by FMID in addRecordCard.
        val recordList: List<Record> = dh.readRecordList(recordQuery)


        for (element in recordList) {
            //Launch insert Card w/ FMID
            addRecordCard(element.FMID, elementObject)

        }
    }

    /**
     * Runs the query that QueryBuilder builds from "performquery", with activeFMID and the script
     * variables, and shows each result row as a grey card; without "performquery" nothing is
     * added.
     */
    private fun addListGroup(elementObject: JSONObject) {
        println("addListGroup $variableList")

    if (elementObject.has("performquery")) {

        val queryConfig = elementObject.optJSONObject("performquery")
        val thisQuery = QueryBuilder().buildQuery(queryConfig, activeFMID, variableList)

        var dataObject = DataBaseHandler(this, activeOrg, null, 1).performQuery(thisQuery)

        // DISTINCT FILTER
        if (elementObject.has("filterdistinct")) {
            // Keeps one row per distinct value of this key, in first-seen order: values A, B, A
            // give A, B.
            val metakeyDistinct = elementObject.optString("filterdistinct")

            // LOOP DATAOBJECT AND REMOVE ANY OBJECTS THAT ARE DISTINCT ON THAT METAKEY
            var arrayDataToDisplay = arrayOf<String>()

            for (i in 0 until dataObject.length()) {
                val thisData = dataObject.getJSONObject(i)
                // getString throws if a row lacks the key; gotoLayout catches it and the later
                // elements are skipped.
                val metakeyDistinctValue = thisData.getString(metakeyDistinct)
                if (!arrayDataToDisplay.contains(metakeyDistinctValue)) {
                    arrayDataToDisplay = arrayDataToDisplay.plus(metakeyDistinctValue)
                }
            }

            // REBUILD THE DATA OBJECT WITH ONLY THE VALUES WE WANT TO DISPLAY
            dataObject = JSONArray()

            // The rebuilt rows hold only the distinct key, so they have no FMID and their cards
            // take the variable branch below.
            for (individualValue in arrayDataToDisplay) {
                var anObjectToAdd = JSONObject()
                anObjectToAdd.put(metakeyDistinct,individualValue)
                dataObject.put(anObjectToAdd)
            }

        }

        val context = this

            for (i in 0 until (dataObject.length())) {
                val item = dataObject.getJSONObject(i)

                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                params.setMargins(4, 4, 4, 8)

                val cardLayout = LinearLayout(context)
                cardLayout.orientation = LinearLayout.VERTICAL

                val cardView = CardView(context)
                cardView.radius = 10F
                cardView.setCardBackgroundColor(getColor(R.color.lightGrey))
                cardView.setContentPadding(20,20,20,20)

                val localVariableArray = JSONArray()

                println("Adding a ListGroupElement")

                // Each card keeps its own list of variable name and row value pairs; they are
                // written to variableList only when that card is clicked, and a row lacking the
                // metakey adds no pair.
                if (elementObject.has("capturevalueasvariable")) {
                    val variablesToAdd = elementObject.getJSONArray("capturevalueasvariable")

                    for (j in 0 until variablesToAdd.length()) {
                        // GATHER ALL METAKEY AVAILABLES AND POPULATE THEM
                        val thisVariable = variablesToAdd.getJSONObject(j)

                        val variableName = thisVariable.getString("variable")
                        val valuefromMetakey = thisVariable.getString("valuefrommetakey")

                        if (item.has(valuefromMetakey)) {
                            val valueFromItem = item.getString(valuefromMetakey)
                            val scriptVariable = JSONObject()
                            scriptVariable.put("variablename",variableName)
                            scriptVariable.put("value",valueFromItem)
                            localVariableArray.put(scriptVariable)
                        }
                    }
                }

                // Every card gets its own key, though all of them store the same element JSON.
                val action = addToActionObject(elementObject)

                // Rows with an FMID make that record active before the action runs; rows without
                // one set the captured variables instead, so the two effects never happen on the
                // same click.
                if (item.has("FMID")) {
                    val destFMID = item.getString("FMID")
                    cardView.setOnClickListener {
                        activeFMID = destFMID
                        performAction(action)
                    }
                } else {
                    cardView.setOnClickListener {
                        println("variableListBefore")
                        println(variableList)
                        setScriptVariables(localVariableArray)
                        println("variableListAfter")
                        println(variableList)
                        performAction(action)
                    }
                }

                // "title" rows show the bare value, bold when a "bold" key is present whatever its
                // value; "labelvalue" rows show "label : value"; other types and missing keys add
                // nothing.
                if (elementObject.has("elements")) {

                    val rowElements = elementObject.getJSONArray("elements")

                    //LOOP ON ALL LAYOUT ROW ELEMENTS
                    for (j in 0 until rowElements.length()) {
                        // TODO: GATHER ALL METAKEY AVAILABLES AND POPULATE THEM

                        val thisElement = rowElements.getJSONObject(j)

                        //getValue from Metakey
                        val thistype = thisElement.getString("type")
                        val valuefromMetakey = thisElement.getString("valuefrommetakey")

                        if (item.has(valuefromMetakey)) {
                            val fieldValue = item.getString(valuefromMetakey)

                            if (thistype == "title") {

                                val thisTitle = TextView(context)
                                thisTitle.setText(fieldValue)
                                if (thisElement.has("bold")) {
                                    thisTitle.setTypeface(null, Typeface.BOLD)
                                }
                                cardLayout.addView(thisTitle)
                            }
                            if (thistype == "labelvalue") {

                                val thislabel = thisElement.getString("label")
                                val thisTitle = TextView(context)
                                thisTitle.setText("$thislabel : $fieldValue")
                                cardLayout.addView(thisTitle)
                            }

                        }
                    }
                }

                cardView.addView(cardLayout)
                findViewById<LinearLayout>(R.id.mainSection).addView(cardView, params)
            }
        }
    }

    /**
     * One record card: a title read from "titlefrommetakey", an optional 75-pixel preview from
     * "documentfrommetakey", and a click that makes this record active before running the
     * element's action.
     */
    private fun addRecordCard(recordId: String, elementObject: JSONObject) {
        // Getting all labels and stuff

        val mainSection = findViewById<LinearLayout>(R.id.mainSection)

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(4,4, 4, 4)

        val context = this
        val mydh = DataBaseHandler(context, activeOrg, null, 1)

        // READ A METAKEY AND OUTPUT THE VALUE AS A TITLE
        val recordMetaList = mydh.readRecordMeta(recordId,elementObject.get("titlefrommetakey").toString())

        // Shown when the record has no stored title.
        var myRecordTitle = "test"

        if (recordMetaList.size > 0) {
            myRecordTitle = recordMetaList[0].value_text.toString() // TEXT VALUE
        }
        // CARD

        val cardLayout = LinearLayout(context)
        cardLayout.orientation = LinearLayout.HORIZONTAL

        val cardView = CardView(context)
        cardView.radius = 15F
        cardView.setCardBackgroundColor(getColor(R.color.colorPrimary))
        cardView.setContentPadding(20,20,20,20)
        cardView.cardElevation = 5F
        cardView.maxCardElevation = 3F

        val action = addToActionObject(elementObject)

        // activeFMID changes before the action, so steps and layouts the action reaches work on
        // the clicked record.
        cardView.setOnClickListener {
            activeFMID = recordId
            performAction(action)
        }

        val myTitle = TextView(context)

        if (elementObject.has("documentfrommetakey")) {
            val filePath = mydh.readRecordMetaFilePath(recordId,elementObject.get("documentfrommetakey").toString())
            val myPreview = ImageView(context)

            // Images are decoded at full size into the 75-pixel preview; PDFs show a fixed icon;
            // other types leave the preview empty.
            if (filePath.uppercase().endsWith(".JPG") || filePath.uppercase().endsWith(".JPEG") || filePath.uppercase().endsWith(".PNG")) {
                val dir = this.getFilesDir().getAbsolutePath()
                val file = File(dir + "/" + filePath)
                myPreview.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()))
            } else if (filePath.uppercase().endsWith(".PDF")) {
                myPreview.setImageResource(R.drawable.pdficon)
            }

            myPreview.setLayoutParams(LinearLayout.LayoutParams(
                75,
                75
            ))

            cardLayout.addView(myPreview)

        }

        myTitle.setText(myRecordTitle)
        cardLayout.addView(myTitle)
        cardView.addView(cardLayout)

        mainSection.addView(cardView, params)
    }


    /**
     * A signature pad 200 pixels high with Cancel and Confirm buttons; each button runs a
     * performscript action with the element's "oncancelscript" or "onconfirmscript".
     */
    private fun addSignaturePad(elementObject: JSONObject) {

        val mainSection = findViewById<LinearLayout>(R.id.mainSection)

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            200
        )

        // get throws when "title" or "metakey" is missing, and gotoLayout stops adding elements.
        val labelValue = elementObject.get("title").toString()
        val signatureMetakey = elementObject.get("metakey").toString()

        val context = this

        val signatureLabel = TextView(context)
        signatureLabel.setText(labelValue)
        signatureLabel.setTextSize(20F)
        signatureLabel.setGravity(Gravity.CENTER)

        // SignaturePad is built from attributes in an XML resource, which needs an AttributeSet
        // rather than setter calls.
        val signpad = resources.getXml(R.xml.signature_pad)
        // Xml.asAttributeSet reads the element the parser is on, so the parser is moved to the
        // first start tag.
        while (signpad.next() != XmlPullParser.START_TAG) {}
        val signatureprops = Xml.asAttributeSet(signpad)

        val signature = SignaturePad(context, signatureprops)
        signpad.close()
        signature.setBackgroundColor(Color.WHITE)

        // BUTTONS
        val signatureLayout = LinearLayout(context)
        signatureLayout.orientation = LinearLayout.HORIZONTAL

        val cancelActionObject = JSONObject()
        cancelActionObject.put("action","performscript")
        cancelActionObject.put("scriptname",elementObject.optString("oncancelscript"))
        val action = addToActionObject(cancelActionObject)

        val cancelSignature = Button(context)

        cancelSignature.setText("Annuler")
        cancelSignature.setOnClickListener {
            Toast.makeText(this, "Cancel", Toast.LENGTH_SHORT).show()

            performAction(action)
        }

        val confirmActionObject = JSONObject()
        confirmActionObject.put("action","performscript")
        confirmActionObject.put("scriptname",elementObject.optString("onconfirmscript"))
        val confirmAction = addToActionObject(confirmActionObject)

        val confirmSignature = Button(context)
        confirmSignature.setText("Confirmer")
        confirmSignature.setOnClickListener {
            // Confirm saves first and runs the confirm script after, so the script can already
            // read the stored file path.
            val bitmap = signature.getSignatureBitmap()
            val signatureBytes = bitmap.toByteArray()

            val uuid = UUID.randomUUID().toString()
            // Same naming as camera photos: randomString(6), a dash, a UUID and ".png".
            val filename = randomString(6)+"-$uuid.png"

            try {
                openFileOutput(filename, Context.MODE_PRIVATE).use {
                    it.write(signatureBytes)
                }
                val dh = DataBaseHandler(this, activeOrg, null, 1)
                // The record is the one active at click time, not at render time.
                dh.updateFilePath(activeFMID,signatureMetakey,filename)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            Toast.makeText(this, "Confirmer", Toast.LENGTH_SHORT).show()

            performAction(confirmAction)
        }

        signatureLayout.addView(cancelSignature)
        signatureLayout.addView(confirmSignature)

        //Signature
        mainSection.addView(signatureLabel)
        mainSection.addView(signature, params)
        mainSection.addView(signatureLayout)

    }

    /**
     * A bold centred title; "contentfromvariable", when present, replaces "content" with that
     * script variable's value.
     */
    private fun addTitle(elementObject: JSONObject) {

        var thisContent = elementObject.optString("content")

        if (elementObject.has("contentfromvariable")) {
            val variableName = elementObject.optString("contentfromvariable")
            // get throws when the variable has not been set; gotoLayout catches the exception and
            // the later elements of the layout are not shown.
            thisContent = variableList.get(variableName).toString()
        }

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(10,15, 10, 15)

        val newTitle = TextView(this)

        newTitle.setText(thisContent)
        newTitle.setTextSize(20F)
        newTitle.setGravity(Gravity.CENTER)
        newTitle.setTextColor(getColor(R.color.colorBlack))
        newTitle.setTypeface(null, Typeface.BOLD)
        newTitle.layoutParams = params

        findViewById<LinearLayout>(R.id.mainSection).addView(newTitle)
    }

    /**
     * Stores an action under a new key of five characters drawn from DataBaseHandler.charPool and
     * returns the key for a click listener to pass to performAction.
     */
    fun addToActionObject(action: JSONObject): String {

        val randomString = (1..5)
            .map { Random.nextInt(0, DataBaseHandler.charPool.size) }
            .map(DataBaseHandler.charPool::get)
            .joinToString("");

        // A key drawn twice replaces the action stored earlier under it.
        actionObject.put(randomString,action)

        return randomString
    }

    // ALERT

    private fun displayAlert(elementObject: JSONObject) {

        // The Ok button only closes the dialog.
        val positiveButtonClick = { dialog: DialogInterface, which: Int -> }

        // The message becomes the dialog title; get throws when "message" is missing.
        val thisMessage = elementObject.get("message").toString()

        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setTitle(thisMessage)
        alertBuilder.setPositiveButton("Ok", DialogInterface.OnClickListener(function = positiveButtonClick))

        alertBuilder.show()
    }

    /**
     * Re-renders the layout on top of the history with its saved FMID and metakey; the entry is
     * popped first because gotoLayout appends it again, leaving the history length unchanged.
     */
    private fun hardRefreshLayout() {
        // last() throws NoSuchElementException on an empty history.
        val anItem = navigationHistory.last()
        navigationHistory = navigationHistory.dropLast(1).toMutableList()

        activeFMID = anItem.activeFMID.toString()
        activeMetakey = anItem.activeMetakey.toString()
        val activeLayout = anItem.activeLayout

        val layoutObject = JSONObject()
        layoutObject.put("layoutname", activeLayout)

        gotoLayout(layoutObject)
        Log.d(TAG, "ActiveLayout: $activeLayout")
    }

    /**
     * Returns the stored action JSON text for a key, or "" for an unknown key.
     */
    fun showActionString(randomString: String): String {
        return actionObject.optString(randomString)
    }

    /**
     * Runs the action stored under a key by dispatching on its "action" value; "if", "endif" and
     * "abortscript" work only as script steps, so here they fall to the toast.
     */
    fun performAction(randomString: String): String {

        // find action in actionObject
        val actionString = actionObject.optString(randomString)

        // An unknown key gives "", which JSONObject cannot parse, so the call throws.
        val actionJSONObject = JSONObject(actionString)

        val action = actionJSONObject.optString("action")

        // Do the work

        when (action) {
            "setmetakey" -> stepSetMetakey(actionJSONObject)
            "refreshlayout" -> hardRefreshLayout()
            "capturevalueasvariable" -> stepCaptureValueAsVariable(actionJSONObject)
            "newcallbackaction" -> stepNewCallBackAction(actionJSONObject)
            "performscript" -> performScript(actionJSONObject)
            "showdocument" -> showDocument(actionJSONObject)
            "alert" -> displayAlert(actionJSONObject)
            "gotourl" -> stepGotoUrl(actionJSONObject)
            "newrecord" -> stepNewRecord(actionJSONObject)
            "setactivefmid" -> setActiveFMID(actionJSONObject)
            "recordlink" -> stepRecordLink(actionJSONObject)
            "opencamera" -> openCamera(actionJSONObject)
            "gotolayout" -> stepGotoLayout(actionJSONObject)
            "capturevalueastemporary" -> stepCaptureValueAsTemporary(actionJSONObject)
            "backnavigation" -> backNavigation()
            else -> stepShowToast("Action $action does not exist... (performAction)")
        }
        Log.d(TAG,"variableList: $variableList")
        Log.d(TAG,"temporaryList: $temporaryList")

        // Temporaries are dropped after every action, so a value like "newrecordid" is seen only
        // by steps run within this action.
        temporaryList = JSONObject()

        // Returns the action's name, or "" when it has none.
        return action
    }

    /**
     * Runs a stored script's steps in order. "if" and "endif" form flat blocks: [if false,
     * setmetakey, endif, alert] skips setmetakey and runs alert, and an inner endif also ends an
     * outer if.
     */
    private fun performScript(elementObject: JSONObject) {

        val scriptName = elementObject.optString("scriptname")
        val dh = DataBaseHandler(this, activeOrg, null, 1)
        val scriptConfig = dh.readConfig(scriptName)

        // A script name with no stored configuration throws here and the whole call fails.
        val dbObject = JSONObject(scriptConfig)
        val scriptSteps = dbObject.optJSONArray("steps")

        // A nested performscript step resets this shared flag, so after it returns the calling
        // script continues with whatever value the nested script left.
        skipNextScriptStep = false

        for (i in 0 until scriptSteps.length()) {

            val thisStep = scriptSteps.getJSONObject(i)
            val thisStepName = thisStep.optString("stepname")

            // Aborting is honoured only outside a skipped block, so an if block can make it
            // conditional; it returns from this script only, and a calling script goes on with
            // abortScript set.
            if (thisStepName == "abortscript" && !skipNextScriptStep) {
                abortScript = true
                return
            }

            // Cleared before the skip check so the endif step itself is not skipped.
            if (thisStepName == "endif") {
                skipNextScriptStep = false
            }

            if (!skipNextScriptStep) {

                when (thisStepName) {
                    "setmetakey" -> stepSetMetakey(thisStep)
                    "refreshlayout" -> hardRefreshLayout()
                    "capturevalueasvariable" -> stepCaptureValueAsVariable(thisStep)
                    "newcallbackaction" -> stepNewCallBackAction(thisStep)
                    "performscript" -> performScript(thisStep)
                    "showdocument" -> showDocument(thisStep)
                    "if" -> stepIf(thisStep)
                    "alert" -> displayAlert(thisStep)
                    "endif" -> stepEndIf(thisStep)
                    "gotourl" -> stepGotoUrl(thisStep)
                    "newrecord" -> stepNewRecord(thisStep)
                    "setactivefmid" -> setActiveFMID(thisStep)
                    "recordlink" -> stepRecordLink(thisStep)
                    "opencamera" -> openCamera(thisStep)
                    "gotolayout" -> stepGotoLayout(thisStep)
                    "capturevalueastemporary" -> stepCaptureValueAsTemporary(thisStep)
                    "backnavigation" -> backNavigation()
                    else -> stepShowToast("Step $thisStepName does not exist...(performScript)")
                }
            }
        }
    }

    /**
     * Opens the active record's document in the overlay: a PDF viewer or a zoomable image sized to
     * the screen height less 150 pixels, or the path as text, plus a Close button.
     */
    private fun showDocument(elementObject: JSONObject) {
        val context = this

        val documentLayout = LinearLayout(context)
        documentLayout.orientation = LinearLayout.VERTICAL

        val myMetakey = elementObject.optString("documentfrommetakey")
        val dh = DataBaseHandler(context,activeOrg,null,1)
        val filePath = dh.readRecordMetaFilePath(activeFMID, myMetakey)
        val dir = this.getFilesDir().getAbsolutePath()
        val file = File(dir + "/" + filePath)

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Full display height in pixels; on a 2000-pixel screen the viewer is 1850 pixels high.
        var topHeight = displayMetrics.heightPixels

        if (filePath.uppercase().endsWith(".PDF")) {
            val pdfViewer = PDFView(context, null)
            pdfViewer.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                topHeight - 150
            )
            pdfViewer.fromFile(file)
                .load()

            documentLayout.addView(pdfViewer)

        } else if (filePath.uppercase().endsWith(".JPG") || filePath.uppercase().endsWith(".JPEG") || filePath.uppercase().endsWith(".PNG")) {
            // TouchImageView lets the user pinch to zoom and pan the image.
            val imageViewer = TouchImageView(context)
            imageViewer.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            imageViewer.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                topHeight - 150
            )


            documentLayout.addView(imageViewer)

        } else {
            val other = TextView(context)
            other.setText(filePath)

            documentLayout.addView(other)

        }

        val doneButton = Button(context)

        doneButton.setText("Fermer")
        doneButton.setTextColor(getColor(R.color.colorBlack))
        doneButton.setBackgroundColor(getColor(R.color.colorPrimary))
        doneButton.setPadding(20,20,20,20)
        doneButton.setOnClickListener {
            findViewById<FrameLayout>(R.id.overlayFrame).setVisibility(View.INVISIBLE)
            findViewById<LinearLayout>(R.id.overlaySection).removeAllViews()
        }

        documentLayout.addView(doneButton)

        findViewById<LinearLayout>(R.id.overlaySection).addView(documentLayout)

        findViewById<FrameLayout>(R.id.overlayFrame).setVisibility(View.VISIBLE)

    }

    /**
     * Makes an empty .jpg in the external cache whose name starts with "JPEG_" and a timestamp,
     * then stores its path for onActivityResult.
     */
    private fun createImageFile(): File {
        val current = getCurrentDateTime()
        val formatter = "yyyyMMddHHmmss"

        val formattedDate = current.toString(formatter)
        // getExternalCacheDir can return null, and File.createTempFile then uses the default
        // temporary directory.
        val dir: File? = getExternalCacheDir()
        // createTempFile inserts random characters between prefix and suffix, so two photos in the
        // same second get different names.
        val image = File.createTempFile(
            "JPEG_"+formattedDate+"_",// prefix 
            ".jpg", // suffix 
            dir // directory 
        )

        currentPhotoPath = image.absolutePath
        return image
    }
    /**
     * Launches the camera to fill a new file for the step's "metakey" on the active record;
     * without the camera permission it asks first and is replayed from onRequestPermissionsResult.
     */
    private fun openCamera(elementObject: JSONObject) {

        if(checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            // The camera is opened in onRequestPermissionsResult once the user grants it.
            cameraElement = elementObject
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_IMAGE_CAPTURE)
            return
        }

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Nothing happens when no installed app can handle the capture intent.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go.

            var photoFile: File? = null
            // If the file cannot be made, a toast is shown and no intent is sent.
            try {
                Toast.makeText(this, "YAY", Toast.LENGTH_SHORT).show()
                photoFile = createImageFile()
            } catch (ex: IOException) {

                Toast.makeText(this, "There's an error", Toast.LENGTH_SHORT).show()
                // Error occurred while creating the File

            }

            if (photoFile != null) {
                // The camera app writes into this app's file through the content URI that
                // FileProvider grants.
                val photoURI =
                    FileProvider.getUriForFile(this, "ca.elsatro.versoloapp.fileprovider", photoFile)

                // Set just before launch, so onActivityResult stores the photo under this step's
                // metakey.
                activeMetakey = elementObject.optString("metakey")
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Replays the held step only for this request code and when the first result is a grant; a
        // denial does nothing.
        if (requestCode == REQUEST_IMAGE_CAPTURE && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) openCamera(cameraElement)
    }

    private fun takePhotoByCamera() {
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        startActivityForResult(captureIntent, CAPTURE_PHOTO)
    }

    var resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){ result ->
        if(result.resultCode == Activity.RESULT_OK){
            val data = result.data
        }
    }

    /**
     * Sets the active record from a temporary or a script variable; when both keys are given the
     * variable wins, being read second, and a name not yet set makes get throw.
     */
    private fun setActiveFMID(elementObject: JSONObject) {
        if (elementObject.has("fmidfromtemporary")) {
            val temporaryName = elementObject.optString("fmidfromtemporary")
            activeFMID = temporaryList.get(temporaryName).toString()
        }

        if (elementObject.has("fmidfromvariable")) {
            val variableName = elementObject.optString("fmidfromvariable")
            activeFMID = variableList.get(variableName).toString()
        }

    }
    /**
     * Writes each {variablename, value} pair into variableList, replacing any earlier value of the
     * same name, and shows a toast for each.
     */
    private fun setScriptVariables(setVariableMetakey: JSONArray) {

        for (i in 0  until setVariableMetakey.length()) {
            val variableItem = setVariableMetakey.getJSONObject(i)
            val variable = variableItem.getString("variablename")
            val variableValue = variableItem.get("value")

            Toast.makeText(this, "$variable : $variableValue", Toast.LENGTH_SHORT).show();

            variableList.put(variable,variableValue)
        }
    }
    /**
     * Stores the step's "value" under its "temporary" name; with no "value", opt gives null and
     * JSONObject.put with null removes the name.
     */
    private fun stepCaptureValueAsTemporary(elementObject: JSONObject) {
        val temporaryName = elementObject.optString("temporary")
        val temporaryValue = elementObject.opt("value")
        temporaryList.put(temporaryName,temporaryValue)
    }

    /**
     * Same as the temporary capture, but the value lasts across actions.
     */
    private fun stepCaptureValueAsVariable(elementObject: JSONObject) {

        val variableName = elementObject.optString("variable")
        val variablevalue = elementObject.opt("value")
        variableList.put(variableName,variablevalue)
    }

    /**
     * The flag is already cleared by performScript before an endif step runs.
     */
    private fun stepEndIf(elementObject: JSONObject) {
        skipNextScriptStep = false
    }
    /**
     * Decides whether the following steps up to "endif" are skipped: "emptyvalue" runs them only
     * when the record's meta is empty or missing, "valueequal" only when it equals "value", and an
     * if with neither skips them.
     */
    private fun stepIf(elementObject: JSONObject) {
        if (elementObject.has("emptyvalue")) {
            val dh = DataBaseHandler(this,activeOrg,null,1)
            val findRecordMetaList = dh.readRecordMeta(activeFMID, elementObject.get("emptyvalue").toString())

            if (findRecordMetaList.size > 0) {
                // Example: stored "abc" gives true, so the block is skipped; "" runs it.
                skipNextScriptStep = findRecordMetaList[0].value_text.toString() != ""
            } else {
                skipNextScriptStep = false
            }
        } else if (elementObject.has("valueequal")) {
            val dh = DataBaseHandler(this,activeOrg,null,1)
            val findRecordMetaList = dh.readRecordMeta(activeFMID, elementObject.get("valueequal").toString())
            if (findRecordMetaList.size > 0) {
                // Example: valueequal "status" with value "done" and stored "open" skips the
                // block; stored "done" runs it.
                skipNextScriptStep =
                    findRecordMetaList[0].value_text.toString() != elementObject.get("value")
                        .toString()
            } else {
                // No meta row reads as "", as it does for inputs and "emptyvalue".
                skipNextScriptStep = "" != elementObject.get("value").toString()
            }
        } else {
            skipNextScriptStep = true
        }
    }

    /**
     * Queues a callback action in the database for justSyncData to process in its next pass.
     */
    private fun stepNewCallBackAction(elementObject: JSONObject) {

        var relatedFMID = "none"

        // The related record defaults to "none"; a temporary given as "relatedfmidfromtemporary"
        // wins over the active record, being read second.
        if (elementObject.has("relatedfmidfromactivefmid")) {
            relatedFMID = activeFMID
        }

        if (elementObject.has("relatedfmidfromtemporary")) {
            val temporaryIdName = elementObject.optString("relatedfmidfromtemporary")
            relatedFMID = temporaryList.get(temporaryIdName).toString()
        }

        // When run through performAction this reads "newcallbackaction" itself, because the action
        // name and this field share the "action" key.
        val action = elementObject.optString("action")

        //TODO: Get these stuffs
        val internalActionConfig = JSONObject()
        internalActionConfig.put("key1","value1")

        val dh = DataBaseHandler(this, activeOrg, null, 1)
        dh.insertCallBackAction(relatedFMID,action,internalActionConfig)

        Toast.makeText(this, "stepNewCallBackAction", Toast.LENGTH_SHORT).show()
    }

    /**
     * Creates a record of the given type and keeps its FMID as the temporary "newrecordid", so
     * later steps of the same action can link it or set its meta.
     */
    private fun stepNewRecord(elementObject: JSONObject) {

        val newRecordType = elementObject.optString("recordtype")

        val context = this
        Toast.makeText(context,"Nouvel enregistrement $newRecordType", Toast.LENGTH_SHORT).show()

        val dh = DataBaseHandler(this, activeOrg, null, 1)
        val fmid:String = dh.newRecord(newRecordType)

        temporaryList.put("newrecordid",fmid)
    }
    /**
     * Links a child taken from a temporary to a parent taken from the first source present: the
     * active record, a temporary, then the app user's record; a missing source leaves its id as
     * "".
     */
    private fun stepRecordLink(elementObject: JSONObject) {
        val dh = DataBaseHandler(this, activeOrg, null, 1)

        var childID = ""

        if (elementObject.has("childidfromtemporary")) {
            val temporaryIdName = elementObject.optString("childidfromtemporary")
            childID = temporaryList.get(temporaryIdName).toString()
        }

        var parentID = ""

        if (elementObject.has("parentidfromactivefmid")) {
            parentID = activeFMID
        } else if (elementObject.has("parentidfromtemporary")) {
            val temporaryIdName = elementObject.optString("parentidfromtemporary")
            parentID = temporaryList.get(temporaryIdName).toString()
        } else if (elementObject.has("parentidfromuserfmid")) {
            parentID = dh.readAppUserFMID()
        }
        println("newrecordlink $childID $parentID")

        dh.insertRecordLink(parentID,childID,true)

    }
    /**
     * The step JSON goes straight to gotoLayout, which reads only its "layoutname".
     */
    private fun stepGotoLayout(elementObject: JSONObject) {

        gotoLayout(elementObject)
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException when no app can.
     */
    private fun stepGotoUrl(elementObject: JSONObject) {
        val urlString = elementObject.optString("url")
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(urlString)
        startActivity(intent)

    }
    /**
     * Writes a value to a metakey of the record named by a temporary or a variable, never the
     * active record; the value is "" unless the current time or date is asked for.
     */
    private fun stepSetMetakey(elementObject: JSONObject) {

        val thisMetakey = elementObject.optString("metakey")

        // Checked after reading, so a missing metakey stops the step before any record is
        // resolved.
        if (!elementObject.has("metakey")) {
            Toast.makeText(this, "Error, setmetakey -> no metakey to set", Toast.LENGTH_SHORT).show()
            return
        }

        var recordFMID = ""

        if (elementObject.has("idfromtemporary")) {
            val temporaryIdName = elementObject.optString("idfromtemporary")
            recordFMID = temporaryList.get(temporaryIdName).toString()
        }

        // When both sources are given the variable wins, being read second.
        if (elementObject.has("idfromvariable")) {
            val variableIdName = elementObject.optString("idfromvariable")
            recordFMID = variableList.get(variableIdName).toString()
        }


        var valuetostore = ""

        if (elementObject.has("valuefromcurrenttime")) {
            val current = getCurrentDateTime()
            val formatter = "HH:mm:ss"

            valuetostore = current.toString(formatter)
        }

        // When both time and date are asked for, the date is kept, being written second.
        if (elementObject.has("valuefromcurrentdate")) {
            val current = getCurrentDateTime()
            val formatter = "yyyy-MM-dd"

            valuetostore = current.toString(formatter)
        }

        // With no id found, nothing is written and a toast is shown.
        if (recordFMID != "") {
            val dh = DataBaseHandler(this, activeOrg, null, 1)
            dh.updateValueText(recordFMID,thisMetakey,valuetostore)
        } else {
            Toast.makeText(this, "Error setmetakey -> no fmid", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Shows a short toast; unknown element types, actions and steps report through this.
     */
    private fun stepShowToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows a 700-pixel-high web map searched on the active record's stored text for the metakey.
     */
    private fun addGoogleMap(element: JSONObject) {
        val thisMetakey = element.optString("metakey")

        //Read the place from Metakey

        val dh = DataBaseHandler(this,activeOrg,null,1)

        val recordMetaList = dh.readRecordMeta(activeFMID,thisMetakey)

        var thistext = ""

        if (recordMetaList.size > 0) {
            thistext = recordMetaList[0].value_text.toString() // TEXT VALUE
        }

        val newMap = WebView(this)
        // JavaScript is turned on for the map page.
        newMap.settings.javaScriptEnabled = true
        newMap.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            700)
        // The place text is form-encoded, so "12 Main St" is sent as 12+Main+St.
        newMap.loadUrl("https://maps.google.com/maps?q=" + URLEncoder.encode(thistext, "UTF-8"))

        findViewById<LinearLayout>(R.id.mainSection).addView(newMap)
    }

}
