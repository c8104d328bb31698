/*
 * Shows the purchases of the config that are visible and not deactivated, using the list screen of
 * ListActivity, and buys the one that is tapped. The activity stays bound to ContentService from
 * onCreate to onDestroy. After a paid purchase it asks the service to fetch the permissions again,
 * and the result reaches the headline through AccessorLiveDataBuyProduct. An unpaid purchase sets
 * the headline directly.
 */
package elnevo.interred.de.apppublishing

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.lifecycle.Observer
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataBuyProduct
import stubs.billing.BillingStandIn

/**
 * The paywall: the visible, active purchases of the config. A purchase goes to the billing service;
 * when paid, the user's permissions are fetched again and their result is shown.
 */
class InAppPurchaseActivity : ListActivity() {
    /**
     * Parallel to the rows: list position i is the purchase purchaseIds[i]. loadRows clears and
     * refills both together so they stay aligned.
     */
    private val purchaseIds = ArrayList<String>()
    /**
     * Null until the service is connected and again after it disconnects; fetchPermissions is
     * skipped while it is null.
     */
    private var binder: ContentServiceInterface? = null
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            binder = ContentServiceInterface.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            binder = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindService(Intent(this, ContentService::class.java), connection, Context.BIND_AUTO_CREATE)
        // Observed with this activity as lifecycle owner, so updates stop once the activity is
        // destroyed.
        AccessorLiveDataBuyProduct.data.observe(this, Observer { permitted ->
            headline.setText(if (permitted) R.string.purchase_done else R.string.purchase_not_paid)
        })
    }

    override fun onDestroy() {
        unbindService(connection)
        super.onDestroy()
    }

    override fun loadRows(): List<String> {
        headline.setText(R.string.purchase_title)
        val rows = ArrayList<String>()
        purchaseIds.clear()
        // The BOOLEAN columns are compared with "1" and "0", so this matches rows whose visible is
        // 1 and whose deactivated is 0.
        contentResolver.query(ConfigContract.PurchaseEntry.CONTENT_URI, arrayOf("id", "name", "description"),
                "visible = ? AND deactivated = ?", arrayOf("1", "0"), null)?.use {
            while (it.moveToNext()) {
                purchaseIds.add(it.getString(0))
                // Each row shows the name on its first line and the description on its second.
                rows.add(it.getString(1) + "\n" + it.getString(2))
            }
        }
        return rows
    }

    override fun onRowClicked(position: Int) {
        BillingStandIn.purchase(purchaseIds[position]) { _, paid ->
            if (paid) {
                binder?.fetchPermissions()
            } else {
                headline.setText(R.string.purchase_not_paid)
            }
        }
    }
}
