/*
 * Launch screen that leads to MainContentActivity. In onCreate it registers for the config
 * broadcast and binds ContentService. Once the service is connected it removes old cached content
 * and starts loading the config. When the status is success or no update, it refreshes the
 * permissions of a valid login, downloads every tab icon that has no path yet and records the
 * local paths. It opens the main screen after each download has answered, or at once when there is
 * nothing to download; other statuses leave it waiting.
 */
package elnevo.interred.de.apppublishing

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.content.ContentValues
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.ImageLoader
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract

/**
 * The launcher: binds ContentService, removes old cached content and loads the remote config; once
 * the config is loaded or unchanged it refreshes the user's permissions, fetches the tab icons not yet
 * stored and opens MainContentActivity.
 * A config error is shown by BaseActivity's receiver.
 */
class SplashActivity : BaseActivity() {
    private var binder: ContentServiceInterface? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The config request starts only here, after the connection, and its result arrives as
            // a broadcast to configReceiver.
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
                // Permissions are fetched only for a valid login. If the service is not connected,
                // this step is skipped but the icons are still loaded.
                binder?.let { if (it.hasValidLogin()) it.fetchPermissions() }
                loadMissingMediaIcons()
            }
        }
    }

    /** Downloads the tab icons of the config that have no local file yet, then opens the main screen. */
    private fun loadMissingMediaIcons() {
        val folder = AppUtils.getStoredUrl(this, "media")
        val names = ArrayList<String>()
        // A row with a null path is an icon that has never been downloaded.
        contentResolver.query(ConfigContract.MediaEntry.CONTENT_URI, arrayOf("name"), "path IS NULL", null, null)?.use {
            while (it.moveToNext()) names.add(it.getString(0))
        }
        // Without a stored media folder, or with nothing missing, the main screen opens at once.
        if (folder == null || names.isEmpty()) {
            openMainScreen()
            return
        }
        // Every answer counts, failed or not, so the main screen opens once all downloads have
        // answered. With 3 icons, 2 successes and 1 failure, the third message brings answers to
        // 3. The handlers run on the main looper, so only the main thread touches this counter.
        var answers = 0
        for (name in names) {
            // The base URL comes from the stored "base" entry, or from R.string.base_url when
            // there is none. The path is the folder plus the name plus ".png", so folder "icons/"
            // and name "home" give "icons/home.png".
            val url = NetworkUtils.buildNetworkUri(AppUtils.getStoredUrl(this, "base") ?: getString(R.string.base_url), "$folder$name.png").toString()
            ImageLoader.loadBitmapFromRemoteSerially(url, "GET", filesDir.absolutePath, -1, object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    // Only an answer with what == 200 stores the local path; any other answer
                    // leaves the path null.
                    if (msg.what == 200) {
                        val values = ContentValues()
                        values.put("path", msg.data.getString("localpath"))
                        contentResolver.update(ConfigContract.MediaEntry.CONTENT_URI, values, "name = ?", arrayOf(name))
                    }
                    if (++answers == names.size) openMainScreen()
                }
            })
        }
    }

    private fun openMainScreen() {
        val main = Intent(this, MainContentActivity::class.java)
        // The launch extras are passed on, so the main screen receives what this screen was
        // started with.
        intent.extras?.let { main.putExtras(it) }
        // this screen has already opened an external URL in the browser (BaseActivity)
        main.removeExtra("boolean")
        startActivity(main)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // The receiver is registered before the service is bound, so it is already in place when
        // the config request, started on connection, answers.
        LocalBroadcastManager.getInstance(this).registerReceiver(configReceiver, IntentFilter("CONFIG_DOWNLOAD_INTENT"))
        bindService(Intent(this, ContentService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(configReceiver)
        unbindService(connection)
        super.onDestroy()
    }
}
