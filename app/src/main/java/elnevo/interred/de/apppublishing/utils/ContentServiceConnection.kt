package elnevo.interred.de.apppublishing.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import elnevo.interred.de.apppublishing.ContentService
import elnevo.interred.de.apppublishing.ContentServiceInterface

/**
 * Binds ContentService from a fragment's creation to its destruction, so that the screen reaches the
 * service itself; binder is set while the service is connected, and onConnected runs each time it is.
 */
class ContentServiceConnection(private val fragment: Fragment, private val onConnected: () -> Unit = {}) : ServiceConnection, LifecycleEventObserver {
    var binder: ContentServiceInterface? = null
        private set

    init {
        fragment.lifecycle.addObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> fragment.requireContext().bindService(Intent(fragment.requireContext(), ContentService::class.java), this, Context.BIND_AUTO_CREATE)
            Lifecycle.Event.ON_DESTROY -> fragment.requireContext().unbindService(this)
            else -> {}
        }
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        binder = ContentServiceInterface.Stub.asInterface(service)
        onConnected()
    }

    override fun onServiceDisconnected(name: ComponentName) {
        binder = null
    }
}
