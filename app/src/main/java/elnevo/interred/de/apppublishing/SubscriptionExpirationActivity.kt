/*
 * Shows how many days of the subscription remain, taken from the "data" extra, or that it has
 * expired, and shows a button that opens the paywall.
 */
package elnevo.interred.de.apppublishing

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

/** Tells the user how many days of the subscription are left (extra "data") and offers the paywall. */
class SubscriptionExpirationActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_simple)
        // A missing extra counts as 0, so the expired text is shown; only a value above 0 shows
        // the day count.
        val days = intent.getIntExtra("data", 0)
        findViewById<TextView>(R.id.text).text = if (days > 0) getString(R.string.subscription_days_left, days) else getString(R.string.subscription_expired)
        val button = findViewById<Button>(R.id.button_primary)
        button.visibility = View.VISIBLE
        button.setText(R.string.premium_buy)
        button.setOnClickListener { startActivity(Intent(this, InAppPurchaseActivity::class.java)) }
    }
}
