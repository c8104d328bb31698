/*
 * Login screen that hands the entered credentials to the bound ContentService and waits for the
 * answer as a local broadcast on "LOGIN_INTENT". onCreate registers the receiver and binds the
 * service, and onDestroy undoes both. The binder is only set between connect and disconnect, so a
 * tap before the connection is made does nothing.
 */
package elnevo.interred.de.apppublishing.usermanagement

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import elnevo.interred.de.apppublishing.BaseActivity
import elnevo.interred.de.apppublishing.ContentService
import elnevo.interred.de.apppublishing.ContentServiceInterface
import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.RegionPickerActivity

/**
 * Login through ContentService. On login_ok the user's permissions are fetched and the region
 * picker opens the main screen; login_error shows the server's message.
 */
class RegisterLoginActivity : BaseActivity() {
    private var binder: ContentServiceInterface? = null
    private lateinit var message: TextView

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            binder = ContentServiceInterface.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            binder = null
        }
    }

    private val loginReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Statuses other than login_ok and login_error are ignored; an error without
            // error_message falls back to the login_failed string.
            when (intent.getStringExtra("login_status")) {
                "login_ok" -> {
                    binder?.fetchPermissions()
                    val picker = Intent(this@RegisterLoginActivity, RegionPickerActivity::class.java)
                    // The flag tells the picker to go on to the next screen, and finish drops this
                    // screen so back does not return to it.
                    picker.putExtra("should_start_next_activity", true)
                    startActivity(picker)
                    finish()
                }
                "login_error" -> message.text = intent.getStringExtra("error_message") ?: getString(R.string.login_failed)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        message = findViewById(R.id.text)
        val username = findViewById<EditText>(R.id.username)
        val password = findViewById<EditText>(R.id.password)
        findViewById<Button>(R.id.button_primary).setOnClickListener {
            // Either field being empty shows a hint and sends nothing; the binder receives the
            // text as typed, untrimmed.
            if (username.text.isEmpty() || password.text.isEmpty()) {
                message.setText(R.string.login_empty_field)
            } else {
                binder?.performLogin(username.text.toString(), password.text.toString())
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, IntentFilter("LOGIN_INTENT"))
        bindService(Intent(this, ContentService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver)
        unbindService(connection)
        super.onDestroy()
    }
}
