/*
 * Runs two network jobs on one background thread shared by all instances. One fetches the
 * logged-in user's permissions and regions; the other downloads the current issue for offline
 * reading. Both read login and region data from UserConfigurationManager and build their URLs with
 * configUrl from stored configuration. The permission fetch writes regions to the database and
 * preferences and reports through a Handler message. The auto download saves files, image rows and
 * a content row, then records today's date and reports through its LiveData fields. Because the
 * executor is single-threaded, a queued job waits for the one before it.
 */
package elnevo.interred.de.apppublishing.utils.viewModel

import android.app.Application
import android.content.ContentValues
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.preference.PreferenceManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import appublishingnewsv2.interred.de.datalibrary.data.RegionData
import appublishingnewsv2.interred.de.datalibrary.database.standard.DatabaseStandard
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityRegion
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityUser
import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.JSONParser
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.ProgressPublisher
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.contracts.ContentContract
import elnevo.interred.de.apppublishing.utils.contracts.ImageContract
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors

/** ContentService's network work that is not an issue-queue step: the user's permissions and the daily auto download. */
@Suppress("DEPRECATION")
class ContentServiceViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * These values are posted from the background thread, so an observer may see only the latest
     * of several quick updates; this one carries the progress text of each file download.
     */
    val autodownloadProgress = MutableLiveData<String>()
    val autoDownloadError = MutableLiveData<Boolean>()
    val autodownloadSuccess = MutableLiveData<Boolean>()
    private val app = application

    /** True once today's auto download has run, and while it runs. */
    fun autodownloadAllreadyRan(context: android.content.Context): Boolean = autoDownloadRunning || AppUtils.autoDownloadDidAlreadyRun(context)

    /** The URL stored under key, resolved against baseUrl or else the stored base URL. */
    private fun configUrl(key: String, baseUrl: String? = null): String {
        // A stored value that already starts with http is used as it is; any other value is a path
        // joined to the base. The base falls back from the argument to the stored base URL and
        // then to the built-in one.
        val value = AppUtils.getStoredUrl(app, key) ?: ""
        val base = baseUrl ?: AppUtils.getStoredUrl(app, "base") ?: app.getString(R.string.base_url)
        return if (value.startsWith("http")) value else NetworkUtils.buildNetworkUri(base, value).toString()
    }

    /** Asks the server for the logged-in user's permissions and regions; answers the handler with what 0 and "data", or with what 1 and no data. */
    fun fetchPermissionsFromRemote(handler: Handler) {
        // All of the work, the database transaction included, runs off the main thread; the
        // handler decides which thread processes the answer.
        executor.execute {
            val message = Message.obtain()
            try {
                // The login is read from preferences, with empty strings when none is stored. A
                // missing "permissions" array throws and counts as a failure, while "regions" is
                // optional.
                val answer = JSONObject(NetworkUtils.loadJsonFromRemote(configUrl("permissions"), "POST", false, hashMapOf(
                        "username" to UserConfigurationManager.getProperty(app, "username_set", ""),
                        "password" to UserConfigurationManager.getProperty(app, "password_hash", ""))))
                val permissions = answer.getJSONArray("permissions")
                val keys = ArrayList((0 until permissions.length()).map { permissions.getString(it) })
                val regions = answer.optJSONArray("regions")
                val entities = ArrayList<EntityRegion>()
                val allRegions = ArrayList<RegionData>()
                // Region ids are assigned by position starting at 1. A region's permissions are
                // stored as one comma-joined string, which getAllowedRegions in
                // MainActivityViewModel splits again: ["a","b"] is stored as "a,b".
                for (i in 0 until (regions?.length() ?: 0)) {
                    val region = regions!!.getJSONObject(i)
                    val allowed = region.getJSONArray("permissions")
                    entities.add(EntityRegion(i + 1, region.getString("name"), region.getString("url"), region.optString("search_url"),
                            (0 until allowed.length()).joinToString(",") { allowed.getString(it) }))
                    allRegions.add(RegionData(region.getString("name"), region.getString("url"), region.optString("search_url")))
                }
                // The delete and insert run in one transaction, so a failure inside it rolls back
                // to the old regions.
                val database = DatabaseStandard.getInstance(app)!!
                // The previous selection is read before the regions are replaced so it can be
                // matched by name; when its name is not among the new regions, the user's row is
                // left as it was.
                val selected = UserConfigurationManager.getTarget(app)
                database.runInTransaction {
                    database.daoRegions().deleteAll()
                    database.daoRegions().insert(entities)
                    // the user's row names the selected region under its new id
                    entities.firstOrNull { it.name == selected }?.let { database.daoUser().insertUser(EntityUser(0, it.id)) }
                }
                // The plain region list goes to preferences only after the database commit.
                UserConfigurationManager.setPropertySerializable(app, "all_regions", allRegions)
                val data = Bundle()
                data.putSerializable("data", keys)
                message.data = data
            } catch (e: Exception) {
                // what defaults to 0, so only a failure sets it; the message then carries no data
                // bundle.
                message.what = 1
            }
            handler.sendMessage(message)
        }
    }

    /** Downloads the newest issue with all its pages, once a day. */
    fun autoDownload() {
        // The flag is set before the job is queued, so autodownloadAllreadyRan already reports
        // true while the job waits behind other work on the shared executor; the finally block
        // clears it on every outcome.
        autoDownloadRunning = true
        executor.execute {
            try {
                // When no region is stored the value is null and the cast throws, which ends in
                // autoDownloadError like any other failure.
                val region = UserConfigurationManager.getPropertySerializable(app, "user_selected_region") as RegionData
                val issueUrl = configUrl("current_issue", region.currSchemeAndHost)
                val json = NetworkUtils.loadJsonFromRemote(issueUrl, app.getString(R.string.server_preferred_request_method), false)
                // The pages are the children of the first child of the parsed issue. A null parse
                // result or an empty child list throws and counts as a failure, while null page
                // children give an empty list.
                val pages = JSONParser.transformJsonToDataObject(json)!!.dataObject!!.children!![0].children ?: arrayListOf()
                // Never reports cancellation, so each file download runs to the end.
                val publisher = object : ProgressPublisher {
                    override fun hasBeenCancelled() = false
                    override fun publishProgress(progress: String, isFirst: Boolean) = autodownloadProgress.postValue(progress)
                }
                for (page in pages) {
                    // Pages without a content object of type 11 are skipped.
                    val url = AppUtils.findContentObjectByType(page, 11)?.url ?: continue
                    val remoteUrl = NetworkUtils.buildNetworkUri(region.currSchemeAndHost, url).toString()
                    // PDF pages are stored together with a thumbnail. Every other file is fetched
                    // in original size and registered in the image table under the sized URL, so a
                    // later lookup by that URL finds the local copy.
                    if (url.endsWith(".pdf")) {
                        val localPath = AppUtils.getRandomTempFileWithoutCreating(remoteUrl, app.filesDir.absolutePath)
                        NetworkUtils.writeFromRemoteToFile(remoteUrl, File(localPath), publisher)
                        AppUtils.createPdfThumbnail(localPath, remoteUrl, app)
                    } else {
                        val sizedUrl = AppUtils.buildUrlForImageInOriginalSize(app, remoteUrl)
                        val localPath = AppUtils.getRandomTempFileWithoutCreating(sizedUrl, app.filesDir.absolutePath)
                        NetworkUtils.writeFromRemoteToFile(sizedUrl, File(localPath), publisher)
                        val values = ContentValues()
                        values.put(ImageContract.ImageEntry.IMAGE_URL, sizedUrl)
                        values.put(ImageContract.ImageEntry.IMAGE_LOCAL_PATH, localPath)
                        app.contentResolver.insert(ImageContract.ImageEntry.CONTENT_URI, values)
                    }
                }
                // The issue JSON is stored only after every page has been written, under the URL
                // it was read from; if any page fails, no content row is inserted.
                val values = ContentValues()
                values.put(ContentContract.ContentData.REQUEST_URL, issueUrl)
                values.put(ContentContract.ContentData.JSON_CONTENT, json)
                app.contentResolver.insert(ContentContract.ContentData.CONTENT_URI, values)
                // Written only on success, so a failed run leaves the stored date unchanged.
                PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AppUtils.AUTO_DOWNLOAD_DATE, AppUtils.today()).apply()
                autodownloadSuccess.postValue(true)
            } catch (e: Exception) {
                autoDownloadError.postValue(true)
            } finally {
                autoDownloadRunning = false
            }
        }
    }

    companion object {
        /**
         * Shared by every instance, so jobs from different view models run one after another.
         */
        private val executor = Executors.newSingleThreadExecutor()
        @Volatile
        private var autoDownloadRunning = false
    }
}
