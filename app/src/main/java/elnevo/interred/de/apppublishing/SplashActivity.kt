package elnevo.interred.de.apppublishing

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * The launcher: binds ContentService, removes old cached content and loads the remote config; once
 * the config is loaded or unchanged it refreshes the user's permissions and opens MainContentActivity.
 * A config error is shown by BaseActivity's receiver.
 */
class SplashActivity : BaseActivity() {
    private var binder: ContentServiceInterface? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val contentService = ContentServiceInterface.Stub.asInterface(service)
            binder = contentService
            contentService.collectGarbage()
            contentService.getConfigFromRemote()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            binder = null
        }
    }

    private val configReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = intent.getStringExtra("CONFIG_DOWNLOAD_STATUS")
            if (status == "CONFIG_SUCCESS" || status == "CONFIG_NO_UPDATE") {
                binder?.let { if (it.hasValidLogin()) it.fetchPermissions() }
                val main = Intent(this@SplashActivity, MainContentActivity::class.java)
                this@SplashActivity.intent.extras?.let { main.putExtras(it) }
                startActivity(main)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        LocalBroadcastManager.getInstance(this).registerReceiver(configReceiver, IntentFilter("CONFIG_DOWNLOAD_INTENT"))
        bindService(Intent(this, ContentService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(configReceiver)
        unbindService(connection)
        super.onDestroy()
    }
}
