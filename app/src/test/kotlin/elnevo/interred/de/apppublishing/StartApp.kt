/*
 * The test runs the full launch on a fixed 360x640dp xhdpi screen with native graphics, starting
 * with the splash activity. It then builds the main screen from the intent the splash started and
 * reads it back from the shadow application. It waits until the drawer adapter has more than seven
 * items, the bottom tabbar has items and the article list is filled. Only then does it collect
 * texts and draw. Tabbar and list texts are gathered before the drawer opens and drawer rows
 * after, so the printed list follows that order.
 */
package elnevo.interred.de.apppublishing

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import elnevo.interred.de.apppublishing.utils.customviews.BottomNavigationTabbar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the app from its launcher intent against the content server, prints the texts of the main
 * screen (with the drawer open) and writes target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : AppTestSupport() {

    /**
     * Depth-first walk: a view that is not VISIBLE is skipped with all its children, and non-blank
     * TextView texts are added in child order.
     */
    private fun texts(view: View, out: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
    }

    @Test
    fun start() {
        joinContentService()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup takes the splash through create, start and resume; the main screen it launches is
        // picked up from the shadow application below.
        Robolectric.buildActivity(SplashActivity::class.java, launcher).setup()
        var next: Intent? = null
        // nextStartedActivity removes the intent from the shadow's queue, so it is kept in next
        // the moment it appears.
        waitFor("main screen") { next = shadowOf(app).nextStartedActivity; next != null }
        val main = Robolectric.buildActivity(MainContentActivity::class.java, next).setup().get()
        val drawer = main.findViewById<RecyclerView>(R.id.main_menu)
        waitFor("navigation") { (drawer.adapter?.itemCount ?: 0) > 7 && main.findViewById<BottomNavigationTabbar>(R.id.bottom_navigation_tabbar).menu.size() > 0 }
        waitFor("article list") { (main.findViewById<android.widget.ListView>(R.id.list)?.count ?: 0) > 0 }
        val lines = ArrayList<String>()
        texts(main.window.decorView, lines)
        screenshot(main, "target/start.png")
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(drawer, false)
        // Drawer texts come from its child views, so the test waits until at least one row is laid
        // out.
        waitFor("drawer rows") { drawer.childCount > 0 }
        texts(drawer, lines)
        println("Main screen texts (tabbar, list, then the opened drawer):")
        lines.forEach { println("  $it") }
        screenshot(main, "target/start-drawer.png")
        println("Screenshots: target/start.png, target/start-drawer.png")
    }

    private fun screenshot(activity: MainContentActivity, path: String) {
        // Idling the main looper first runs pending layout and posted work so the decor view has
        // its size; createBitmap throws for a zero width or height.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the working directory, so the target folder must already exist;
        // PNG is lossless and ignores the quality value.
        FileOutputStream(File(path)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
