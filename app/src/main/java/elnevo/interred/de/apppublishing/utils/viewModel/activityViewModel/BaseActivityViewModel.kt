/*
 * Gives each activity a LiveData of whether the device is online, plus a call that deletes expired
 * permissions from the database.
 */
package elnevo.interred.de.apppublishing.utils.viewModel.activityViewModel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import appublishingnewsv2.interred.de.datalibrary.database.standard.DatabaseStandard
import elnevo.interred.de.apppublishing.utils.AppUtils

/** Connectivity of the device for every activity, and the removal of expired permissions. */
@Suppress("DEPRECATION")
class BaseActivityViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The broadcast receiver is registered only while the LiveData has active observers and is
     * unregistered when the last one leaves, so the receiver does not outlive the observing
     * screens.
     */
    val networkOnlineLiveData: LiveData<Boolean> = object : LiveData<Boolean>() {
        private val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                value = AppUtils.isNetworkOnline(context)
            }
        }

        override fun onActive() {
            // The current state is set at once, so a new observer does not wait for the next
            // connectivity change.
            value = AppUtils.isNetworkOnline(application)
            application.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }

        override fun onInactive() {
            application.unregisterReceiver(receiver)
        }
    }

    fun checkPermissions() {
        // Passes the current time in milliseconds to the DAO and runs on the caller's thread;
        // nothing happens when getInstance returns null.
        DatabaseStandard.getInstance(getApplication())?.daoPermissions()?.deleteExpired(System.currentTimeMillis())
    }
}
