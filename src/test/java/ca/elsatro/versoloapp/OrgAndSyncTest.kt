/*
 * Covers registering an organisation through AddOrg and Login, opening it in MainActivity, and the
 * sync buttons, all against the stub server. The failure tests check that a wrong password stores
 * no token, an unknown key stores no org, and a stopped server leaves local data untouched.
 * Several tests delete demo.db or edit it directly between syncs to show what the server keeps and
 * returns.
 */
package ca.elsatro.versoloapp

import android.view.View
import android.widget.LinearLayout
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 2, 3, 4, 9 and 10, and the error paths they rest on. */
class OrgAndSyncTest : AppTestBase() {

    /**
     * Reads the token stored in sys.db for "<orgKey>.db".
     */
    private fun storedToken(orgKey: String = "demo") =
        SysDataBaseHandler(context, null, null, 1).getServerUrlAndToken("$orgKey.db").getAsString("userToken")

    @Test
    fun emptyLoginShowsOneCardAndTheAddButtonOpensAddOrg() {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        val orgList = login.findViewById<LinearLayout>(R.id.orgList)
        assertEquals(1, orgList.childCount)
        // With no organisation, Login shows one placeholder card.
        assertEquals(listOf("Aucune organisation nest enregistrée"), texts(orgList))
        login.findViewById<View>(R.id.addOrgButton).performClick()
        assertEquals(AddOrg::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun addingTheOrgListsItAndStoresAToken() {
        val login = addOrg()
        assertEquals(listOf("Services Demo"), texts(login.findViewById(R.id.orgList)))
        assertNotEquals("notoken", storedToken())
    }

    @Test
    fun aWrongPasswordStoresNoTokenAndAnUnknownKeyNoOrg() {
        addOrg(password = "wrong")
        // The login was rejected, so the row keeps "notoken".
        assertEquals("notoken", storedToken())
        // Both calls share the same databases, so the org added by the first call is still listed.
        val login = addOrg(orgKey = "nosuchorg")
        assertEquals(null, SysDataBaseHandler(context, null, null, 1).getServerUrlAndToken("nosuchorg.db").getAsString("serverUrl"))
        assertEquals(listOf("Services Demo"), texts(login.findViewById(R.id.orgList)))
    }

    @Test
    fun openingTheOrgShowsTheServersMainPageAndBringsItsData() {
        val main = openOrg()
        assertEquals("Clients", texts(mainSection(main))[0])
        // Six records and five links are what the stub server sends.
        assertEquals(6, orgDb.readRecordList("").size)
        assertEquals("Boulangerie Tremblay", orgDb.readRecordMeta("aC001", "nom")[0].value_text)
        assertEquals(5, orgDb.performQuery("SELECT * FROM RecordLink").length())
        val document = orgDb.readRecordMetaFilePath("aC001", "document")
        assertTrue(document, document.endsWith(".pdf"))
        // The download keeps the .pdf extension of the meta's name and the exact bytes of the stub
        // file.
        assertArrayEquals(File("stubs/files/rapport.pdf").readBytes(), File(context.filesDir, document).readBytes())
    }

    @Test
    fun aSyncedLocalEditComesBackIntoAFreshDatabase() {
        val main = openOrg()
        orgDb.updateValueText("aC002", "nom", "Garage Dubois et fils")
        clickAndWait(main, R.id.syncButton)
        // The second sync starts from an empty demo.db, so the edited name can only come from the
        // server.
        context.deleteDatabase("demo.db")
        clickAndWait(main, R.id.syncButton)
        assertEquals("Garage Dubois et fils", orgDb.readRecordMeta("aC002", "nom")[0].value_text)
    }

    @Test
    fun aSyncUploadsANewFileAndCompletesAQueuedCallback() {
        val main = openOrg()
        context.openFileOutput("abcdef-new.png", 0).use { it.write(byteArrayOf(1, 2, 3)) }
        // Points the photo meta at a local file that the server does not have yet.
        orgDb.updateFilePath("aV001", "photo", "abcdef-new.png")
        orgDb.insertCallBackAction("aV001", "envoyerrapport", JSONObject())
        clickAndWait(main, R.id.syncButton)
        assertEquals(0, orgDb.selectUploadableFiles().length())
        // After the upload, the meta holds the filesystem value the server answered.
        assertEquals("server", orgDb.performQuery("SELECT filesystem FROM RecordMeta WHERE metakey = 'photo'").getJSONObject(0).getString("filesystem"))
        // The sync sends the queued callback and marks it done.
        assertEquals(0, orgDb.selectCallBackActions().length())
    }

    @Test
    fun theConfigButtonBringsBackConfigsRemovedLocally() {
        val main = openOrg()
        orgDb.deleteConfigs()
        clickAndWait(main, R.id.syncButtonConfig)
        // readConfig gives "noconfig" for a missing name, so this shows that the config sync
        // restored the configs.
        assertNotEquals("noconfig", orgDb.readConfig("accueil"))
    }

    @Test
    fun withTheServerDownASyncKeepsLocalDataAndEnds() {
        val main = openOrg()
        // The @After hook calls stopServer again.
        stopServer()
        orgDb.updateValueText("aC001", "nom", "Hors ligne")
        clickAndWait(main, R.id.syncButton)
        // Both syncs end and hide the progress bar even though every request fails.
        clickAndWait(main, R.id.syncButton)
        assertEquals("Hors ligne", orgDb.readRecordMeta("aC001", "nom")[0].value_text)
        assertEquals(6, orgDb.readRecordList("").size)
    }

    @Test
    fun theNoneCardOpensWithoutACrash() {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        val main = openFirstOrg(login).get()
        // Tapping the placeholder card opens MainActivity with no organisation.
        waitFor { main.findViewById<View>(R.id.progressBar).visibility == View.INVISIBLE }
        // The pause and the extra idle let late background work finish before the page is checked.
        Thread.sleep(300)
        idle()
        // With no organisation, the page stays empty.
        assertEquals(0, mainSection(main).childCount)
    }
}
