/*
 * Checks the app start against the test server. A full splash run must fill each listed config
 * table with a known number of rows and then start the main screen. Each server error status must
 * show its own alert and start no activity. rows counts table rows with raw SQL on the database's
 * open helper rather than through DAOs, so the names in the expected map must match the schema
 * exactly.
 */
package elnevo.interred.de.apppublishing

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import appublishingnewsv2.interred.de.datalibrary.database.standard.DatabaseStandard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestSupport() {

    /**
     * The table name is pasted into the SQL, so only literal names from the test pass through
     * here; use closes the cursor.
     */
    private fun rows(table: String): Int =
            DatabaseStandard.getInstance(app)!!.openHelper.readableDatabase.query("SELECT COUNT(*) FROM $table").use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun launcherLoadsEveryConfigSectionAndOpensMainScreen() {
        joinContentService()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        var next: android.content.Intent? = null
        waitFor("main screen") { next = shadowOf(app).nextStartedActivity; next != null }
        assertEquals(MainContentActivity::class.java.name, next!!.component!!.className)
        val expected = mapOf("URLS" to 9, "ADDITIONAL_DATASOURCES" to 2, "SUPPORTED_SERVERS" to 2, "PURCHASES" to 2,
                "PURCHASE_ACCESSGROUP_MAPPING" to 3, "ACCESS_GROUPS" to 2, "REGION_IDS" to 2, "ACCESSGROUP_REGIONID_MAPPING" to 3,
                "media_icons" to 4, "kill_screen" to 1, "gdpr_info" to 1, "RESSORTS" to 2, "newsticker_urls" to 2, "search" to 1, "GRID" to 3,
                "features" to 1, "feature_configs" to 1, "push_screen" to 1, "ads" to 1, "ht_access_table" to 1)
        // Comparing whole maps makes one failure report every table's count at once.
        assertEquals(expected, expected.mapValues { rows(it.key) })
        assertEquals("web", DatabaseStandard.getInstance(app)!!.daoHtAccessTable().getHtAccessByBaseUrl("127.0.0.1")!!.username)
        // File.length is 0 for a missing file, so this also catches an icon path whose file was
        // never written.
        DatabaseStandard.getInstance(app)!!.openHelper.readableDatabase.query("SELECT path FROM media_icons").use {
            while (it.moveToNext()) assertTrue(java.io.File(it.getString(0)).length() > 0)
        }
    }

    @Test
    fun serverErrorsShowTheMatchingAlert() {
        joinContentService()
        // mapOf keeps insertion order, so 417 runs last; for it the server is stopped instead of
        // told a status, and it stays stopped until the finally block.
        val messages = mapOf(500 to R.string.dialog_invalid_server_response, 404 to R.string.dialog_invalid_resource,
                403 to R.string.dialog_invalid_access, 417 to R.string.dialog_invalid_certificate)
        try {
            for ((status, message) in messages) {
                if (status == 417) server.stop() else server.configStatus = status
                val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
                waitFor("alert for $status") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
                val dialog = ShadowDialog.getLatestDialog() as AlertDialog
                assertEquals(app.getString(message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
                // While the alert shows, the splash must not have started any activity.
                assertNull(shadowOf(app).nextStartedActivity)
                dialog.dismiss()
                // Dismissing and destroying before the next pass means the next wait can only
                // succeed on a newly shown dialog.
                splash.destroy()
            }
        } finally {
            // Restores status 200 and restarts the server even after a failure or the stopped 417
            // pass, so later tests find it serving.
            server.configStatus = 200
            startServer()
        }
    }
}
