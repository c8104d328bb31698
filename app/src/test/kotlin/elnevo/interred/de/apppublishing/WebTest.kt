/*
 * Tests the article screen, link handling, HTTP auth, sharing, intent forwarding and the teaser
 * widget, each after loadConfig. openArticle stores a selected region and opens ContentActivity on
 * the middle of three pages, so swipes can move in both directions. Assertions read what the
 * WebView shadow last loaded and which intents the shadow application recorded as started. The
 * widget test swaps the AppWidgetManager's internal service, by reflection, for a proxy that
 * records reload requests.
 */
package elnevo.interred.de.apppublishing

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import appublishingnewsv2.interred.de.datalibrary.data.RegionData
import elnevo.interred.de.apppublishing.fragments.WebViewFragment
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.JavaScriptWebInterface
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class WebTest : AppTestSupport() {
    /**
     * Index 1 is the page opened, so both a next and a previous page exist.
     */
    private val pages = arrayListOf("http://127.0.0.1:18080/pages/a", "http://127.0.0.1:18080/pages/b", "http://127.0.0.1:18080/pages/c")

    private fun openArticle(): Pair<ContentActivity, WebView> {
        // The region must be stored before the activity starts, since its name and base URL feed
        // the headers checked later.
        UserConfigurationManager.setPropertySerializable(app, "user_selected_region", RegionData("Ulm", "http://127.0.0.1:18080", ""))
        val intent = Intent(app, ContentActivity::class.java).putExtra("URL", pages[1]).putExtra("urls_list", pages)
        val activity = Robolectric.buildActivity(ContentActivity::class.java, intent).setup().get()
        return Pair(activity, activity.findViewById(R.id.web_view)!!)
    }

    @Test
    fun articleLoadsWithTheAppHeadersAndSwipesThroughTheList() {
        loadConfig()
        val (_, webView) = openArticle()
        val web = shadowOf(webView)
        // Only the first load carries the added query parameters; the swiped pages below are
        // compared as bare URLs.
        assertEquals(pages[1] + "?output=webview&_XML=EPAPERAPP", web.lastLoadedUrl)
        val headers = web.lastAdditionalHttpHeaders
        // The expected token is the SHA-512 of NetworkUtils.theToken followed by the region's base
        // URL.
        assertEquals(AppUtils.sha512(NetworkUtils.theToken + "http://127.0.0.1:18080"), headers["X-TOKEN"])
        assertEquals("Ulm", headers["x-edition"])
        assertEquals("wrapper-app", headers["x-client"])
        // The swipe methods are called through the object registered as "appListener": left moves
        // to index 2, then right goes back to 1.
        val swipes = web.getJavascriptInterface("appListener") as JavaScriptWebInterface
        swipes.swipeLeft()
        waitFor("next page") { web.lastLoadedUrl == pages[2] }
        swipes.swipeRight()
        waitFor("previous page") { web.lastLoadedUrl == pages[1] }
        // a link to the app's server gets the app's headers; one to another host opens in the browser
        web.webViewClient.shouldOverrideUrlLoading(webView, pages[0])
        assertEquals(pages[0], web.lastLoadedUrl)
        // A link on the app's server is loaded in place and must carry the same X-TOKEN as the
        // first load.
        assertEquals(headers["X-TOKEN"], web.lastAdditionalHttpHeaders["X-TOKEN"])
        // Clearing the queue makes the next started intent the one opened for the other host's
        // link.
        shadowOf(app).clearNextStartedActivities()
        web.webViewClient.shouldOverrideUrlLoading(webView, "https://example.org/artikel")
        // The other host's link leaves the WebView on its last page, and an activity is started
        // with that link as its data.
        assertEquals(pages[0], web.lastLoadedUrl)
        assertEquals("https://example.org/artikel", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun protectedPageGetsTheCredentialsStoredForItsHostAndShareSendsTheArticle() {
        loadConfig()
        val (activity, webView) = openArticle()
        var credentials = ""
        var cancelled = false
        val handler = object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) {
                credentials = "$username:$password"
            }

            override fun cancel() {
                cancelled = true
            }
        }
        shadowOf(webView).webViewClient.onReceivedHttpAuthRequest(webView, handler, "127.0.0.1", "protected")
        assertEquals("web:geheim", credentials)
        // another host gets no credentials of the app
        shadowOf(webView).webViewClient.onReceivedHttpAuthRequest(webView, handler, "example.org", "protected")
        // For another host, proceed must not be called again, so credentials stay unchanged, and
        // cancel must be called.
        assertEquals("web:geheim", credentials)
        assertTrue(cancelled)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_placeholder) as WebViewFragment
        // The share item is passed straight to onOptionsItemSelected, so no menu needs to be
        // inflated.
        fragment.onOptionsItemSelected(RoboMenuItem(R.id.webview_fragment_share))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text only has to end with the opened page's URL, leaving room for text before
        // it.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(pages[1]))
    }

    @Test
    fun mainScreenForwardsArticleIntentsAndTheLauncherOpensAnExternalUrlOnce() {
        loadConfig()
        val article = Intent(app, MainContentActivity::class.java).putExtra("URL", pages[0]).putExtra("type", "article")
        Robolectric.buildActivity(MainContentActivity::class.java, article).setup()
        // An intent of type article to the main screen must be forwarded to ContentActivity with
        // the same URL.
        val forwarded = shadowOf(app).nextStartedActivity
        assertEquals(ContentActivity::class.java.name, forwarded.component!!.className)
        assertEquals(pages[0], forwarded.getStringExtra("URL"))
        val external = Intent(app, SplashActivity::class.java).putExtra("boolean", true).putExtra("type", "external")
                .putExtra("URL", "https://example.org/").putExtra("shortcut", "archive")
        Robolectric.buildActivity(SplashActivity::class.java, external).setup()
        val started = ArrayList<Intent>()
        fun mainIntent() = started.firstOrNull { it.component?.className == MainContentActivity::class.java.name }
        // nextStartedActivity removes each intent it returns, so every poll drains the queue into
        // started before the main-screen intent is searched for.
        waitFor("main screen") { generateSequence { shadowOf(app).nextStartedActivity }.toCollection(started); mainIntent() != null }
        assertEquals("archive", mainIntent()!!.getStringExtra("shortcut"))
        assertEquals("https://example.org/", mainIntent()!!.getStringExtra("URL"))
        Robolectric.buildActivity(MainContentActivity::class.java, mainIntent()).setup()
        generateSequence { shadowOf(app).nextStartedActivity }.toCollection(started)
        // The count covers intents from both the splash and the main screen, so exactly one VIEW
        // of the URL means it is opened once.
        assertEquals(1, started.count { it.action == Intent.ACTION_VIEW && it.dataString == "https://example.org/" })
    }

    @Test
    fun widgetListsTheTeasersOfItsDatasourceAndItsTitleReloadsTheList() {
        loadConfig()
        val service = Robolectric.buildService(WidgetTeaserRemoteViewsService::class.java).create().get()
        val factory = service.onGetViewFactory(Intent())
        // onDataSetChanged loads the teasers, and the count must match the two items of the
        // widget's data source.
        factory.onDataSetChanged()
        assertEquals(2, factory.count)
        // the widget host's service: records the lists the provider asks it to reload
        val reloaded = ArrayList<Int>()
        val manager = AppWidgetManager.getInstance(app)
        val hostService = Class.forName("com.android.internal.appwidget.IAppWidgetService")
        val field = AppWidgetManager::class.java.getDeclaredField("mService").apply { isAccessible = true }
        // The proxy answers every call with null and records the third argument of
        // notifyAppWidgetViewDataChanged as the view id being reloaded.
        field.set(manager, Proxy.newProxyInstance(hostService.classLoader, arrayOf(hostService)) { _, method, args ->
            if (method.name == "notifyAppWidgetViewDataChanged") reloaded.add(args[2] as Int)
            null
        })
        val widgetId = shadowOf(manager).createWidget(WidgetTeaser::class.java, R.layout.widget_teaser)
        // Cleared after createWidget, so only reloads caused by the click are recorded.
        reloaded.clear()
        shadowOf(manager).getViewFor(widgetId).findViewById<android.view.View>(R.id.widgetTitleLabel)!!.performClick()
        // The click's work may be posted, so the main looper is idled before checking that only
        // the widget list was reloaded.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf(R.id.widgetListView), reloaded)
    }
}
