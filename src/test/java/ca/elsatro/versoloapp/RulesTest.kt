package ca.elsatro.versoloapp

import android.widget.LinearLayout
import java.sql.Timestamp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules that the jobs rest on: script branches, queries, list widths and what a sync selects. */
class RulesTest : AppTestBase() {

    private fun step(name: String, extra: String = "") = """{"stepname":"$name"$extra}"""
    private fun mark(variable: String) = step("capturevalueasvariable", ""","variable":"$variable","value":"x"""")

    @Test
    fun ifEndifAndAbortscriptDecideWhichStepsRun() {
        val main = openOrg()
        main.activeFMID = "aC001"
        val steps = listOf(
            step("if", ""","emptyvalue":"nom""""), mark("filledNameRan"), step("endif"), mark("afterEndifRan"),
            step("if", ""","emptyvalue":"absent""""), mark("missingIsEmpty"), step("endif"),
            step("if", ""","valueequal":"code","value":"C-001""""), mark("equalRan"), step("endif"),
            step("if", ""","valueequal":"code","value":"C-002""""), mark("differentRan"), step("abortscript"), step("endif"),
            step("if", ""","valueequal":"absent","value":"""""), mark("missingEqualsEmpty"), step("endif"),
            step("if", ""","valueequal":"absent","value":"C-001""""), mark("missingEqualsValue"), step("endif"),
            step("if"), mark("bareIfRan"), step("endif"),
            mark("beforeAbort"), step("abortscript"), mark("afterAbort"))
        orgDb.insertConfig(Config("branches", "script", """{"steps":[${steps.joinToString(",")}]}"""))
        act(main, """{"action":"performscript","scriptname":"branches"}""")
        assertEquals(listOf("afterEndifRan", "missingIsEmpty", "equalRan", "missingEqualsEmpty", "beforeAbort"),
            main.variableList.keys().asSequence().filter { main.variableList.getString(it) == "x" }.toList())
    }

    @Test
    fun queriesSubstituteAndQuoteVariablesAndTheActiveRecord() {
        val db = orgDb
        for ((fmid, type) in listOf("p'1" to "client", "c1" to "visite", "c2" to "visite", "c3" to "visite")) db.insertRecord(Record(fmid, type, 1))
        db.updateValueText("c1", "statut", "l'été")
        db.updateValueText("c2", "statut", "hiver")
        db.updateValueText("c3", "statut", "l'été")
        db.insertRecordLink("p'1", "c1", true)
        db.insertRecordLink("p'1", "c2", true)

        val byVariable = JSONObject("""{"from":"visite","select":["statut"],"where":"statut.value_text = '{${'$'}s}'","orderby":"Record.FMID"}""")
        val rows = db.performQuery(QueryBuilder().buildQuery(byVariable, "", JSONObject().put("s", "l'été")))
        assertEquals("""[{"FMID":"c1","statut":"l'été"},{"FMID":"c3","statut":"l'été"}]""", rows.toString())

        val children = JSONObject("""{"from":"visite","select":["statut"],"where":"RecordLink.parentFMID = '{activeFMID}'","orderby":"statut"}""")
        val childRows = db.performQuery(QueryBuilder().buildQuery(children, "p'1", JSONObject()))
        assertEquals("""[{"FMID":"c2","statut":"hiver"},{"FMID":"c1","statut":"l'été"}]""", childRows.toString())
    }

    @Test
    fun listColumnsWithoutAWidthShareWhatTheFixedOnesLeave() {
        val main = openOrg()
        tapText(mainSection(main), "Boulangerie Tremblay")
        val total = mainSection(main).width
        val fixed = (150 * total / 500.0).toInt()
        // the header row, then a row a child visit
        for (firstCell in listOf("Date", "2026-11-02", "2026-11-20")) {
            val row = findText(mainSection(main), firstCell)!!.parent as LinearLayout
            assertEquals(listOf(fixed, total - fixed), (0 until 2).map { row.getChildAt(it).layoutParams.width })
        }
    }

    @Test
    fun aSyncPushesLocalEditsOnlyAndMovesFilesBothWays() {
        val db = orgDb
        db.insertRecord(Record("r1", "client", 1))
        db.insertRecordMeta(RecordMeta("r1", "nom", "du serveur", "", null, null, null))
        db.insertRecordMeta(RecordMeta("r1", "plan", "plan.pdf", "server", null, null, null))
        db.insertRecordLink("r1", "r2", false)
        db.updateValueText("r1", "note", "locale")
        db.insertRecordLink("r1", "r3", true)
        val push = db.syncDataPush()
        assertEquals(listOf("note"), (0 until push.getJSONArray("recordmeta").length()).map { push.getJSONArray("recordmeta").getJSONObject(it).getString("metakey") })
        assertEquals("r3", push.getJSONArray("recordlink").getJSONObject(0).getString("childFMID"))
        assertEquals(1, push.getJSONArray("recordlink").length())
        db.updateSysTimeStamp(push.get("systimestamp") as Timestamp)
        assertEquals(0, db.syncDataPush().getJSONArray("recordmeta").length())
        assertEquals(0, db.syncDataPush().getJSONArray("recordlink").length())

        assertEquals("""[{"FMID":"r1","metakey":"plan"}]""", db.selectDownloadableFiles().toString())
        db.updateFilePathDownload("r1", "plan", "a.pdf")
        assertEquals(0, db.selectDownloadableFiles().length())
        db.insertRecordMeta(RecordMeta("r1", "plan", "plan2.pdf", "server", null, null, null))
        assertEquals(1, db.selectDownloadableFiles().length())

        db.updateFilePath("r1", "photo", "b.png")
        assertEquals("""[{"FMID":"r1","metakey":"photo","path":"b.png"}]""", db.selectUploadableFiles().toString())
        db.updateFilesystemUpload("r1", "photo", "server")
        assertEquals(0, db.selectUploadableFiles().length())
    }
}
