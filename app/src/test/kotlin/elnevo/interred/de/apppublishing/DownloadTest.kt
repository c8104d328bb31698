package elnevo.interred.de.apppublishing

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.preference.PreferenceManager
import android.widget.ListView
import appublishingnewsv2.interred.de.datalibrary.data.RegionData
import appublishingnewsv2.interred.de.datalibrary.database.standard.DatabaseStandard
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityRegion
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityUser
import elnevo.interred.de.apppublishing.fragments.KioskCoverflow
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.contracts.ImageContract
import elnevo.interred.de.apppublishing.utils.customviews.BottomNavigationTabbar
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataIssueDownloadProgress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadTest : AppTestSupport() {
    private val issue = "http://127.0.0.1:18080/issues/2026-12-16/issue.json"

    private fun selectRegion() {
        UserConfigurationManager.setPropertySerializable(app, "user_selected_region", RegionData("Ulm", "http://127.0.0.1:18080", ""))
        val database = DatabaseStandard.getInstance(app)!!
        database.daoRegions().insert(listOf(EntityRegion(1, "Ulm", "http://127.0.0.1:18080", "", "epaper_ulm")))
        database.daoUser().insertUser(EntityUser(0, 1))
    }

    private fun pageRequests() = server.requests.filter { it.startsWith("/issues/") && (it.endsWith(".png") || it.endsWith(".pdf")) }

    private fun notificationTitles(): List<String> =
            shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
                    .map { it.extras.getString(Notification.EXTRA_TITLE) ?: "" }

    @Test
    fun kioskTapDownloadsTheIssueWithProgressBadgeAndNotification() {
        loadConfig()
        selectRegion()
        val main = Robolectric.buildActivity(MainContentActivity::class.java).setup().get()
        val tabbar = main.findViewById<BottomNavigationTabbar>(R.id.bottom_navigation_tabbar)!!
        waitFor("tabbar") { tabbar.menu.size() > 1 }
        tabbar.selectedItemId = 1
        waitFor("kiosk list") { (main.supportFragmentManager.findFragmentById(R.id.fragment_placeholder) as? KioskCoverflow)?.view?.findViewById<ListView>(R.id.list)?.count == 1 }
        val list = main.supportFragmentManager.findFragmentById(R.id.fragment_placeholder)!!.view!!.findViewById<ListView>(R.id.list)!!
        waitFor("service bound") { main.binder != null }
        shadowOf(list).performItemClick(0)
        waitFor("download") { main.binder.checkIfIssueDownloadIsComplete(issue) && !main.binder.isDownloadRunning(issue) }
        waitFor("progress shown") { (list.getItemAtPosition(0) as String).endsWith("(heruntergeladen)") }
        assertEquals(1, tabbar.getBadge(4)!!.number)
        waitFor("notification") { notificationTitles().contains("Download abgeschlossen") }
        app.contentResolver.query(ImageContract.ImageEntry.CONTENT_URI, null, null, null, null)!!.use { assertEquals(2, it.count) }
    }

    @Test
    fun cancelStopsAndReportsAndResumeFetchesOnlyMissingPages() {
        val binder = loadConfig()
        selectRegion()
        server.requests.clear()
        binder.fetchIssueFromRemote(hashMapOf("offline_url" to issue))
        waitFor("running") { binder.isDownloadRunning(issue) }
        binder.cancelDownload(issue)
        assertFalse(binder.isDownloadRunning(issue))
        waitFor("cancel reported") { AccessorLiveDataIssueDownloadProgress.data.value?.second?.get("toBeDownloaded") == -1 }
        waitFor("page in flight stored") { app.contentResolver.query(ImageContract.ImageEntry.CONTENT_URI, null, null, null, null)!!.use { it.count } == 1 }
        assertFalse(binder.checkIfIssueDownloadIsComplete(issue))
        assertEquals(listOf("/issues/2026-12-16/page1.png"), pageRequests())
        server.requests.clear()
        binder.resumeDownload(issue)
        waitFor("resumed download") { binder.checkIfIssueDownloadIsComplete(issue) && !binder.isDownloadRunning(issue) }
        assertEquals(listOf("/issues/2026-12-16/page2.pdf", "/issues/2026-12-16/page3.png"), pageRequests())
    }

    @Test
    fun failingPageOrIssueRequestIsReported() {
        val binder = loadConfig()
        selectRegion()
        server.failingPages = "page3"
        try {
            binder.fetchIssueFromRemote(hashMapOf("offline_url" to issue))
            waitFor("page failure") { notificationTitles().contains("Download Fehler") }
            assertEquals(-1, AccessorLiveDataIssueDownloadProgress.data.value!!.second["toBeDownloaded"])
            assertFalse(binder.checkIfIssueDownloadIsComplete(issue))
        } finally {
            server.failingPages = null
        }
        val missing = "http://127.0.0.1:18080/issues/1999-01-01/issue.json"
        binder.fetchIssueFromRemote(hashMapOf("offline_url" to missing))
        waitFor("issue failure") { AccessorLiveDataIssueDownloadProgress.data.value?.first == missing }
        assertEquals(-1, AccessorLiveDataIssueDownloadProgress.data.value!!.second["toBeDownloaded"])
    }

    @Test
    fun autoDownloadRunsOnceADayWhenTheMainScreenBindsTheService() {
        loadConfig()
        selectRegion()
        UserConfigurationManager.setProperty(app, "epaper_auto_download", "true")
        val main = Robolectric.buildActivity(MainContentActivity::class.java).setup().get()
        waitFor("auto download") { AppUtils.autoDownloadDidAlreadyRun(app) }
        waitFor("notification") { notificationTitles().contains("Download abgeschlossen") }
        assertTrue(main.binder.checkIfIssueDownloadIsComplete(issue))
        assertEquals(AppUtils.today(), PreferenceManager.getDefaultSharedPreferences(app).getString(AppUtils.AUTO_DOWNLOAD_DATE, ""))
    }
}
