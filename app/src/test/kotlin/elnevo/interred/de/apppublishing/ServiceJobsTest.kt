/*
 * Drives background jobs of the content service through its binder and checks their results as
 * local broadcasts, provider rows and files. collect registers a receiver whose list grows with
 * every matching broadcast, so tests count completed jobs by the list's size and read results in
 * arrival order. The cases cover config download skipping an unchanged checksum and reloading a
 * changed one, garbage collection dropping rows and files older than a cut-off while keeping fresh
 * rows, and a PDF row delete removing its file.
 */
package elnevo.interred.de.apppublishing

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract
import elnevo.interred.de.apppublishing.utils.contracts.ContentContract
import elnevo.interred.de.apppublishing.utils.contracts.ImageContract
import elnevo.interred.de.apppublishing.utils.contracts.PdfContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest : AppTestSupport() {

    /**
     * Registers a receiver for the action on the LocalBroadcastManager and returns the live list
     * it appends to; callers read the status extra from the collected intents themselves.
     */
    private fun collect(action: String, key: String): MutableList<Intent> {
        val received = ArrayList<Intent>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent)
            }
        }, IntentFilter(action))
        return received
    }

    @Test
    fun sameChecksumAnswersNoUpdateAndChangedChecksumReloads() {
        setAppToken()
        val binder = joinContentService()
        val status = collect("CONFIG_DOWNLOAD_INTENT", "CONFIG_DOWNLOAD_STATUS")
        binder.getConfigFromRemote()
        // Waiting for size 1 before the second call keeps the order fixed: success for the first
        // load, then no-update for the unchanged checksum.
        waitFor("first load") { status.size == 1 }
        binder.getConfigFromRemote()
        waitFor("second load") { status.size == 2 }
        assertEquals(listOf("CONFIG_SUCCESS", "CONFIG_NO_UPDATE"), status.map { it.getStringExtra("CONFIG_DOWNLOAD_STATUS") })
        val checksum = ContentValues()
        checksum.put("CHECKSUM", "stale")
        // Overwriting the stored checksum through CONFIG_URI makes the next download see a
        // mismatch, so the third broadcast must report success again.
        app.contentResolver.update(ConfigContract.CONFIG_URI, checksum, null, null)
        binder.getConfigFromRemote()
        waitFor("reload") { status.size == 3 }
        assertEquals("CONFIG_SUCCESS", status[2].getStringExtra("CONFIG_DOWNLOAD_STATUS"))
        // After the reload, the first column of the config row must no longer read "stale", which
        // shows the server's checksum was written back.
        app.contentResolver.query(ConfigContract.CONFIG_URI, null, null, null, null)!!.use { it.moveToFirst(); assertNotEquals("stale", it.getString(0)) }
    }

    @Test
    fun providerInsertReturnsNewRowAndGarbageCollectionDropsOldRowsAndFiles() {
        val binder = joinContentService()
        val values = ContentValues()
        values.put(ContentContract.ContentData.REQUEST_URL, "http://old")
        values.put(ContentContract.ContentData.JSON_CONTENT, "{}")
        // 8L * 24 * 3600 * 1000 is 691,200,000 ms, so this row is dated eight days before now.
        values.put(ContentContract.ContentData.TIMESTAMP, System.currentTimeMillis() - 8L * 24 * 3600 * 1000)
        val inserted = app.contentResolver.insert(ContentContract.ContentData.CONTENT_URI, values)!!
        // A returned URI that differs from the table URI shows insert hands back a URI for the new
        // row.
        assertNotEquals(ContentContract.ContentData.CONTENT_URI, inserted)
        values.put(ContentContract.ContentData.REQUEST_URL, "http://new")
        // Without TIMESTAMP, the second row's time is left to the provider or table, and the test
        // expects that row to survive collection as fresh.
        values.remove(ContentContract.ContentData.TIMESTAMP)
        app.contentResolver.insert(ContentContract.ContentData.CONTENT_URI, values)
        val image = File(app.filesDir, "old.png").apply { writeText("png") }
        val imageValues = ContentValues()
        imageValues.put(ImageContract.ImageEntry.IMAGE_URL, "http://old.png")
        imageValues.put(ImageContract.ImageEntry.IMAGE_LOCAL_PATH, image.absolutePath)
        imageValues.put(ImageContract.ImageEntry.TIMESTAMP, System.currentTimeMillis() - 8L * 24 * 3600 * 1000)
        app.contentResolver.insert(ImageContract.ImageEntry.CONTENT_URI, imageValues)
        // After collection, the eight-day-old image file must be deleted, and only the content row
        // without an explicit old timestamp may remain.
        binder.collectGarbage()
        assertFalse(image.exists())
        val left = app.contentResolver.query(ContentContract.ContentData.CONTENT_URI, arrayOf("request_url"), null, null, null)!!.use {
            // The sequence reads request_url row by row and ends when moveToNext returns false,
            // giving the list of remaining URLs.
            generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
        }
        assertEquals(listOf("http://new"), left)
    }

    @Test
    fun deletingPdfRowDeletesItsFile() {
        val file = File(app.filesDir, "page.pdf")
        file.writeText("%PDF")
        val values = ContentValues()
        values.put(PdfContract.PdfEntry.PDF_URL, "http://127.0.0.1:18080/p.pdf")
        values.put(PdfContract.PdfEntry.PDF_FILE_PATH, file.absolutePath)
        app.contentResolver.insert(PdfContract.PdfEntry.CONTENT_URI, values)
        // The row is selected by its file path, and the file on disk must be removed with it.
        app.contentResolver.delete(PdfContract.PdfEntry.CONTENT_URI, PdfContract.PdfEntry.PDF_FILE_PATH + " = ?", arrayOf(file.absolutePath))
        assertFalse(file.exists())
    }
}
