/*
 * Checks what MainActivity renders from the demo layouts and how its inputs write back: the text
 * of every element type in order, inputs that store metas at once and are queued for sync, and the
 * time picker in the overlay. It also covers documents opened in the viewer their extension picks,
 * and the page, record and organisation kept when the activity is recreated. Pages are read as the
 * list of TextView texts under the main section or the overlay.
 */
package ca.elsatro.versoloapp

import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
import com.github.barteksc.pdfviewer.PDFView
import com.ortiz.touchview.TouchImageView
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 5, 6, 7, 14 and 15: pages, edits, the time input, documents and state. */
class PageJobsTest : AppTestBase() {

    /**
     * The current minute in the same form the time input stores.
     */
    private fun now() = Date().toString("HH:mm")

    /** The stored time is the current minute, read before or after it was stored. */
    private fun assertStoredNow(before: String) = assertTrue(meta("aC001", "heure") in setOf(before, now()))

    @Test
    fun pagesShowEveryElementType() {
        val main = openOrg()
        // The texts of all elements on the main page, in view order.
        assertEquals(listOf("Clients", "Choisissez un client ou un statut de visite.", "Boulangerie Tremblay", "Garage Dubois",
            "planifiée", "terminée", "Nouveau client", "Créer une fiche"), page(main))
        val previews = views<ImageView>(mainSection(main))
        assertNotNull(previews[0].drawable)
        assertNotNull(previews[1].drawable)
        // the image element shows the downloaded image, and a tap runs its action
        waitFor { previews.last().hasOnClickListeners() }
        assertNotNull(previews.last().drawable)
        previews.last().performClick()
        assertTrue(dialogTexts().contains("Bienvenue"))

        tapText(mainSection(main), "planifiée")
        // Only visits with the tapped status are listed.
        assertEquals(listOf("planifiée", "2026-11-02", "Statut : planifiée", "2026-12-01", "Statut : planifiée"), page(main))

        act(main, """{"action":"gotolayout","layoutname":"accueil"}""")
        tapText(mainSection(main), "Boulangerie Tremblay")
        // Each empty string is an element or input whose text is empty.
        assertEquals(listOf("Fiche client", "Nom", "Boulangerie Tremblay", "Notes", "", "Code", "C-001", "Description",
            "Document", "Heure de passage", "", "<- Heure actuelle", "Date", "Notes", "2026-11-02", "Four à vérifier",
            "2026-11-20", "", "Visite du : 2026-11-02", "Visite du : 2026-11-20", "Voir le document", "", "Nouvelle visite", "",
            "Envoyer le rapport", "", "Carte", ""), page(main))
        val html = views<WebView>(mainSection(main)).single()
        // The HTML element loads its markup as data, not as a URL.
        assertEquals("<b>Client</b> depuis 2019", shadowOf(html).lastLoadDataWithBaseURL.data)
        assertEquals(1, views<PDFView>(mainSection(main)).size)

        tapText(mainSection(main), "Carte")
        val map = views<WebView>(mainSection(main)).single()
        // The address is form-encoded, so ", " becomes "%2C+" and "é" becomes "%C3%A9".
        assertEquals("https://maps.google.com/maps?q=1000+rue+Sherbrooke+Ouest%2C+Montr%C3%A9al", shadowOf(map).lastLoadedUrl)

        orgDb.insertConfig(Config("essai", "layout", """{"elements":[{"type":"video"}]}"""))
        act(main, """{"action":"gotolayout","layoutname":"essai"}""")
        // An unknown element type gives this toast, named after the type.
        assertEquals("element video does not exist...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun typingInATextTextareaOrListInputStoresItForTheNextSync() {
        val main = openOrg()
        tapText(mainSection(main), "Boulangerie Tremblay")
        // inputs[2] is the time input, so inputs[3] is the notes of the first visit.
        val inputs = views<EditText>(mainSection(main))
        inputs[0].setText("Boulangerie Tremblay inc.")
        inputs[1].setText("Livraison le lundi")
        inputs[3].setText("Four réparé")
        assertEquals("Boulangerie Tremblay inc.", meta("aC001", "nom"))
        assertEquals("Livraison le lundi", meta("aC001", "notes"))
        assertEquals("Four réparé", meta("aV001", "notes"))
        // Each of the three edits is one meta waiting in the next push.
        assertEquals(3, orgDb.syncDataPush().getJSONArray("recordmeta").length())

        clickAndWait(main, R.id.syncButton)
        // After a sync, no meta is waiting.
        assertEquals(0, orgDb.syncDataPush().getJSONArray("recordmeta").length())
        context.deleteDatabase("demo.db")
        clickAndWait(main, R.id.syncButton)
        // The visit's notes come back from the server into the fresh database.
        assertEquals("Four réparé", meta("aV001", "notes"))
    }

    @Test
    fun theTimeButtonPicksStoresAndClearsTheTime() {
        val main = openOrg()
        tapText(mainSection(main), "Boulangerie Tremblay")
        val input = views<EditText>(mainSection(main))[2]
        // The minute is read before the tap, so the check passes even if the clock turns over
        // meanwhile.
        var before = now()
        input.performClick()
        assertTrue(overlayShown(main))
        // Opening the picker already stores the current time.
        assertStoredNow(before)
        val picker = views<TimePicker>(overlay(main)).single()
        picker.hour = 9
        picker.minute = 5
        // Each change of the picker stores the time right away as zero-padded text.
        assertEquals("09:05", meta("aC001", "heure"))
        assertEquals("09:05", input.text.toString())
        tapText(overlay(main), "Fermer")
        assertFalse(overlayShown(main))
        // Closing empties the overlay and hides it.
        assertEquals(0, overlay(main).childCount)

        // opened again, the picker starts at the stored time
        input.performClick()
        // When opened again, the picker starts at the stored hour of 9.
        assertEquals(9, views<TimePicker>(overlay(main)).single().hour)
        assertEquals("09:05", meta("aC001", "heure"))
        tapText(overlay(main), "Effacer")
        // Effacer stores an empty time, clears the input and closes the overlay.
        assertEquals("", meta("aC001", "heure"))
        assertEquals("", input.text.toString())
        assertFalse(overlayShown(main))

        before = now()
        tapText(mainSection(main), "<- Heure actuelle")
        // This button stores the current minute without opening the picker.
        assertStoredNow(before)
    }

    @Test
    fun documentsOpenInTheirViewerAndCloseAgain() {
        val main = openOrg()
        tapText(mainSection(main), "Boulangerie Tremblay")
        tapText(mainSection(main), "Voir le document")
        assertTrue(overlayShown(main))
        // A .pdf file opens in the PDF viewer.
        assertEquals(1, views<PDFView>(overlay(main)).size)
        tapText(overlay(main), "Fermer")
        assertFalse(overlayShown(main))

        main.activeFMID = "aC002"
        act(main, """{"action":"showdocument","documentfrommetakey":"document"}""")
        // aC002's document opens in the zoomable image view.
        assertNotNull(views<TouchImageView>(overlay(main)).single().drawable)
        tapText(overlay(main), "Fermer")

        orgDb.updateFilePathDownload("aC002", "document", "liste.txt")
        act(main, """{"action":"showdocument","documentfrommetakey":"document"}""")
        // For a .txt file the overlay shows only the file name.
        assertEquals("liste.txt", views<TextView>(overlay(main))[0].text.toString())

        // the document input ignores the extension's case, as showdocument does
        File(context.filesDir, "SCAN.PDF").writeBytes(File("stubs/files/rapport.pdf").readBytes())
        // The meta now points at an upper-case .PDF copy of the stub file.
        orgDb.updateFilePathDownload("aC001", "document", "SCAN.PDF")
        main.activeFMID = "aC001"
        act(main, """{"action":"gotolayout","layoutname":"client"}""")
        // On the client page the upper-case extension still opens in the PDF viewer.
        assertEquals(1, views<PDFView>(mainSection(main)).size)
    }

    @Test
    fun aRecreatedActivityShowsTheSamePageRecordAndOrganisation() {
        val controller = openOrgController()
        tapText(mainSection(controller.get()), "Garage Dubois")
        controller.recreate()
        val main = controller.get()
        waitFor { page(main).isNotEmpty() }
        // The recreated activity shows the client page again for the same record.
        assertEquals(listOf("Fiche client", "Nom", "Garage Dubois"), page(main).take(3))
        assertEquals("aC002", main.activeFMID)
        // The organisation is kept by its database name.
        assertEquals("demo.db", main.activeOrg)
    }
}
