/*
 * Tests the main screen's navigation against the content server. The drawer and the bottom tabbar
 * are filled from the server's navigation, and each drawer entry type opens its fragment or
 * activity. The tests also cover search from the drawer and the tabbar, region picking, launcher
 * shortcuts, the subscription and review dialogs, offline handling and interstitial requests.
 * openMain starts MainContentActivity and waits until the navigation has filled the drawer and the
 * tabbar, clickDrawer finds a drawer entry by its header text and clicks it through the adapter,
 * and shown returns the fragment in the placeholder. subscribe writes the permission, region and
 * user rows that the subscription-only entries need, and serveNavigation swaps the navigation JSON
 * the server returns; tests that change the navigation reset it in a finally block.
 */
package elnevo.interred.de.apppublishing

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.SystemClock
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import appublishingnewsv2.interred.de.datalibrary.database.standard.DatabaseStandard
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityPermission
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityRegion
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityUser
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd
import elnevo.interred.de.apppublishing.adapter.MainNavigationAdapter
import elnevo.interred.de.apppublishing.fragments.ConfigurationFragment
import elnevo.interred.de.apppublishing.fragments.DialogReformed
import elnevo.interred.de.apppublishing.fragments.FeedbackFragment
import elnevo.interred.de.apppublishing.fragments.GridLayoutFragment
import elnevo.interred.de.apppublishing.fragments.KioskArchiveFragment
import elnevo.interred.de.apppublishing.fragments.ListContentFragment
import elnevo.interred.de.apppublishing.fragments.MyDownloadsRefactored
import elnevo.interred.de.apppublishing.fragments.PremiumFragment
import elnevo.interred.de.apppublishing.fragments.RatingFragment
import elnevo.interred.de.apppublishing.fragments.ScannerFragment
import elnevo.interred.de.apppublishing.fragments.SearchFragment
import elnevo.interred.de.apppublishing.fragments.SegmentedGridLayoutFragment
import elnevo.interred.de.apppublishing.fragments.SettingsFragment
import elnevo.interred.de.apppublishing.fragments.SimpleCustomDialogFragment
import elnevo.interred.de.apppublishing.fragments.WebViewFragment
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.customviews.BottomNavigationTabbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.server.ContentServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTestSupport() {

    private fun openMain(intent: Intent = Intent(app, MainContentActivity::class.java)): MainContentActivity {
        // setup() runs the activity through create, start and resume, but the drawer and the
        // tabbar are filled only after the navigation arrives, hence the wait.
        val main = Robolectric.buildActivity(MainContentActivity::class.java, intent).setup().get()
        val drawer = main.findViewById<RecyclerView>(R.id.main_menu)!!
        // More than seven drawer entries is the point at which the tests treat the navigation as
        // loaded, since the full list holds more than that.
        waitFor("navigation") { drawer.adapter!!.itemCount > 7 && main.findViewById<BottomNavigationTabbar>(R.id.bottom_navigation_tabbar)!!.menu.size() > 0 }
        return main
    }

    private fun shown(main: MainContentActivity): Fragment? = main.supportFragmentManager.findFragmentById(R.id.fragment_placeholder)

    private fun clickDrawer(main: MainContentActivity, title: String) {
        val drawer = main.findViewById<RecyclerView>(R.id.main_menu)!!
        val adapter = drawer.adapter as MainNavigationAdapter
        // first throws when no visible entry carries the title, so a hidden or misspelt entry
        // fails the test here rather than clicking the wrong row.
        val position = (0 until adapter.itemCount).first { adapter.getVisibleItemAtPosition(it)?.headerText == title }
        adapter.onItemClicked(drawer, position, drawer)
        // Runs the posted fragment transaction, so that shown() sees the newly opened screen right
        // after the click.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun subscribe() {
        val database = DatabaseStandard.getInstance(app)!!
        // The permission key matches the region's last field, and the region's search template
        // holds %@ in place of the query; the toolbar search test expects its request to reach
        // /search on the test server.
        database.daoPermissions().insert(listOf(EntityPermission("epaper_ulm", "login", null)))
        database.daoRegions().insert(listOf(EntityRegion(1, "Ulm", "http://127.0.0.1:18080", "/search?output=app&q=%@", "epaper_ulm")))
        database.daoUser().insertUser(EntityUser(0, 1))
    }

    @Test
    fun drawerAndTabbarAreFilledFromTheNavigationAndTheFirstTabOpens() {
        loadConfig()
        val main = openMain()
        val adapter = main.findViewById<RecyclerView>(R.id.main_menu)!!.adapter as MainNavigationAdapter
        val titles = (0 until adapter.itemCount).map { adapter.getVisibleItemAtPosition(it)!!.headerText }
        // The first two entries have empty header text; the drawer's first child is the search
        // field used in drawerSearchListsTheResultsOfTheSearchUrl.
        assertEquals(listOf("", "", "Startseite", "Impressum"), titles.take(4))
        assertTrue(titles.containsAll(listOf("Verfügbare Ausgaben", "Einstellungen", "Abmelden")))
        // An entry titled "Versteckt" exists in the navigation but must not appear among the
        // visible entries.
        assertTrue("Versteckt" !in titles)
        val menu = main.findViewById<BottomNavigationTabbar>(R.id.bottom_navigation_tabbar)!!.menu
        assertEquals(listOf("Nachrichten", "Kiosk", "Archiv", "Suche", "Downloads"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        // Without a shortcut, the first tab (news) is the screen shown after start.
        assertTrue(shown(main) is ListContentFragment)
    }

    @Test
    fun eachSourceTypeOpensItsScreen() {
        loadConfig()
        val main = openMain()
        // linkedMapOf keeps this order, and the title is the assertion message, so a failure names
        // the entry that opened the wrong fragment.
        val screens = linkedMapOf("Impressum" to WebViewFragment::class.java, "Konfiguration" to ConfigurationFragment::class.java,
                "Premium" to PremiumFragment::class.java, "Feedback" to FeedbackFragment::class.java, "Scanner" to ScannerFragment::class.java,
                "Bewerten" to RatingFragment::class.java, "Grid" to GridLayoutFragment::class.java,
                "Newsticker" to SegmentedGridLayoutFragment::class.java, "Einstellungen" to SettingsFragment::class.java,
                "Startseite" to ListContentFragment::class.java, "Plus-Artikel" to PremiumFragment::class.java)
        for ((title, screen) in screens) {
            clickDrawer(main, title)
            assertEquals(title, screen, shown(main)!!.javaClass)
        }
        val activities = linkedMapOf("Themen" to TopicsActivity::class.java.name, "Ressorts" to RessortsActivity::class.java.name)
        for ((title, activity) in activities) {
            clickDrawer(main, title)
            // nextStartedActivity removes the intent it returns, so each check sees only the start
            // caused by the latest click.
            assertEquals(activity, shadowOf(main).nextStartedActivity.component!!.className)
        }
        val browser = android.content.pm.ResolveInfo()
        browser.activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.example.browser"; name = "Browser" }
        val packages = shadowOf(app.packageManager)
        // Two resolve infos are registered, one for viewing the URL and one for the package's
        // launcher entry, so the website click can find and start that browser.
        packages.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.org/")), browser)
        packages.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.browser"), browser)
        clickDrawer(main, "Website")
        val website = shadowOf(main).nextStartedActivity
        // The app may address the browser either by package or by component, so the assertion
        // accepts either.
        assertEquals("com.example.browser", website.`package` ?: website.component?.packageName)
        assertEquals("https://example.org/", website.dataString)
        clickDrawer(main, "Reader-App")
        val store = shadowOf(main).nextStartedActivity
        assertEquals("http://play.google.com/store/apps/details?id=com.example.reader", store.dataString)
        clickDrawer(main, "Verfügbare Ausgaben")
        // Without a subscription this entry starts nothing; after subscribe it starts
        // RegionPickerActivity for a result with request code 214.
        assertNull(shadowOf(main).nextStartedActivity)
        subscribe()
        clickDrawer(main, "Verfügbare Ausgaben")
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(RegionPickerActivity::class.java.name, picker.intent.component!!.className)
        assertEquals(214, picker.requestCode)
        UserConfigurationManager.addLoginPermission(app, "plus")
        clickDrawer(main, "Plus-Artikel")
        // Once the login permission plus is held, the same entry no longer leads to the premium
        // screen.
        assertTrue(shown(main) !is PremiumFragment)
    }

    @Test
    fun drawerSearchListsTheResultsOfTheSearchUrl() {
        loadConfig()
        val main = openMain()
        val drawer = main.findViewById<RecyclerView>(R.id.main_menu)!!
        waitFor("search row") { drawer.childCount > 0 }
        val search = drawer.getChildAt(0) as EditText
        search.setText("donau")
        // Sending the search action from the drawer's field replaces the shown fragment with a
        // ListContentFragment holding the server's single result.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("results") { (shown(main) as? ListContentFragment)?.view?.findViewById<ListView>(R.id.list)?.count == 1 }
        assertEquals("Donaufest mit Rekordbesuch", (shown(main)!!.view!!.findViewById<ListView>(R.id.list)!!.getItemAtPosition(0)))
    }

    @Test
    fun toolbarSearchNeedsASubscriptionAndSendsNoEmptyQuery() {
        loadConfig()
        var main = openMain()
        val tabbar = main.findViewById<BottomNavigationTabbar>(R.id.bottom_navigation_tabbar)!!
        tabbar.selectedItemId = 3
        // Without a subscription, selecting the search tab starts SubscriptionExpirationActivity
        // instead of showing the search.
        assertEquals(SubscriptionExpirationActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        subscribe()
        // A fresh main screen is built after subscribe, so that the subscription is read at its
        // start.
        main = openMain()
        main.findViewById<BottomNavigationTabbar>(R.id.bottom_navigation_tabbar)!!.selectedItemId = 3
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(shown(main) is SearchFragment)
        val field = main.findViewById<EditText>(R.id.edit_text_search)!!
        server.requests.clear()
        // An empty query must neither change the screen nor send a request; the final assertion
        // checks this, since the request log was cleared just before.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(shown(main) is SearchFragment)
        field.setText("donau")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("results") { (shown(main) as? GridLayoutFragment)?.view?.findViewById<ListView>(R.id.list)?.count == 1 }
        // The results appear in a GridLayoutFragment with its search flag set, and the server saw
        // exactly one request, to /search.
        assertTrue((shown(main) as GridLayoutFragment).search)
        assertEquals(listOf("/search"), server.requests.toList())
    }

    @Test
    fun regionPickedFromSettingsRefreshesTheSettings() {
        loadConfig()
        subscribe()
        // A second permission and region give the picker two rows, so that row 1, Neu-Ulm, differs
        // from the region set by subscribe.
        DatabaseStandard.getInstance(app)!!.daoPermissions().insertAll(listOf(EntityPermission("epaper_neu_ulm", "login", null)))
        DatabaseStandard.getInstance(app)!!.daoRegions().insert(listOf(EntityRegion(2, "Neu-Ulm", "http://127.0.0.1:18080", "", "epaper_neu_ulm")))
        val main = openMain()
        clickDrawer(main, "Einstellungen")
        val settings = shown(main) as SettingsFragment
        settings.view!!.findViewById<android.widget.Button>(R.id.button_primary)!!.performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(214, request.requestCode)
        // The picker is built from the intent the settings button started for result, then its
        // result is handed back to main by hand, as the system would.
        val picker = Robolectric.buildActivity(RegionPickerActivity::class.java, request.intent).setup().get()
        shadowOf(picker.findViewById<ListView>(R.id.list)!!).performItemClick(1)
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).resultCode, null)
        // The settings fragment captured before the picker is checked again, so it must refresh
        // its own view when the result arrives.
        assertTrue(settings.view!!.findViewById<TextView>(R.id.text)!!.text.startsWith(app.getString(R.string.settings_region, "Neu-Ulm")))
    }

    @Test
    fun shortcutSelectsItsTab() {
        loadConfig()
        val main = openMain(Intent(app, MainContentActivity::class.java).putExtra("shortcut", "archive"))
        // The archive shortcut selects tab 2 once the navigation has arrived, hence the wait.
        waitFor("archive") { shown(main) is KioskArchiveFragment }
        assertEquals(2, main.findViewById<BottomNavigationTabbar>(R.id.bottom_navigation_tabbar)!!.selectedItemId)
        // the launcher's shortcut to the downloads, which stand behind an inactive tab
        val downloads = startFromLauncher(Intent(app, SplashActivity::class.java).putExtra("shortcut", "my_downloads"))
        waitFor("downloads") { shown(downloads) is MyDownloadsRefactored }
        assertEquals(4, downloads.findViewById<BottomNavigationTabbar>(R.id.bottom_navigation_tabbar)!!.selectedItemId)
    }

    /** Serves the default navigation as change leaves its top-level entries (the tabbar first). */
    private fun serveNavigation(change: (JSONArray) -> Unit) {
        // Each call starts again from the default navigation file; change edits the children array
        // in place before the server is given the whole object.
        val navigation = JSONObject(File(ContentServer.defaultData(), "navigation.json").readText())
        change(navigation.getJSONObject("data").getJSONArray("children"))
        server.navigation = navigation
    }

    @Test
    fun navigationWithoutTabsOrWithoutTheSearchTabStillWorks() {
        loadConfig()
        subscribe()
        try {
            // Two variants without tabs: the tab group loses its children, or the tab group is
            // removed altogether; in both the drawer must still fill while the tabbar stays empty,
            // even with the archive shortcut.
            for (noTabs in listOf<(JSONArray) -> Unit>({ it.getJSONObject(0).remove("children") }, { it.remove(0) })) {
                serveNavigation(noTabs)
                val main = Robolectric.buildActivity(MainContentActivity::class.java, Intent(app, MainContentActivity::class.java).putExtra("shortcut", "archive")).setup().get()
                waitFor("drawer") { main.findViewById<RecyclerView>(R.id.main_menu)!!.adapter!!.itemCount > 7 }
                assertEquals(0, main.findViewById<BottomNavigationTabbar>(R.id.bottom_navigation_tabbar)!!.menu.size())
            }
            // three tabs, and the search in the drawer: it is still shown after the app comes back
            serveNavigation { val tabs = it.getJSONObject(0).getJSONArray("children"); it.put(tabs.remove(3)); tabs.remove(3); tabs.remove(3) }
            val controller = Robolectric.buildActivity(MainContentActivity::class.java).setup()
            waitFor("drawer") { controller.get().findViewById<RecyclerView>(R.id.main_menu)!!.adapter!!.itemCount > 7 }
            clickDrawer(controller.get(), "Suche")
            assertTrue(shown(controller.get()) is SearchFragment)
            // After a pause and a resume, the search opened from the drawer must still be the
            // shown fragment.
            controller.pause().resume()
            assertTrue(shown(controller.get()) is SearchFragment)
        } finally {
            server.navigation = null
        }
    }

    @Test
    fun testSubscriptionDialogShowsOnce() {
        loadConfig()
        // Remaining subscription days in the user permissions make the first main screen show the
        // DialogReformed dialog.
        UserConfigurationManager.setUserPermissions(app, listOf("remaining_subscription_days=14"))
        val first = openMain()
        assertNotNull(first.supportFragmentManager.fragments.firstOrNull { it is DialogReformed })
        // The second activity is new, so whatever marks the dialog as shown must outlast the first
        // activity.
        val second = openMain()
        assertNull(second.supportFragmentManager.fragments.firstOrNull { it is DialogReformed })
    }

    @Test
    fun losingTheConnectionShowsTheOfflineDialogAndRegainingItReloadsTheList() {
        loadConfig()
        val main = openMain()
        waitFor("list") { (shown(main) as? ListContentFragment)?.view?.findViewById<ListView>(R.id.list)?.count == 3 }
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // Reports the Wi-Fi network as disconnected and sends the connectivity broadcast that the
        // main screen listens for.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor("offline dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text == app.getString(R.string.dialog_offline_while_using_message) }
        val menu = org.robolectric.fakes.RoboMenu(main)
        // After going offline, the options menu must contain the offline action.
        main.onCreateOptionsMenu(menu)
        assertNotNull(menu.findItem(R.id.action_offline))
        server.requests.clear()
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // The request log is cleared before reconnecting, so the news list request seen here comes
        // from the reload.
        waitFor("list reloaded") { server.requests.contains("/lists/news.json") }
    }

    @Test
    fun interstitialIsRequestedAfterTheConfiguredTouchesAndSeconds() {
        loadConfig()
        val main = openMain()
        // The ad class keeps its requested and shown ad units in static lists, which are cleared
        // so that earlier activity in this test does not count.
        PublisherInterstitialAd.requestedAdUnits.clear()
        fun touch() {
            val now = SystemClock.uptimeMillis()
            main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        }
        val ad = listOf("/1234/swp/interstitial")
        // Six touches within the first second request nothing; the seventh, after 1.1 s, requests
        // and shows one ad, so both the touch count and the elapsed time must be reached.
        repeat(6) { touch() }
        assertTrue("enough touches, too early", PublisherInterstitialAd.requestedAdUnits.isEmpty())
        Thread.sleep(1100)
        touch()
        assertEquals(ad, PublisherInterstitialAd.requestedAdUnits)
        assertEquals(ad, PublisherInterstitialAd.shownAdUnits)
        Thread.sleep(1100)
        // After the ad and another 1.1 s, four touches are still too few and the fifth requests a
        // second ad, so the touch count starts again after each ad.
        repeat(4) { touch() }
        assertEquals("late enough, too few touches", ad, PublisherInterstitialAd.requestedAdUnits)
        touch()
        assertEquals(ad + ad, PublisherInterstitialAd.requestedAdUnits)
    }

    @Test
    fun reviewDialogShowsAfterTheConfiguredDaysAndItsButtonOpensTheStore() {
        loadConfig()
        app.getSharedPreferences("MainContentActivity", Context.MODE_PRIVATE).edit()
                .putLong("long_of_first_app_start", System.currentTimeMillis() - 4L * 24 * 3600 * 1000).commit()
        val main = openMain(Intent(app, MainContentActivity::class.java).putExtra("show_review_alert", true))
        val dialog = main.supportFragmentManager.findFragmentByTag("open_play_store") as SimpleCustomDialogFragment
        (dialog.dialog as AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Takes every started activity until none is left and keeps the last one, which must be
        // the store page for the app's own package; with no started activity, last() would throw.
        val store = generateSequence { shadowOf(main).nextStartedActivity }.last()
        assertEquals("market://details?id=" + app.packageName, store.dataString)
    }
}
