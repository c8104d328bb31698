/*
 * Stateless helpers used across the app. The image URL builders all funnel into buildUrlForImage,
 * which appends a size query parameter. The file name helpers derive a stable path from the sha512
 * of a URL, and createPdfThumbnail renders a downloaded PDF's first page and records the file
 * through the PDF content provider. today and autoDownloadDidAlreadyRun meet in the
 * AUTO_DOWNLOAD_DATE preference.
 */
package elnevo.interred.de.apppublishing.utils

import android.content.ContentValues
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.preference.PreferenceManager
import android.util.Log
import android.util.TypedValue
import appublishingnewsv2.interred.de.datalibrary.data.DataObjectContentRefactored
import appublishingnewsv2.interred.de.datalibrary.data.DataObjectRefactored
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract
import elnevo.interred.de.apppublishing.utils.contracts.PdfContract
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Helpers shared by the screens and the service: devices, image URLs, local file names and PDF thumbnails. */
@Suppress("DEPRECATION")
object AppUtils {

    /** The size the server scales page images to when the largest texture is asked for. */
    private const val MAX_TEXTURE_SIZE = "2048"
    private const val ORIGINAL_SIZE = "original"
    const val AUTO_DOWNLOAD_DATE = "auto_download_date"

    /** The value the config stored under key in the URL table, or null. */
    fun getStoredUrl(context: Context, key: String): String? =
            context.contentResolver.query(ConfigContract.UrlEntry.CONTENT_URI, null, "KEY = ?", arrayOf(key), null)?.use {
                // Only the first matching row counts; no row, or a null cursor from the query,
                // yields null.
                if (it.moveToFirst()) it.getString(it.getColumnIndex("VALUE")) else null
            }

    /**
     * A smallest width of 600 dp or more counts as a tablet, in either orientation.
     */
    fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600

    fun isNetworkOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // False when there is no connectivity service or no active network.
        return manager?.activeNetworkInfo?.isConnected == true
    }

    fun buildUrlForImage(context: Context, url: String, requestedResolution: String, onlyScale: Boolean): String {
        // Parameters are appended, so an existing query survives: "/img/a.jpg?id=5" with "2048"
        // and onlyScale gives "/img/a.jpg?id=5&size=2048&scale=true".
        val builder = Uri.parse(url).buildUpon().appendQueryParameter("size", requestedResolution)
        if (onlyScale) {
            builder.appendQueryParameter("scale", "true")
        }
        return builder.build().toString()
    }

    fun buildUrlForImageInOriginalSize(context: Context, url: String): String =
            buildUrlForImage(context, url, ORIGINAL_SIZE, false)

    fun buildUrlForImageWithBaseUrlInOriginalSize(context: Context, url: String, baseUrl: String): String =
            buildUrlForImageInOriginalSize(context, NetworkUtils.buildNetworkUri(baseUrl, url).toString())

    fun buildUrlForImageWithMaxTextureSize(context: Context, url: String, onlyScale: Boolean): String =
            buildUrlForImage(context, url, MAX_TEXTURE_SIZE, onlyScale)

    /** True when the auto download already finished today. */
    fun autoDownloadDidAlreadyRun(context: Context): Boolean =
            PreferenceManager.getDefaultSharedPreferences(context).getString(AUTO_DOWNLOAD_DATE, "") == today()

    /**
     * Year-month-day with zero padding in the device's time zone, so the value changes at local
     * midnight.
     */
    fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN).format(Date())

    /**
     * Multiplies by the screen density and truncates: 16 dp at density 2.75 gives 44, and 10 dp at
     * 1.33 gives 13.
     */
    fun dp2px(resources: Resources, dp: Int): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()

    @Throws(NoSuchAlgorithmException::class)
    fun sha512(input: String): String {
        val digest = MessageDigest.getInstance("SHA-512").digest(input.toByteArray(Charsets.UTF_8))
        // The 64 digest bytes become 128 lowercase hex characters; %02x formats a negative byte as
        // its unsigned value, so each byte gives exactly two characters.
        return digest.joinToString("") { String.format("%02x", it) }
    }

    fun deleteFile(path: String): Boolean = File(path).delete()

    fun findContentObjectByType(dataObject: DataObjectRefactored, type: Int): DataObjectContentRefactored? =
            dataObject.children?.firstOrNull { it.type == type }?.content

    /** The path of the file the URL is stored in: the sha512 of the URL plus its extension, inside dir. */
    @Throws(NoSuchAlgorithmException::class)
    fun getRandomTempFileWithoutCreating(url: String, dir: String): String {
        val name = Uri.parse(url).lastPathSegment ?: ""
        // The extension keeps its dot and starts at the last one: "page.1.pdf" gives ".pdf", and a
        // name without a dot gives none; the query is not part of the segment.
        val extension = if (name.contains('.')) name.substring(name.lastIndexOf('.')) else ""
        return File(dir, sha512(url) + extension).absolutePath
    }

    @Throws(NoSuchAlgorithmException::class)
    fun getRandomTempFile(shortUrl: String, dir: String): String? {
        val file = File(getRandomTempFileWithoutCreating(shortUrl, dir))
        return try {
            // createNewFile returns false for an existing file, hence the exists check first; null
            // means the file neither exists nor could be made.
            if (file.exists() || file.createNewFile()) file.absolutePath else null
        } catch (e: java.io.IOException) {
            null
        }
    }

    /** Renders the first page of the PDF into a PNG beside it and records both in pdf_data. */
    fun createPdfThumbnail(localPath: String, url: String, context: Context) {
        // The PNG sits beside the PDF with .png appended, so "a.pdf" becomes "a.pdf.png".
        val thumbnail = File("$localPath.png")
        try {
            PdfRenderer(ParcelFileDescriptor.open(File(localPath), ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
                renderer.openPage(0).use { page ->
                    val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                    // The renderer draws only the page content, so without the white fill empty
                    // areas would stay transparent in the PNG.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    FileOutputStream(thumbnail).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
        } catch (e: Exception) {
            Log.e("AppUtils", "No thumbnail for $localPath: $e")
        } catch (e: LinkageError) {
            // hosts without the platform's PDF library (Robolectric) cannot render; the PDF is still recorded
            Log.e("AppUtils", "No PDF renderer for $localPath: $e")
        }
        // The row is inserted even when rendering failed; the thumbnail column is then "" unless a
        // PNG already exists at that path.
        val values = ContentValues()
        values.put(PdfContract.PdfEntry.PDF_URL, url)
        values.put(PdfContract.PdfEntry.PDF_FILE_PATH, localPath)
        values.put(PdfContract.PdfEntry.PDF_THUMBNAIL_URL, if (thumbnail.exists()) thumbnail.absolutePath else "")
        context.contentResolver.insert(PdfContract.PdfEntry.CONTENT_URI, values)
    }
}
