package ca.elsatro.versoloapp

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the server replacement (stubs/server.py) on the directory's port for each test, and
 * walks the app the way a user does: AddOrg -> Login -> the org's card -> MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * A new stub process for every test, so data from earlier tests never carries over.
     */
    private var server: Process? = null
    val context get() = RuntimeEnvironment.getApplication()
    val orgDb get() = DataBaseHandler(context, "demo.db", null, 1)

    @Before
    fun startServer() {
        server = ProcessBuilder("python3", "stubs/server.py", "8642").redirectErrorStream(true).start()
        // Blocks until the stub's first line, so no request goes out before it is listening.
        // Stderr is merged into this stream, so a startup error becomes the assertion message.
        val firstLine = server!!.inputStream.bufferedReader().readLine().orEmpty()
        assertTrue(firstLine, firstLine.startsWith("listening"))
    }

    @After
    fun stopServer() {
        // destroy then waitFor, so the process has ended before the next test starts its own on
        // the same port.
        server?.destroy()
        server?.waitFor()
    }

    fun addOrg(orgKey: String = "demo", user: String = "marie", password: String = "secret123"): Login {
        val addOrg = Robolectric.buildActivity(AddOrg::class.java).setup().get()
        addOrg.findViewById<TextView>(R.id.inputOrgKey).text = orgKey
        addOrg.findViewById<TextView>(R.id.inputUserName).text = user
        addOrg.findViewById<TextView>(R.id.inputPassword).text = password
        addOrg.findViewById<Button>(R.id.loginButton).performClick()
        // the tap returns before the server answers; Login starts once both requests have ended
        assertNull(shadowOf(addOrg).peekNextStartedActivity())
        // No started activity after the tap shows the requests are asynchronous. This polls until
        // Login is started.
        waitFor { shadowOf(addOrg).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(Login::class.java, shadowOf(addOrg).nextStartedActivity).setup().get()
    }

    /** Taps the first card of Login and starts the MainActivity that it asks for. */
    fun openFirstOrg(login: Login): ActivityController<MainActivity> {
        login.findViewById<LinearLayout>(R.id.orgList).getChildAt(0).performClick()
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup()
    }

    fun openOrgController(): ActivityController<MainActivity> {
        val controller = openFirstOrg(addOrg())
        // The main page is built after background loading, so the test waits for its first child.
        waitFor { mainSection(controller.get()).childCount > 0 }
        return controller
    }

    fun openOrg(): MainActivity = openOrgController().get()

    /** Runs an action as a tapped card runs its own. */
    fun act(main: MainActivity, action: String) {
        // The JSON is completed by addToActionObject, just as a card's action is. idle() then runs
        // the UI work it posted.
        main.performAction(main.addToActionObject(JSONObject(action)))
        idle()
    }

    fun meta(fmid: String, metakey: String) = orgDb.readRecordMeta(fmid, metakey).firstOrNull()?.value_text

    fun page(main: MainActivity) = texts(mainSection(main))

    fun overlay(main: MainActivity): LinearLayout = main.findViewById(R.id.overlaySection)

    fun overlayShown(main: MainActivity) = main.findViewById<View>(R.id.overlayFrame).visibility == View.VISIBLE

    fun dialogTexts() = texts(ShadowDialog.getLatestDialog().window!!.decorView)

    fun mainSection(main: MainActivity): LinearLayout = main.findViewById(R.id.mainSection)

    /** Taps a toolbar button and waits for the background work to hide the progress bar. */
    fun clickAndWait(main: MainActivity, buttonId: Int) {
        main.findViewById<View>(buttonId).performClick()
        waitFor { main.findViewById<View>(R.id.progressBar).visibility == View.INVISIBLE }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(condition: () -> Boolean) {
        // Gives up after 20 s. Each pass idles the main looper so that work posted from background
        // threads can run, then sleeps 20 ms.
        val end = System.currentTimeMillis() + 20000
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("condition not met in time")
            Thread.sleep(20)
        }
    }

    /**
     * Depth-first and including root, so the first match is the one that appears first on the
     * page.
     */
    fun allViews(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()

    inline fun <reified T : View> views(root: View): List<T> = allViews(root).filterIsInstance<T>()

    /**
     * Buttons and EditTexts are TextViews, so labels and input values are included, and an empty
     * input gives "".
     */
    fun texts(root: View): List<String> = when (root) {
        is TextView -> listOf(root.text.toString())
        is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** The view whose text is [text], or null. */
    fun findText(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        // Returns the first match in depth-first order, so duplicate texts resolve to the one
        // shown highest.
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findText(root.getChildAt(it), text) }
        else -> null
    }

    /** Taps the nearest clickable view around the text, as a finger on a card does. */
    fun tapText(root: View, text: String) {
        var view: View = findText(root, text) ?: throw AssertionError("no view shows '$text' in ${texts(root)}")
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        idle()
    }
}
