/*
 * Tests issue downloads through ContentService's binder and the main screen's tabs, against the
 * content server that AppTestSupport runs for the class. Each test first loads the config and
 * calls selectRegion, which gives the tab lists and the downloads a region to work with. A
 * download is started by tapping a tab row (tabList, downloadFromTab) or by calling the binder
 * directly. It is then checked through the binder's running and complete queries, the progress
 * live data, posted notifications, the server's request log and the image and PDF rows in the
 * content provider. server.hold and failingPages change how the server answers, so every test that
 * sets them undoes them in a finally block.
 */
package elnevo.interred.de.apppublishing

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.ListView
import appublishingnewsv2.interred.de.datalibrary.data.RegionData
import appublishingnewsv2.interred.de.datalibrary.database.standard.DatabaseStandard
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityRegion
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityUser
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.contracts.ImageContract
import elnevo.interred.de.apppublishing.utils.contracts.PdfContract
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
    /**
     * The issue that the kiosk tab (tab 1) lists as its only row, so tapping row 0 there downloads
     * it; it has three pages, two images and one PDF, as the counts below show.
     */
    private val issue = "http://127.0.0.1:18080/issues/2026-12-16/issue.json"

    /**
     * Stores a selected region whose base URL is the test server, both as the user property and as
     * a region row with id 1 plus a user row in the database.
     */
    private fun selectRegion() {
        UserConfigurationManager.setPropertySerializable(app, "user_selected_region", RegionData("Ulm", "http://127.0.0.1:18080", ""))
        val database = DatabaseStandard.getInstance(app)!!
        database.daoRegions().insert(listOf(EntityRegion(1, "Ulm", "http://127.0.0.1:18080", "", "epaper_ulm")))
        database.daoUser().insertUser(EntityUser(0, 1))
    }

    /**
     * Keeps only page files, meaning requests under /issues/ that end in .png or .pdf, so
     * issue.json and the list requests drop out; the log's order is kept, so a page fetched twice
     * appears twice.
     */
    private fun pageRequests() = server.requests.filter { it.startsWith("/issues/") && (it.endsWith(".png") || it.endsWith(".pdf")) }

    /**
     * A notification without a title becomes "", so the contains checks never meet null.
     */
    private fun notificationTitles(): List<String> =
            shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
                    .map { it.extras.getString(Notification.EXTRA_TITLE) ?: "" }

    /** Opens the tab and returns its list once it shows the given number of rows. */
    private fun tabList(main: MainContentActivity, tab: Int, rows: Int): ListView {
        val tabbar = main.findViewById<BottomNavigationTabbar>(R.id.bottom_navigation_tabbar)!!
        // The menu is filled once the navigation has arrived, so this waits until an item exists
        // for the index; the index is then used directly as the item id.
        waitFor("tabbar") { tabbar.menu.size() > tab }
        tabbar.selectedItemId = tab
        var list: ListView? = null
        // Looks the list up again on every round, because selecting a tab swaps the fragment in
        // the placeholder; requiring the row count also keeps the previous tab's list from being
        // returned.
        waitFor("list of tab $tab") { list = main.supportFragmentManager.findFragmentById(R.id.fragment_placeholder)?.view?.findViewById(R.id.list); list?.count == rows }
        return list!!
    }

    /**
     * Each row is a plain string, the issue followed by a state suffix, which the tests compare
     * with endsWith.
     */
    private fun row(list: ListView, position: Int) = list.getItemAtPosition(position) as String

    /** Taps the issue in the tab's list and waits until it is downloaded and its row says so. */
    private fun downloadFromTab(binder: ContentServiceInterface, main: MainContentActivity, tab: Int, rows: Int, position: Int, url: String) {
        val list = tabList(main, tab, rows)
        shadowOf(list).performItemClick(position)
        // The binder's state and the row text change separately, the row on the main looper, so
        // each gets its own wait.
        waitFor("download of $url") { binder.checkIfIssueDownloadIsComplete(url) && !binder.isDownloadRunning(url) }
        waitFor("progress shown") { row(list, position).endsWith("(heruntergeladen)") }
    }

    @Test
    fun kioskTapDownloadsTheIssueWithProgressBadgeAndNotification() {
        val binder = loadConfig()
        selectRegion()
        val main = Robolectric.buildActivity(MainContentActivity::class.java).setup().get()
        downloadFromTab(binder, main, 1, 1, 0, issue)
        // Tab 4 is the downloads tab; after this single download its badge number must be 1.
        assertEquals(1, main.findViewById<BottomNavigationTabbar>(R.id.bottom_navigation_tabbar)!!.getBadge(4)!!.number)
        waitFor("notification") { notificationTitles().contains("Download abgeschlossen") }
        app.contentResolver.query(ImageContract.ImageEntry.CONTENT_URI, null, null, null, null)!!.use { assertEquals(2, it.count) }
        app.contentResolver.query(PdfContract.PdfEntry.CONTENT_URI, null, null, null, null)!!.use { assertEquals(1, it.count) }
    }

    @Test
    fun issueWithoutGeometryIsDownloaded() {
        val binder = loadConfig()
        selectRegion()
        val main = Robolectric.buildActivity(MainContentActivity::class.java).setup().get()
        // Row 1 of the archive tab's two issues; this test has no assertions of its own and passes
        // once both waits in downloadFromTab succeed.
        downloadFromTab(binder, main, 2, 2, 1, "http://127.0.0.1:18080/issues/2026-12-14/issue.json")
    }

    @Test
    fun cancelAndResumeAtOnceFromTheDownloadsTabCountEachPageOnce() {
        val binder = loadConfig()
        selectRegion()
        val main = Robolectric.buildActivity(MainContentActivity::class.java).setup().get()
        // Holding page1 keeps the download running long enough for the downloads tab to show it as
        // running.
        server.hold("page1")
        try {
            shadowOf(tabList(main, 1, 1)).performItemClick(0)
            waitFor("running") { binder.isDownloadRunning(issue) }
            val downloads = tabList(main, 4, 1)
            waitFor("running row") { row(downloads, 0).endsWith("(läuft, Tippen bricht ab)") }
            // The first tap cancels, and the row text changes at once without the looper running;
            // the second tap resumes while page1 is still held, so the release serves the resumed
            // download.
            shadowOf(downloads).performItemClick(0)
            assertTrue(row(downloads, 0).endsWith("(unvollständig, Tippen setzt fort)"))
            shadowOf(downloads).performItemClick(0)
        } finally {
            server.release()
        }
        waitFor("resumed download") { binder.checkIfIssueDownloadIsComplete(issue) && !binder.isDownloadRunning(issue) }
        val kiosk = tabList(main, 1, 1)
        waitFor("kiosk row") { row(kiosk, 0).endsWith("(heruntergeladen)") }
    }

    @Test
    fun cancelStopsAndReportsAndResumeFetchesOnlyMissingPages() {
        val binder = loadConfig()
        selectRegion()
        server.requests.clear()
        binder.fetchIssueFromRemote(hashMapOf("offline_url" to issue))
        waitFor("running") { binder.isDownloadRunning(issue) }
        // Cancelling clears the running state synchronously, but the cancel reaches the progress
        // live data later, with toBeDownloaded set to -1.
        binder.cancelDownload(issue)
        assertFalse(binder.isDownloadRunning(issue))
        waitFor("cancel reported") { AccessorLiveDataIssueDownloadProgress.data.value?.second?.get("toBeDownloaded") == -1 }
        // page1, the only page requested before the cancel, is still stored as one image row, so
        // resumeDownload must fetch just page2 and page3.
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
        // The server fails the page3 request, and the download reports this as a notification and
        // as -1 in the progress data.
        server.failingPages = "page3"
        try {
            binder.fetchIssueFromRemote(hashMapOf("offline_url" to issue))
            waitFor("page failure") { notificationTitles().contains("Download Fehler") }
            assertEquals(-1, AccessorLiveDataIssueDownloadProgress.data.value!!.second["toBeDownloaded"])
            assertFalse(binder.checkIfIssueDownloadIsComplete(issue))
        } finally {
            server.failingPages = null
        }
        // For an issue request that fails itself, the progress data names the issue's URL, again
        // with -1.
        val missing = "http://127.0.0.1:18080/issues/1999-01-01/issue.json"
        binder.fetchIssueFromRemote(hashMapOf("offline_url" to missing))
        waitFor("issue failure") { AccessorLiveDataIssueDownloadProgress.data.value?.first == missing }
        assertEquals(-1, AccessorLiveDataIssueDownloadProgress.data.value!!.second["toBeDownloaded"])
    }

    @Test
    fun autoDownloadRunsOnceADayAndTheKioskStillDownloadsAfterIt() {
        val binder = loadConfig()
        selectRegion()
        UserConfigurationManager.setProperty(app, "epaper_auto_download", "true")
        server.requests.clear()
        // page1 is held so that the pause and resume cycles below happen while the auto download
        // is still running.
        server.hold("page1")
        try {
            val first = Robolectric.buildActivity(MainContentActivity::class.java).setup()
            waitFor("page requested") { pageRequests().isNotEmpty() }
            // the user opens an article and comes back, twice, while the download runs
            first.pause().resume().pause().resume()
            // Runs whatever the resumes posted before page1 is released.
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            server.release()
        }
        waitFor("auto download") { AppUtils.autoDownloadDidAlreadyRun(app) }
        waitFor("notification") { notificationTitles().contains("Download abgeschlossen") }
        assertTrue(binder.checkIfIssueDownloadIsComplete(issue))
        assertEquals(AppUtils.today(), PreferenceManager.getDefaultSharedPreferences(app).getString(AppUtils.AUTO_DOWNLOAD_DATE, ""))
        // Three page requests, all different: the resumes neither started a second auto download
        // nor fetched a page twice.
        assertEquals(3, pageRequests().size)
        assertEquals(3, pageRequests().toSet().size)
        server.requests.clear()
        val second = Robolectric.buildActivity(MainContentActivity::class.java).setup().get()
        downloadFromTab(binder, second, 2, 2, 0, "http://127.0.0.1:18080/issues/2026-12-15/issue.json")
        // A second main screen on the same day downloads another issue, and no page of the
        // auto-downloaded issue is requested again.
        assertTrue(pageRequests().none { it.contains("2026-12-16") })
    }
}
