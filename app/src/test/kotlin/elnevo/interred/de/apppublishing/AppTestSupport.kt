package elnevo.interred.de.apppublishing

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import appublishingnewsv2.interred.de.datalibrary.database.standard.DatabaseStandard
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.server.ContentServer

/** Runs the content server for a test class, joins ContentService to bindService, and waits for the app's threads. */
abstract class AppTestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()
    var serviceController: ServiceController<ContentService>? = null

    /** Creates ContentService and hands its binder to every bindService, as the system does. */
    fun joinContentService(): ContentServiceInterface {
        val controller = Robolectric.buildService(ContentService::class.java).create()
        serviceController = controller
        val binder = controller.get().onBind(Intent(app, ContentService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ContentService::class.java), binder)
        return binder as ContentServiceInterface
    }

    /** Loads the config as the launcher does and returns the service's binder. */
    fun loadConfig(): ContentServiceInterface {
        setAppToken()
        val binder = joinContentService()
        binder.getConfigFromRemote()
        waitFor("config") {
            app.contentResolver.query(elnevo.interred.de.apppublishing.utils.contracts.ConfigContract.UrlEntry.CONTENT_URI, null, null, null, null)!!.use { it.count } > 0
        }
        return binder
    }

    /** Starts the app as its launcher does and returns the main screen that SplashActivity opens. */
    fun startFromLauncher(launch: Intent = Intent(app, SplashActivity::class.java)): MainContentActivity {
        shadowOf(app).clearNextStartedActivities()
        Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
        var next: Intent? = null
        waitFor("main screen") { next = shadowOf(app).nextStartedActivity; next?.component?.className == MainContentActivity::class.java.name }
        return Robolectric.buildActivity(MainContentActivity::class.java, next).setup().get()
    }

    /** Runs the main looper until the condition holds (background threads and the server answer meanwhile). */
    fun waitFor(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** The token BaseActivity joins, for tests that talk to the server without an activity. */
    fun setAppToken() {
        NetworkUtils.theToken = app.getString(R.string.error_message_string) + app.getString(R.string.error_message_string_the_second)
    }

    /** Installs MainContentProvider under its authority, as the system does at the app's start. */
    @Before
    fun installProvider() {
        Robolectric.setupContentProvider(MainContentProvider::class.java, "de.test.swp")
    }

    @After
    fun closeDatabase() {
        // lets the last answers of the app's background work arrive before the database closes
        val end = System.currentTimeMillis() + 700
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        serviceController?.destroy()
        NetworkUtils.theToken = null
        val field = DatabaseStandard::class.java.getDeclaredField("INSTANCE")
        field.isAccessible = true
        (field.get(null) as DatabaseStandard?)?.close()
        field.set(null, null)
        // the view-model factory keeps the first Application it was given; each test has its own
        val factory = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        factory.isAccessible = true
        factory.set(null, null)
        // and LocalBroadcastManager the first Application's receivers
        val broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager::class.java.getDeclaredField("mInstance")
        broadcasts.isAccessible = true
        broadcasts.set(null, null)
    }

    companion object {
        val server = ContentServer(ContentServer.defaultData())

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server.start()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            server.stop()
        }
    }
}
