/*
 * Shows each organization stored in SysDataBaseHandler as a clickable card built in code on every
 * onCreate. Tapping a card opens MainActivity with origin "Login" and that card's key. The add
 * button opens AddOrg, which itself starts a new Login when done.
 */
package ca.elsatro.versoloapp

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

class Login : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_login)

		val orgList = findViewById<LinearLayout>(R.id.orgList)
		val lp =
			LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT)
		// These margins are raw pixels, not dp.
		lp.setMargins(4, 4, 4, 4)
		// Clears any children from the layout so only database entries are shown.
		orgList.removeAllViews()

		val db = SysDataBaseHandler(this, null, null, 1)
		val orgListCollection: List<Org> = db.readOrgList()

		// An empty list leaves orgList blank, with only the add button to use.
		if(orgListCollection.size > 0) {
			for (organization in orgListCollection) {
				// Each card's listener captures its own key, so the key sent is that of the tapped
				// card.
				val orgKey = organization.orgkey
				val orgName = organization.orgname
				val orgLinearLayout = LinearLayout(this)
				orgLinearLayout.orientation = LinearLayout.VERTICAL

				val cardView = CardView(this)
				cardView.radius = 15f
				cardView.setCardBackgroundColor(Color.parseColor("#ECA55C"))
				// Content padding is in pixels as well.
				cardView.setContentPadding(36, 36, 36, 36)
				cardView.cardElevation = 5F
				cardView.maxCardElevation = 3F
				cardView.setOnClickListener {
					HttpRequestHandler(this)
					val intent = Intent(this, MainActivity::class.java)
					intent.putExtra("origin","Login")
					intent.putExtra("orgKey", orgKey)
					startActivity(intent)
				}
				val orgNameTextView = TextView(this)
				orgNameTextView.text = orgName
				orgLinearLayout.addView(orgNameTextView)
				cardView.addView(orgLinearLayout)
				orgList.addView(cardView, lp)
			}
		}

		val addOrgButton = findViewById<Button>(R.id.addOrgButton)
		// Login is not finished here, so AddOrg is opened on top of it.
		addOrgButton.setOnClickListener {
			val intent = Intent(this, AddOrg::class.java)
			startActivity(intent)
		}
	}
}
