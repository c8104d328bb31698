/*
 * Exercises the app's content provider only through the ContentResolver under Robolectric, and
 * judges each case by the rows and files left afterwards. The first test loads config, posts a new
 * entry point to a switch URI, and expects stored config, access groups and shared preferences to
 * be wiped before the next download uses the new path. The other tests cover a legacy PDF cache
 * table, file removal tied to row removal, and key-based replacement on the URL table. The count
 * helper supplies the row totals for the assertions.
 */
package elnevo.interred.de.apppublishing

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import appublishingnewsv2.interred.de.datalibrary.database.standard.DatabaseStandard
import elnevo.interred.de.apppublishing.utils.CacheDBReader
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract
import elnevo.interred.de.apppublishing.utils.contracts.ImageContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProviderTest : AppTestSupport() {

    /**
     * Queries with no projection, selection order or sort and returns the cursor's row count; the
     * !! turns a null cursor into a test failure instead of a zero, and use closes the cursor.
     */
    private fun count(uri: Uri, selection: String? = null, args: Array<String>? = null): Int =
            app.contentResolver.query(uri, null, selection, args, null)!!.use { it.count }

    @Test
    fun lm3UpdateKeepsOnlyTheEntryPointAndNextStartUsesIt() {
        setAppToken()
        val binder = joinContentService()
        binder.getConfigFromRemote()
        // Config must be present before the switch, so the zero counts below show a real wipe
        // rather than a table that was never filled.
        waitFor("config") { count(ConfigContract.UrlEntry.CONTENT_URI) > 0 }
        // A user setting is stored here so the empty shared-preferences check afterwards proves
        // the switch cleared preferences too.
        UserConfigurationManager.setProperty(app, "username_set", "leser")
        val values = ContentValues()
        // The value is stored URL-encoded, but the assertion below compares the plain URL, so the
        // provider is expected to decode it before saving it.
        values.put("url_app_entry_point", Uri.encode("http://127.0.0.1:18080/app/config-lm3"))
        app.contentResolver.update(Uri.parse("content://de.test.swp/com.interred.leanmeanmonitoringmachine/switch"), values, null, null)
        assertEquals(0, count(ConfigContract.UrlEntry.CONTENT_URI))
        assertEquals(0, count(ConfigContract.AccessGroupsEntry.CONTENT_URI))
        assertTrue(app.getSharedPreferences(app.getString(R.string.shared_prefs_file_name), Context.MODE_PRIVATE).all.isEmpty())
        assertEquals("http://127.0.0.1:18080/app/config-lm3",
                DatabaseStandard.getInstance(app)!!.daoGeneralConfig().getGeneralConfigPlain()[0].urlAppEntryPoint)
        // A second download after the switch must request the new entry point's path, which the
        // test server records in lastConfigPath.
        binder.getConfigFromRemote()
        waitFor("config from the new entry point") { count(ConfigContract.UrlEntry.CONTENT_URI) > 0 }
        assertEquals("/app/config-lm3", server.lastConfigPath)
    }

    @Test
    fun oldPdfCacheIsReadAndCleared() {
        // The row is written straight into pdf_file_cache through CacheDBReader, so a count of 1
        // through OLD_PDF_URI shows the provider reads that same table.
        CacheDBReader(app).writableDatabase.execSQL("INSERT INTO pdf_file_cache (pdf_url, file_path) VALUES ('a', 'b')")
        assertEquals(1, count(ConfigContract.OLD_PDF_URI))
        // A delete with no selection is expected to empty this table, whereas the same call on the
        // URL table below must throw.
        app.contentResolver.delete(ConfigContract.OLD_PDF_URI, null, null)
        assertEquals(0, count(ConfigContract.OLD_PDF_URI))
    }

    @Test
    fun deletingImageAndOfflineDocumentRowsDeletesTheirFiles() {
        // Real files are written first, so the deletes can be checked for removing the file named
        // in each row's local-path column.
        val image = File(app.filesDir, "image.png").apply { writeText("png") }
        val document = File(app.filesDir, "doc.pdf").apply { writeText("pdf") }
        val imageValues = ContentValues()
        imageValues.put(ImageContract.ImageEntry.IMAGE_URL, "http://i")
        imageValues.put(ImageContract.ImageEntry.IMAGE_LOCAL_PATH, image.absolutePath)
        app.contentResolver.insert(ImageContract.ImageEntry.CONTENT_URI, imageValues)
        val documentValues = ContentValues()
        documentValues.put(ConfigContract.OfflineDocumentCache.OFFLINE_URL, "http://d")
        documentValues.put(ConfigContract.OfflineDocumentCache.LOCAL_PATH, document.absolutePath)
        app.contentResolver.insert(ConfigContract.OfflineDocumentCache.CONTENT_URI, documentValues)
        // Each row is deleted by its URL column; both files must then be gone, so the provider
        // removes the stored file along with the row.
        app.contentResolver.delete(ImageContract.ImageEntry.CONTENT_URI, "image_url = ?", arrayOf("http://i"))
        app.contentResolver.delete(ConfigContract.OfflineDocumentCache.CONTENT_URI, "source_url = ?", arrayOf("http://d"))
        assertFalse(image.exists())
        assertFalse(document.exists())
        assertEquals(0, count(ImageContract.ImageEntry.CONTENT_URI))
    }

    @Test
    fun urlRowsAreReplacedByKeyAndUpdatedAndUnknownUrisAreRefused() {
        val values = ContentValues()
        values.put("KEY", "navigation")
        values.put("VALUE", "one.json")
        app.contentResolver.insert(ConfigContract.UrlEntry.CONTENT_URI, values)
        values.put("VALUE", "two.json")
        // The same KEY is inserted twice with different values; a count of 1 means an insert on an
        // existing key replaces the row.
        app.contentResolver.insert(ConfigContract.UrlEntry.CONTENT_URI, values)
        assertEquals(1, count(ConfigContract.UrlEntry.CONTENT_URI))
        val update = ContentValues()
        update.put("VALUE", "three.json")
        // update returns the number of rows changed, so 1 shows the KEY selection matched exactly
        // the one navigation row.
        assertEquals(1, app.contentResolver.update(ConfigContract.UrlEntry.CONTENT_URI, update, "KEY = ?", arrayOf("navigation")))
        app.contentResolver.query(ConfigContract.UrlEntry.CONTENT_URI, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("three.json", it.getString(it.getColumnIndex("VALUE")))
        }
        // refused stays false if delete returns normally, and the assertion below then fails the
        // test.
        var refused = false
        try {
            app.contentResolver.delete(ConfigContract.UrlEntry.CONTENT_URI, null, null)
        } catch (e: IllegalArgumentException) {
            refused = true
        }
        assertTrue(refused)
    }
}
