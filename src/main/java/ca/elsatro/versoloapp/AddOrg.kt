/*
 * Reads an organization key, user name and password from the form when the login button is
 * pressed. It then hands them to HttpRequestHandler, which fetches the organization info and a
 * user token, and afterwards opens Login.
 */
package ca.elsatro.versoloapp

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddOrg : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_add_org)

		val loginButton = findViewById<Button>(R.id.loginButton)
		loginButton.setOnClickListener {
			// Fields are read at click time, so the latest edits are used and empty fields pass as
			// empty strings.
			val orgKey = findViewById<TextView>(R.id.inputOrgKey).text.toString()
			val userName = findViewById<TextView>(R.id.inputUserName).text.toString()
			val userPass = findViewById<TextView>(R.id.inputPassword).text.toString()
			main(HttpRequestHandler(this), orgKey, userName, userPass)
		}
	}

	/**
	 * The click handler returns at once; Login is started on the UI thread once both requests
	 * have ended.
	 */
	private	fun main(hr: HttpRequestHandler, orgKey: String, userName: String, passWord:String) = GlobalScope.launch(Dispatchers.Main) {
		// Work leaves the main thread here; getOrgInfo finishes before getUserToken begins, since
		// they run one after the other in one block.
		withContext(Dispatchers.Default) {
			hr.getOrgInfo(orgKey)
			hr.getUserToken(orgKey, userName, passWord)
		}
		val intent = Intent(this@AddOrg, Login::class.java)
		startActivity(intent)
	}
}
