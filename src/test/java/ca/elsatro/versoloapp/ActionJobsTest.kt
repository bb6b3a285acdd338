/*
 * Drives MainActivity through the demo organisation served by the stub server: each test opens it
 * through AppTestBase, then taps cards by their visible text or runs action JSON with act. The
 * tests check the page texts, the rows in demo.db, toasts, dialogs and the intents the activity
 * starts. They cover scripts with their links and checks, every action and its unknown-name
 * errors, back, home and logo navigation, camera capture with its permission and recreation, and
 * signatures. The record keys and texts they use are those of the stub server's data.
 */
package ca.elsatro.versoloapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import java.io.File
import java.util.Date
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 8, 11, 12 and 13: actions and scripts, navigation, photo and signature. */
class ActionJobsTest : AppTestBase() {

    /**
     * Today's date as text, compared with metas that scripts fill from the current date.
     */
    private fun today() = Date().toString("yyyy-MM-dd")

    /**
     * Only callbacks still pending (completed IS NULL); the tests compare its compact JSON text
     * literally, so the column order matters.
     */
    private fun callBacks() = orgDb.performQuery("SELECT relatedFMID, triggeredAction FROM CallBackAction WHERE completed IS NULL")

    @Test
    fun scriptsCreateLinkAndCheckRecords() {
        val main = openOrg()
        tapText(mainSection(main), "Nouveau client")
        // After the new-client card runs, the active FMID is the record it created.
        val client = main.activeFMID
        assertEquals("Fiche client", page(main)[0])
        assertEquals("client", orgDb.performQuery("SELECT recordtype FROM Record WHERE FMID = '$client'").getJSONObject(0).getString("recordtype"))
        assertEquals(today(), meta(client, "creele"))
        // The script links the new client under aU001.
        assertEquals(1, orgDb.performQuery("SELECT * FROM RecordLink WHERE parentFMID = 'aU001' AND childFMID = '$client'").length())

        // the back script aborts while the name is empty
        main.findViewById<View>(R.id.backButton).performClick()
        // The back script shows this dialog and keeps the page while the client has no name.
        assertTrue(dialogTexts().contains("Le nom du client est requis"))
        assertEquals("Fiche client", page(main)[0])
        // The first input on the client page is the name, and setting its text stores the meta.
        views<android.widget.EditText>(mainSection(main))[0].setText("Café Lune")
        // With a name, back proceeds, and clickAndWait waits for the progress bar to hide.
        clickAndWait(main, R.id.backButton)
        assertTrue(page(main).contains("Café Lune"))

        tapText(mainSection(main), "Café Lune")
        tapText(mainSection(main), "Nouvelle visite")
        val visit = main.activeFMID
        assertEquals("Visite", page(main)[0])
        assertEquals(today(), meta(visit, "date"))
        assertEquals(1, orgDb.performQuery("SELECT * FROM RecordLink WHERE parentFMID = '$client' AND childFMID = '$visit'").length())

        // The active record goes back to the client so that the script's callback relates to it
        // and not to the visit.
        main.activeFMID = client
        act(main, """{"action":"performscript","scriptname":"rapport"}""")
        // Exactly one pending callback, tied to the client and named by the script.
        assertEquals("""[{"relatedFMID":"$client","triggeredAction":"envoyerrapport"}]""", callBacks().toString())
        assertTrue(dialogTexts().contains("Rapport demandé"))
    }

    @Test
    fun eachActionRunsItsStep() {
        val main = openOrg()
        tapText(mainSection(main), "Boulangerie Tremblay")
        tapText(mainSection(main), "Carte")
        tapText(mainSection(main), "Rapport en ligne")
        // nextStartedActivity takes the browser intent off the queue.
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The URL points at the stub server on port 8642, which AppTestBase starts.
        assertEquals(Uri.parse("http://127.0.0.1:8642/files/rapport.pdf"), browser.data)
        tapText(mainSection(main), "Visites planifiées")
        // The card stores its status in the activity's variables.
        assertEquals("planifiée", main.variableList.getString("statutchoisi"))
        tapText(mainSection(main), "Actualiser")
        assertEquals("Adresse du client", page(main)[0])

        act(main, """{"action":"newrecord","recordtype":"note"}""")
        assertEquals("Nouvel enregistrement note", ShadowToast.getTextOfLatestToast())
        assertEquals(1, orgDb.readRecordList("SELECT * FROM Record WHERE recordtype = 'note'").size)
        act(main, """{"action":"capturevalueasvariable","variable":"v","value":"aC002"}""")
        // The FMID captured into v on the line before becomes the active record.
        act(main, """{"action":"setactivefmid","fmidfromvariable":"v"}""")
        assertEquals("aC002", main.activeFMID)
        // idfromvariable picks the record and valuefromcurrentdate writes today's date to it.
        act(main, """{"action":"setmetakey","metakey":"vu","idfromvariable":"v","valuefromcurrentdate":true}""")
        assertEquals(today(), meta("aC002", "vu"))
        act(main, """{"action":"newcallbackaction","relatedfmidfromactivefmid":true}""")
        // With no triggeredAction given, the action's own name is stored.
        assertEquals("""[{"relatedFMID":"aC002","triggeredAction":"newcallbackaction"}]""", callBacks().toString())
        act(main, """{"action":"capturevalueastemporary","temporary":"t","value":"aC001"}""")
        act(main, """{"action":"recordlink","parentidfromactivefmid":true}""")
        // The captured temporary is not used as the child, so the link is expected from aC002 with
        // an empty childFMID.
        assertEquals(1, orgDb.performQuery("SELECT * FROM RecordLink WHERE parentFMID = 'aC002' AND childFMID = ''").length())
        act(main, """{"action":"voler"}""")
        // An unknown action name gives this exact toast.
        assertEquals("Action voler does not exist... (performAction)", ShadowToast.getTextOfLatestToast())
        // A script is stored directly in the database to reach the unknown-step message.
        orgDb.insertConfig(Config("essai", "script", """{"steps":[{"stepname":"voler"}]}"""))
        act(main, """{"action":"performscript","scriptname":"essai"}""")
        assertEquals("Step voler does not exist...(performScript)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backHomeLogoAndSystemBackNavigate() {
        val main = openOrg()
        tapText(mainSection(main), "Boulangerie Tremblay")
        tapText(mainSection(main), "Carte")
        clickAndWait(main, R.id.backButton)
        assertEquals("Fiche client", page(main)[0])
        clickAndWait(main, R.id.backButton)
        // Two backs go from Carte to the client page and then to the main page.
        assertEquals("Clients", page(main)[0])

        tapText(mainSection(main), "Garage Dubois")
        tapText(mainSection(main), "Voir le document")
        // System back closes the document overlay and keeps the page beneath it.
        main.onBackPressed()
        assertFalse(overlayShown(main))
        assertEquals("Fiche client", page(main)[0])
        // home syncs, then shows the main page
        main.findViewById<View>(R.id.homeButton).performClick()
        // Home syncs in the background first, so the test polls until the main page shows.
        waitFor { page(main)[0] == "Clients" }
        // Back on the main page stays there.
        clickAndWait(main, R.id.backButton)
        assertEquals("Clients", page(main)[0])

        main.findViewById<View>(R.id.logoButton).performClick()
        // The logo starts Login.
        assertEquals(Login::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /** The capture request that the activity started, skipping its permission requests. */
    private fun cameraRequest(main: MainActivity) = generateSequence { shadowOf(main).nextStartedActivityForResult }
        .firstOrNull { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }

    @Test
    fun aPhotoFromTheCameraIsStoredOnTheMetaAndUploaded() {
        val controller = openOrgController()
        val main = controller.get()
        tapText(mainSection(main), "Boulangerie Tremblay")
        tapText(mainSection(main), "Visite du : 2026-11-02")
        // Registers a camera activity for ACTION_IMAGE_CAPTURE in the shadow package manager.
        shadowOf(main.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "Camera" } })
        tapText(mainSection(main), "Prendre une photo")
        // the camera waits for the user to grant its permission
        assertNull(cameraRequest(main))
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        val asked = shadowOf(main).lastRequestedPermission
        // Robolectric does not answer permission requests, so the grant is delivered to the
        // activity by hand.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val request = cameraRequest(main)!!
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output Uri comes from the app's FileProvider.
        assertEquals("ca.elsatro.versoloapp.fileprovider", output.authority)

        // the camera app writes the photo where it was asked to
        File(main.currentPhotoPath).writeBytes(byteArrayOf(9, 8, 7))
        // Delivers RESULT_OK for the capture request, as the camera app would on return.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        val path = orgDb.readRecordMetaFilePath("aV001", "photo")
        // The meta's path is relative to filesDir and holds the bytes the camera wrote.
        assertArrayEquals(byteArrayOf(9, 8, 7), File(context.filesDir, path).readBytes())
        // The new photo waits as one uploadable file until the next sync.
        assertEquals(1, orgDb.selectUploadableFiles().length())
        assertEquals("Visite", page(main)[0])

        clickAndWait(main, R.id.syncButton)
        // The sync uploads it, so nothing is left to upload.
        assertEquals(0, orgDb.selectUploadableFiles().length())

        // a second photo: the system recreates the activity while the camera app is in front, and
        // the result comes before onResume
        tapText(mainSection(main), "Prendre une photo")
        val second = cameraRequest(main)!!
        File(main.currentPhotoPath).writeBytes(byteArrayOf(6, 5))
        val state = Bundle()
        // The first instance is destroyed after saving its state, and only the Bundle passes to
        // the new one.
        controller.pause().stop().saveInstanceState(state).destroy()
        val again = Robolectric.buildActivity(MainActivity::class.java).create(state).start().restoreInstanceState(state).postCreate(state)
        // The result arrives before resume; the bytes written to currentPhotoPath must still reach
        // the meta, which the lines below check.
        shadowOf(again.get()).receiveResult(second.intent, Activity.RESULT_OK, null)
        again.resume().visible()
        waitFor { page(again.get()).isNotEmpty() }
        val secondPath = orgDb.readRecordMetaFilePath("aV001", "photo")
        assertArrayEquals(byteArrayOf(6, 5), File(context.filesDir, secondPath).readBytes())
        assertEquals("Visite", page(again.get())[0])
    }

    @Test
    fun aSignatureIsSavedAndRunsItsScripts() {
        val main = openOrg()
        tapText(mainSection(main), "Boulangerie Tremblay")
        tapText(mainSection(main), "Visite du : 2026-11-02")
        tapText(mainSection(main), "Annuler")
        // Cancelling shows this dialog.
        assertTrue(dialogTexts().contains("Signature annulée"))

        tapText(mainSection(main), "Confirmer")
        val path = orgDb.readRecordMetaFilePath("aV001", "signature")
        // The signature is stored as a non-empty .png under filesDir.
        assertTrue(path, path.endsWith(".png") && File(context.filesDir, path).length() > 0)
        assertEquals("""[{"relatedFMID":"aV001","triggeredAction":"signaturerecue"}]""", callBacks().toString())
        // After the save, the scripts queue the callback and return to the client page.
        assertEquals("Fiche client", page(main)[0])
    }
}
