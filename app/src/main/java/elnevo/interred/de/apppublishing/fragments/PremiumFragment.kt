/*
 * Offers a login button that opens the registration and login screen with a login status extra,
 * and a buy button that opens the in-app purchase screen. Both screens are started by class name.
 */
package elnevo.interred.de.apppublishing.fragments

import android.os.Bundle
import elnevo.interred.de.apppublishing.R

/** Shown for content the user's access groups do not open: login or buy a subscription. */
class PremiumFragment : SimpleFragment() {
    override fun bind() {
        text.setText(R.string.premium_text)
        button(primaryButton, getString(R.string.premium_login)) {
            val extras = Bundle()
            extras.putString("activity_status", "status_login")
            startByName("elnevo.interred.de.apppublishing.usermanagement.RegisterLoginActivity", extras)
        }
        button(secondaryButton, getString(R.string.premium_buy)) {
            startByName("elnevo.interred.de.apppublishing.InAppPurchaseActivity")
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = PremiumFragment()
    }
}
