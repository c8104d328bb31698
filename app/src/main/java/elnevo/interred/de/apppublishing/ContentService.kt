/*
 * Runs as a bound service that loads the app configuration, logs users in, refreshes permissions
 * and downloads whole issues page by page for offline reading. Clients call it through the binder
 * built in init. Each long operation runs as an AsyncTask on the shared thread pool and reports
 * back through a small Handler subclass; the handler holds the service weakly and forwards each
 * result to a private callback. Issue downloads share mutable state: downloadsInQueue keyed by
 * issue URL in insertion order, urlOfRunningDownload as the one active issue, and the counters
 * that drive a single progress notification. Config results are written into content providers and
 * DAOs, and the outcome of each step is sent out as a local broadcast.
 */
package elnevo.interred.de.apppublishing

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.util.Log
import android.util.Pair
import androidx.core.app.NotificationCompat
import androidx.core.util.component1
import androidx.core.util.component2
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import elnevo.interred.de.apppublishing.dagger.DaggerWrapper
import elnevo.interred.de.apppublishing.tasks.AsyncConfigLoaderTask
import elnevo.interred.de.apppublishing.tasks.AsyncGeometryLoaderTask
import elnevo.interred.de.apppublishing.tasks.AsyncJsonLoaderTask
import elnevo.interred.de.apppublishing.tasks.AsyncLoginTask
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.ImageLoader
import elnevo.interred.de.apppublishing.utils.JSONParser
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.TopicsManager
import elnevo.interred.de.apppublishing.utils.TrackingManager
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract
import elnevo.interred.de.apppublishing.utils.contracts.ContentContract
import elnevo.interred.de.apppublishing.utils.contracts.ImageContract
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataBuyProduct
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataIssueDownloadProgress
import elnevo.interred.de.apppublishing.utils.liveData.PdfItemLiveData
import elnevo.interred.de.apppublishing.utils.viewModel.ContentServiceViewModel
import appublishingnewsv2.interred.de.datalibrary.data.AdObject
import appublishingnewsv2.interred.de.datalibrary.data.DataObjectRefactored
import appublishingnewsv2.interred.de.datalibrary.data.RegionData
import appublishingnewsv2.interred.de.datalibrary.data.ResponseObject
import appublishingnewsv2.interred.de.datalibrary.database.standard.DatabaseStandard
import appublishingnewsv2.interred.de.datalibrary.database.standard.EntityGeneralConfig
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityAd
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityContent
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityFeature
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityFeatureConfig
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityHtAccess
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityPermission
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityPushScreen
import java.io.File
import java.lang.ref.WeakReference
import java.net.Authenticator
import java.net.PasswordAuthentication
import java.security.NoSuchAlgorithmException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.plus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements CoroutineScope so that onDestroy can cancel coroutineScope. Because this is a
 * LifecycleService, the service itself is the LifecycleOwner that the LiveData observers in
 * startAutoDownload are bound to. It is also the owner whose observers updateNotification removes
 * from PdfItemLiveData.
 */
class ContentService : LifecycleService(), CoroutineScope {
    /**
     * Filled by the injection in onCreate before super.onCreate runs. getConfigFromRemote,
     * onRemoteConfigChecksumRequest and issueDownloaded read it, while other methods fetch the
     * database through DatabaseStandard.getInstance instead.
     */
    @Inject
    lateinit var database: DatabaseStandard
    /**
     * One-based position of the running issue among issueDownloadTotal.
     * startNextIssueDownloadInQueue raises it once per issue it starts and resets both counters to
     * 0 when the queue is empty. With 3 issues queued, the second one started shows " 2/3" in the
     * notification title.
     */
    private var currentIssueDownload = 0
    /**
     * Raised by every addDownloadToQueue call and lowered by cancelDownload. It is only read for
     * the notification title, which shows a position only when this is greater than 1.
     */
    private var issueDownloadTotal = 0
    /**
     * Adding Job() replaces the SupervisorJob that MainScope carries, because both are context
     * elements under the Job key. This gives onDestroy a single Job to cancel.
     */
    private val coroutineScope = MainScope() + Job()
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    /**
     * The LifecycleService super call must stay. It moves the lifecycle to started, and LiveData
     * observers registered with this service only receive values while their owner is at least
     * started.
     */
    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return mBinder
    }

    /**
     * Injection runs before super.onCreate, so database is set before any lifecycle callback can
     * use it. The !! throws a NullPointerException and aborts service creation if no component is
     * returned.
     */
    override fun onCreate() {
        DaggerWrapper.getComponent(application)!!.inject(this)
        contentServiceViewModel = ContentServiceViewModel(application)
        super.onCreate()
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it. The
     * download queue and counters live only in memory, so they are lost in that case.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        return START_NOT_STICKY
    }

    /**
     * The notification currently shown for a download. updateNotification returns at once while
     * this is null, so nulling it after a final "done" or "error" notification keeps later calls
     * from overwriting that message.
     */
    private var mNotification: Notification? = null
    /**
     * Page total of the running issue; -1 means no issue is running or the last one just finished.
     * startNextIssueDownloadInQueue sets it from downloadTotalCounts, and when an issue finishes
     * updateNotification resets it to -1.
     */
    private var totalPagesOfCurrentDownload: Int = -1
    /**
     * Pages counted for the running issue, or -1 after a reset. handlePageDownloaded turns -1 into
     * 0 before it increments, so the first finished page makes it 1.
     */
    private var itemDownloadCounter = -1
    /**
     * Queue key of the issue being downloaded. While it is non-null, startNextIssueDownloadInQueue
     * starts nothing, which keeps downloads to one issue at a time.
     */
    private var urlOfRunningDownload: String? = null
    /**
     * A LinkedHashMap, so the first key is the oldest queued issue and the next one to start. Each
     * value lists (local path, remote URL) pairs. A finished page's slot is set to null rather
     * than removed, so the pageIndex each handler was created with stays valid.
     */
    private val downloadsInQueue = LinkedHashMap<String, ArrayList<Pair<String, String>?>>()
    /**
     * Total page count per queued issue. For a resumed issue it includes pages already on disk, so
     * progress can start above zero, as startNextIssueDownloadInQueue computes it.
     */
    private val downloadTotalCounts = HashMap<String, Int>()
    /**
     * Created in onCreate. It runs the automatic download and the permission fetch, and it exposes
     * the LiveData that startAutoDownload observes.
     */
    private lateinit var contentServiceViewModel: ContentServiceViewModel
    /**
     * Forwards every message, whatever its code, to updatePermissions. The weak reference lets the
     * service be collected while a message is pending; once that happens the message is dropped.
     */
    internal class PermissionsHandler(mParent: ContentService) : Handler() {
        private val parent = WeakReference(mParent)
        override fun handleMessage(msg: Message) {
            parent.get()?.updatePermissions(msg)
            super.handleMessage(msg)
        }
    }

    /**
     * Routes a login task's result by message code to the success, error or progress callback. Any
     * other code is ignored, and nothing happens if the service has already been collected.
     */
    internal class LoginHandler (mParent: ContentService) : Handler() {
        private val parent = WeakReference(mParent)
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            parent.get()?.let{ service->
                when (msg.what) {
                    567 -> service.onLoginSuccess(msg.data)
                    786 -> service.onLoginError(msg.data)
                    412 -> service.onLoginProgress(msg.data)
                }
            }
        }

    }

    /**
     * Built in init and shared by the config, login, issue JSON and geometry tasks, so these
     * requests queue behind one another once all pool threads are busy.
     */
    private val mThreadPoolExecutor: ThreadPoolExecutor
    /**
     * Built in init. onBind returns it unchanged to every client.
     */
    private val mBinder: ContentServiceInterface.Stub
    /**
     * Code 67 passes the message to issueDownloaded and code 563 to downloadError; any other code
     * is ignored.
     */
    internal class GeometryHandler(parent: ContentService) : Handler() {
        private val parent = WeakReference(parent)
        override fun handleMessage(msg: Message) {
            if (msg.what == 67) {
                parent.get()?.issueDownloaded(msg)
            } else if (msg.what == 563) {
                parent.get()?.downloadError(msg)
            }
            super.handleMessage(msg)
        }
    }

    /**
     * Used by fetchIssueFromRemote. Code 67 means the issue JSON arrived and starts the geometry
     * request for it. Code 563 reports the failure through downloadError.
     */
    internal class IssueDownloadHandler(parent: ContentService) : Handler() {
        private val parent = WeakReference(parent)
        override fun handleMessage(msg: Message) {
            if (msg.what == 67) {
                parent.get()?.issueDownloadedAndFetchGeometry(msg)
            } else if (msg.what == 563) {
                parent.get()?.downloadError(msg)
            }
            super.handleMessage(msg)
        }
    }

    /**
     * url is the queue key of the issue, not the image address. Code 200 stores the image and
     * advances the issue, and code 300 fails the whole issue. Any other code only triggers the
     * cleanup below, so the issue neither advances nor fails.
     */
    internal class BitmapHandler(parent: ContentService, private val url: String, private val pageIndex: Int) : Handler() {
        private val parent = WeakReference(parent)
        override fun handleMessage(msg: Message) {
            if (msg.what == 200) {
                parent.get()?.saveBitmap(msg, url, pageIndex)
            }
            if (msg.what == 300) {
                parent.get()?.handlePageDownloaded(false, pageIndex)
            }
            // Runs for every message, so the finished loader is pruned from ImageLoader's task
            // list whatever the outcome.
            parent.get()?.cleanUpSpawnedTasks()
            super.handleMessage(msg)
        }
    }

    /**
     * Unlike BitmapHandler, any code other than 67 counts as a failed page and ends the issue's
     * download.
     */
    internal class PdfHandler(parent: ContentService, private val url: String, private val pageIndex: Int) : Handler() {
        private val parent = WeakReference(parent)
        override fun handleMessage(msg: Message) {
            if (msg.what == 67) {
                parent.get()?.handlePdfDownloadDone(msg, url, pageIndex)
            } else {
                parent.get()?.handlePageDownloaded(false, pageIndex)
            }
            parent.get()?.cleanUpSpawnedTasks()
            super.handleMessage(msg)
        }
    }

    /**
     * wasChecksumRequest chooses between two ways of reading a code-0 payload: only its header
     * checksum, which goes to onRemoteConfigChecksumRequest, or the full config, which goes to
     * onConfigLoadingSuccess. Code 1 is always an error.
     */
    internal class ConfigHandler(parent: ContentService, private val wasChecksumRequest: Boolean) : Handler() {
        private val mParent = WeakReference(parent)
        override fun handleMessage(msg: Message) {
            if (msg.what == 0) {
                val config = msg.data.getString("CONFIG_PAYLOAD")
                // In the checksum path, if the JSON, its header or the checksum is missing, the
                // exception is only printed. Nothing is forwarded, so no reload starts and no
                // broadcast is sent.
                if (wasChecksumRequest) {
                    var jsonObject: JSONObject? = null
                    try {
                        jsonObject = JSONObject(config)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    if (jsonObject != null) {
                        var header: JSONObject? = null
                        try {
                            header = jsonObject.getJSONObject("header")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        if (header != null) {
                            var checksum: String? = null
                            try {
                                checksum = header.getString("checksum")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                            if (checksum != null) {
                                mParent.get()?.onRemoteConfigChecksumRequest(checksum)
                            }
                        }
                    }
                } else {
                    // A missing payload becomes "". onConfigLoadingSuccess then fails to parse it,
                    // stores nothing and still broadcasts CONFIG_SUCCESS.
                    val configHelper = config ?: ""
                    mParent.get()?.onConfigLoadingSuccess(configHelper)
                }
            } else if (msg.what == 1) {
                // The code stays -1 when the message has no data. A CONFIG_CONNECTION_ERROR key
                // takes precedence and maps to 417; otherwise the CONFIG_ERROR int is used,
                // defaulting to -1.
                var code = -1
                val data = msg.data
                if (data != null) {
                    code = when {
                        data.containsKey("CONFIG_CONNECTION_ERROR") -> 417
                        else -> data.getInt("CONFIG_ERROR", -1)
                    }
                }
                mParent.get()?.onConfigLoadingError(code)
            }
            super.handleMessage(msg)
        }
    }

    /**
     * Receives the result of a geometry request. Only code 67 is handled; other codes are dropped
     * without calling downloadError, so that issue is neither stored nor queued.
     */
    internal class GeometryFetchedHandler(parent: ContentService) : Handler() {
        private val parent = WeakReference(parent)
        override fun handleMessage(msg: Message) {
            if (msg.what == 67) {
                parent.get()?.issueDownloaded(msg)
            }
            super.handleMessage(msg)
        }

    }

    /**
     * A URL without an http prefix is first made absolute with the selected region's scheme and
     * host, so callers can pass either form. The result is true for the running issue and for
     * waiting ones alike. Without a stored RegionData, the URL is looked up exactly as given.
     */
    fun isDownloadRunning(mUrl: String): Boolean{
        var url: String = mUrl
        if(!url.startsWith("http")){
            val regionData = UserConfigurationManager.getPropertySerializable(this, "user_selected_region")
            if(regionData is RegionData){
                url = NetworkUtils.buildNetworkUri(regionData.currSchemeAndHost, url).toString()
            }
        }
        return downloadsInQueue.containsKey(url)
    }

    /**
     * Failure is reported for the URL as the caller passed it, before it is made absolute, so
     * LiveData observers see the same key they used.
     */
    private fun cancelDownload(mUrl: String){
        AccessorLiveDataIssueDownloadProgress.downloadFailed(mUrl)
        var url = mUrl
        val regionData = UserConfigurationManager.getPropertySerializable(this, "user_selected_region")
        if(regionData is RegionData) {
            if (!mUrl.startsWith("http")) {
                url = NetworkUtils.buildNetworkUri(regionData.currSchemeAndHost, mUrl).toString()
            }
        }
        // If the cancelled issue is the running one, only its state is cleared. When its in-flight
        // page loader reports back, startDownloadOfNextPage finds no running key and starts the
        // next waiting issue.
        removeDownloadFromQueueWithUrl(url)
        //when this is the only download, cancel notification aswell. otherwise next download will start
        if(downloadsInQueue.isEmpty()){
            val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(NOTIFICATION_ID)
        }
        // Runs even when the URL was not in the queue. The notification title only uses this value
        // while more than one issue is counted.
        issueDownloadTotal--
    }

    /**
     * Finished tasks are gathered first and removed afterwards. Removing inside the loop would
     * change the list while it is being iterated.
     */
    fun cleanUpSpawnedTasks(){
        val toRemove = ArrayList<AsyncTask<*,*,*>>()
        for(task: AsyncTask<*,*,*> in ImageLoader.getSpawnedTasks()){
            if(task.status == AsyncTask.Status.FINISHED){
                toRemove.add(task)
            }
        }
        ImageLoader.getSpawnedTasks().removeAll(toRemove)
    }

    /**
     * Rebuilds the missing-page list for an issue already stored locally. For each article whose
     * type-11 content has a URL, the image or PDF is looked for on disk, and only absent ones are
     * queued. Every article with a URL counts toward the total. With 20 such pages and 5 missing,
     * live data gets continueWith(20, 15, url) and the queue gets 5 pairs with a total of 20.
     */
    private fun resumeDownload(url: String){
        val regionData =  UserConfigurationManager.getPropertySerializable(this, "user_selected_region")
        var local_url = url
        val pairsToDownload = ArrayList<Pair<String, String>?>()
        var totalPagesToDownload = 0
        if(regionData is RegionData) {
            //fetch the stored issue and queue every page whose image or pdf is not present locally

            var issueJson: String = ""
            // Looks up the stored issue JSON by its absolute request URL, the same key
            // issueDownloaded stores it under.
            val projectionJson = arrayOf(ContentContract.ContentData.JSON_CONTENT)
            val selectionJSON = ContentContract.ContentData.REQUEST_URL+" = ?"
            if(!url.startsWith("http")){
               local_url = NetworkUtils.buildNetworkUri(regionData.currSchemeAndHost, url).toString()
            }
            val selectionArgsJSON = arrayOf(local_url)
            var cursor = contentResolver.query(ContentContract.ContentData.CONTENT_URI, projectionJson, selectionJSON, selectionArgsJSON, null)
            if(cursor != null){
                if(cursor.count > 0){
                    cursor.moveToFirst()
                    issueJson = cursor.getString(cursor.getColumnIndex(ContentContract.ContentData.JSON_CONTENT))
                }
                cursor.close()
            }
            if(issueJson != ""){
                // Pages are the children of the first root child. If that child has no children,
                // the empty list queues nothing.
                val entityObject: ResponseObject? = JSONParser.transformJsonToDataObject(issueJson)
                if(entityObject != null) {
                    val rootChildren = entityObject.dataObject?.children
                    if (rootChildren != null && rootChildren.size > 0) {
                        val articles = if(rootChildren.get(0)?.children != null ) rootChildren.get(0)?.children else ArrayList()
                        if(articles != null) {
                            for (article: DataObjectRefactored in articles) {
                                val imageContentObject = AppUtils.findContentObjectByType(article, 11)
                                val url = imageContentObject?.url
                                if (url != null && url != "") {
                                    var download = false
                                    if (!url.endsWith(".pdf")) {
                                        val projection = arrayOf(ImageContract.ImageEntry.IMAGE_LOCAL_PATH)
                                        val selection = ImageContract.ImageEntry.IMAGE_URL + " = ?"
                                        // The image table is keyed by the original-size URL built
                                        // against the region host. A row with an empty local path,
                                        // no row at all, or a path that is missing or is a
                                        // directory all mark the page for download.
                                        val sizedImageUrl = AppUtils.buildUrlForImageWithBaseUrlInOriginalSize(this, url, regionData.currSchemeAndHost)
                                        val selectionArgs = arrayOf(sizedImageUrl)
                                        cursor = contentResolver.query(ImageContract.ImageEntry.CONTENT_URI, projection, selection, selectionArgs, null)
                                        if (cursor != null) {
                                            if (cursor.count > 0) {
                                                cursor.moveToFirst()
                                                val localPath = cursor.getString(cursor.getColumnIndex(ImageContract.ImageEntry.IMAGE_LOCAL_PATH))
                                                if (localPath != "") {
                                                    val image = File(localPath)
                                                    //if the image does not exist on the filesystem, download it
                                                    if (!image.exists() || image.isDirectory) {
                                                        download = true
                                                    }
                                                } else {
                                                    download = true
                                                }
                                            } else {
                                                download = true
                                            }
                                            cursor.close()
                                        }
                                    }else{
                                        // For a PDF the expected file path is derived from the URL
                                        // without creating the file. A missing file marks the page
                                        // for download. If the hash algorithm is unavailable the
                                        // path stays null and the page is not queued.
                                        var tempPath: String? = null
                                        try {
                                            tempPath = AppUtils.getRandomTempFileWithoutCreating(url, applicationContext.filesDir.absolutePath)
                                        } catch (e: NoSuchAlgorithmException) {
                                            e.printStackTrace()
                                        }

                                        if(tempPath != null && !File(tempPath).exists()){
                                            download = true
                                        }
                                    }
                                    if (download) {
                                        if (url.endsWith(".pdf")) {
                                            // Queued PDF pairs hold (expected file path, absolute
                                            // URL). The expected path is derived again from the
                                            // absolute URL, which can differ from the path checked
                                            // above when the content URL was relative.
                                            var validPdfUrl: Uri = Uri.parse(url)
                                            val pdfUrl = validPdfUrl.toString()
                                            if(!pdfUrl.startsWith("http")){
                                                validPdfUrl = NetworkUtils.buildNetworkUri(regionData.currSchemeAndHost, url)
                                            }
                                            var tempPath = ""
                                            try {
                                                tempPath = AppUtils.getRandomTempFileWithoutCreating(validPdfUrl.toString(), filesDir.absolutePath)
                                            } catch (e: NoSuchAlgorithmException) {
                                            }
                                            val pair = Pair(tempPath, validPdfUrl.toString())
                                            pairsToDownload.add(pair)
                                        } else {
                                            // Image pairs hold (files directory, original-size
                                            // URL). tempPath only decides whether the page is
                                            // queued and is not stored in the pair.
                                            val validImageUrl = NetworkUtils.buildNetworkUri(regionData.currSchemeAndHost, url).toString()
                                            val sizedImageUrl = AppUtils.buildUrlForImageInOriginalSize(applicationContext, validImageUrl)
                                            var tempPath: String? = null
                                            try {
                                                val index = sizedImageUrl.indexOf("/")
                                                val shortUrl = sizedImageUrl.substring(index)
                                                tempPath = AppUtils.getRandomTempFile(shortUrl, filesDir.absolutePath)
                                            } catch (e: NoSuchAlgorithmException) {
                                                e.printStackTrace()
                                            }
                                            if (tempPath != null) {
                                                val pair = Pair(filesDir.absolutePath, sizedImageUrl)
                                                pairsToDownload.add(pair)
                                            }
                                        }
                                    }
                                    // Counted even when the page is already on disk, so the total
                                    // covers the whole issue and not only the missing part.
                                    totalPagesToDownload++
                                }
                            }
                        }
                    }
                }
            }
        }
        // An issue with nothing missing is not queued. The call below still runs so that any other
        // queued issue can start.
        if(pairsToDownload.size > 0){
            // Pages already present. This is what the progress starts from.
            val newTotal = totalPagesToDownload - pairsToDownload.size
            AccessorLiveDataIssueDownloadProgress.continueWith(totalPagesToDownload, newTotal, local_url)
            addDownloadToQueue(local_url, pairsToDownload, totalPagesToDownload)
        }
        startNextIssueDownloadInQueue()
    }

    /**
     * An issue is complete when every article counted from the stored JSON has its image or PDF on
     * disk. With no stored issue, articleCount stays -1 against 0 found and the result is false.
     * An issue with zero articles returns true. An article without type-11 content is counted but
     * can never be found, so it makes the issue incomplete.
     */
    fun checkIfIssueDownloadIsComplete(mUrl: String): Boolean{
        var url = mUrl
        var articleCount = -1
        val regionData =  UserConfigurationManager.getPropertySerializable(this, "user_selected_region")
        if(regionData is RegionData){
            if(!mUrl.startsWith("http")){
                url = NetworkUtils.buildNetworkUri(regionData.currSchemeAndHost, mUrl).toString()
            }
        }
        // Goes through the DAO rather than the content provider used by resumeDownload. The lookup
        // key is the same absolute request URL.
        val database = DatabaseStandard.getInstance(applicationContext)
        val entity = database?.daoContentTable()?.getOneEntityContentWithRequestUrl(url)
        var issueString = ""
        if(database != null && entity != null){
            issueString = entity.json ?: ""
        }
        var articleWithImageAlreadyAvailable = 0
        if(issueString != ""){
            val entityObject: ResponseObject? = JSONParser.transformJsonToDataObject(issueString)
            if(entityObject != null) {
                val rootChildren = entityObject.dataObject?.children
                val articles = if(rootChildren != null &&rootChildren.get(0)?.children != null ) rootChildren.get(0)?.children else ArrayList()
                if(articles != null) {
                    articleCount = articles.size
                    for (article: DataObjectRefactored in articles) {
                        val contentElement = AppUtils.findContentObjectByType(article, 11)
                        //an issue is complete only when every article's image or pdf is present locally
                        if (contentElement != null && contentElement.url != "" && regionData is RegionData) {
                            val url = contentElement.url
                            // Any URL ending in "pdf", with or without a dot, takes the PDF branch
                            // here.
                            if(!url.endsWith("pdf")) {
                                // The image may have been stored at the max-texture size or at the
                                // original size, so both URLs are checked. The first existing
                                // regular file counts the article once and ends the loop.
                                val possibleSizedUrls = arrayOf(
                                        AppUtils.buildUrlForImageWithMaxTextureSize(applicationContext, contentElement.url, true),
                                        AppUtils.buildUrlForImageWithBaseUrlInOriginalSize(applicationContext, contentElement.url, regionData.currSchemeAndHost))
                                val imageList = database?.daoImageTable()?.getMultipleEntityImageWithImageUrls(possibleSizedUrls)
                                if (imageList != null) {
                                    var leadArticleExist: Boolean
                                    for (image in imageList) {
                                        leadArticleExist = false
                                        val localPath = image.component3()
                                        if (localPath != "") {
                                            val file = File(localPath)
                                            if (file.exists() && !file.isDirectory) {
                                                articleWithImageAlreadyAvailable++
                                                leadArticleExist = true
                                                break
                                            }
                                        }
                                        if (leadArticleExist) {
                                            break
                                        }
                                    }
                                }
                            }else{
                                // The PDF path is derived the same way as when it was queued, from
                                // the absolute URL.
                                var validPdfUrl: Uri = Uri.parse(url)
                                val pdfUrl = validPdfUrl.toString()
                                if(!pdfUrl.startsWith("http")){
                                    validPdfUrl = NetworkUtils.buildNetworkUri(regionData.currSchemeAndHost, url)
                                }
                                var tempPath = ""
                                try {
                                    tempPath = AppUtils.getRandomTempFileWithoutCreating(validPdfUrl.toString(), filesDir.absolutePath)
                                } catch (e: NoSuchAlgorithmException) {
                                }
                                // Only a non-empty regular file counts as present. An empty or
                                // missing file leaves the article uncounted.
                                if (tempPath != "") {
                                    val file = File(tempPath)
                                    if (file.exists() && !file.isDirectory && file.length() > 0) {
                                        articleWithImageAlreadyAvailable++
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return articleWithImageAlreadyAvailable == articleCount
    }

    /**
     * Only String-to-String entries are copied, and an entry named offline_url is required;
     * without it the call returns and reports nothing. The issue JSON request is sent with the
     * htaccess credentials stored for the URL's base and with the copied map, and the result comes
     * back through IssueDownloadHandler.
     */
    fun fetchIssueFromRemote(map: Map<*,*>) {
        var jsonUrl = ""
        val headers =  HashMap<String, String>()
        if(map is HashMap<*,*>){
            val newMap = HashMap<String, String>()
            for(entry in map) {
                if(entry.key is String && entry.value is String)
                newMap.put(entry.key as String, entry.value as String)
            }
            val url: String = newMap.get("offline_url") ?: return
            jsonUrl = url
            //base url used to look up the htaccess credentials
            var htAccessBaseUrl = url
            if (jsonUrl.startsWith("http")) {
                if(jsonUrl.indexOf('/', 8) > -1) {
                    htAccessBaseUrl = jsonUrl.substring(0, jsonUrl.indexOf('/', 8))
                }
            } else {
                // A relative URL is made absolute with the region stored for the user in the
                // database, not the user_selected_region property used elsewhere. The full
                // absolute URL then serves as both request URL and credential key. With no region
                // found, jsonUrl stays relative.
                val database = DatabaseStandard.getInstance(this@ContentService)
                val user = database?.daoUser()?.getUserPlain()
                val regionId: Int = user?.selected_region ?: -1
                if(regionId > -1){
                    val instance = DatabaseStandard.getInstance(this@ContentService)
                    val region = instance?.daoRegions()?.getRegionById(regionId)
                    if(region != null) {
                        htAccessBaseUrl = NetworkUtils.buildNetworkUri(region.currSchemeAndHost, jsonUrl).toString()
                    }
                }
                jsonUrl = htAccessBaseUrl
            }
            val instance = DatabaseStandard.getInstance(applicationContext)
            // When a row exists for the base URL, username and password are passed to the loader
            // as header entries.
            val htAccess = instance?.daoHtAccessTable()?.getHtAccessByBaseUrl(htAccessBaseUrl)
            if(htAccess != null){
                headers["HT_ACCESS_USERNAME"] = htAccess.username
                headers["HT_ACCESS_PASSWORD"] = htAccess.password
            }
            if (jsonUrl != "") {
                val method = this@ContentService.getString(R.string.server_preferred_request_method)
                val handle = IssueDownloadHandler(this@ContentService)
                val loader = AsyncJsonLoaderTask(jsonUrl, method, headers, newMap, handle)
                loader.executeOnExecutor(mThreadPoolExecutor)
            }
        }else{
            // A map that is not a HashMap yields only the generic error path, which shows the
            // error notification when a download notification is active.
            downloadError(null)
        }
    }

    /**
     * maxSize of -1 or less shows the error notification; any other value updates progress.
     * Callers pass the current page total, so reaching it ends the issue. Nothing is shown while
     * mNotification is null, that is, when no download notification is active.
     */
    private fun updateNotification(maxSize: Int) {
        if (mNotification == null) {
            return
        }
        // The channel is created again on every update. Android updates the name and description
        // of an existing channel with the same ID.
        if(maxSize > -1) {
            val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            val mBuilder: NotificationCompat.Builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_HIGH
                val mChannel = NotificationChannel(CHANNEL_ID, applicationContext.getString(R.string.pdf_autodownload_notification_channel_title), importance)
                mChannel.description = applicationContext.getString(R.string.pdf_autodownload_notification_channel_description)
                manager?.createNotificationChannel(mChannel)
            }
            mBuilder.setSmallIcon(R.drawable.stat_download_arrow_active)
            mBuilder.priority = NotificationCompat.PRIORITY_HIGH
            // The position suffix appears only while more than one issue is counted, for example "
            // 2/3".
            val titleHelper = if (issueDownloadTotal > 1) {
                " $currentIssueDownload/$issueDownloadTotal"
            } else {
                ""
            }
            mBuilder.setContentTitle(this.applicationContext.getString(R.string.pdf_autodownload_notification_title) + titleHelper)
            mBuilder.setContentText("Seite $itemDownloadCounter von $totalPagesOfCurrentDownload heruntergeladen.")
            mNotification = mBuilder.build()
            if (manager != null) {
                manager.notify(NOTIFICATION_ID, mNotification)
                // Completion is detected when the counter reaches the total. handlePageDownloaded
                // calls this with the total after it increments, so the last page triggers it
                // while urlOfRunningDownload still names the finished issue.
                if (itemDownloadCounter == totalPagesOfCurrentDownload) {
                    //we took note of every downloaded item, so we can now remove the observer on PDf URLs
                    PdfItemLiveData.getInstance().removeObservers(this)
                    PdfItemLiveData.getInstance().clearValues()
                    totalPagesOfCurrentDownload = -1
                    itemDownloadCounter = -1
                    // After the counters are reset, the geometry request below uses the running
                    // URL with a bundle holding only URL. When it returns, issueDownloaded finds
                    // no "data" entry of its own from which to queue pages.
                    mBuilder.setSmallIcon(R.drawable.stat_sys_download_done_static)
                    // fetch the geometry of the finished issue, it is stored together with the issue
                    issueDownloadedAndFetchGeometry(urlOfRunningDownload ?: "")

                    mBuilder.setContentTitle("Download abgeschlossen")
                    mBuilder.setContentText("Die neue ePaper-Ausgabe steht ab sofort für Sie zur Verfügung.")
                    mBuilder.setStyle(NotificationCompat.BigTextStyle().bigText("Die neue ePaper-Ausgabe steht ab sofort für Sie zur Verfügung."))

                    mNotification = mBuilder.build()
                    manager.notify(NOTIFICATION_ID, mNotification)
                    // Leaving this null is what makes the follow-up call from
                    // startDownloadOfNextPage harmless. That call passes the counter, which is now
                    // -1, and would otherwise show the error notification.
                    mNotification = null
                }
            }
        }else{
            // The error path resets the page counters, but removing the issue from the queue is
            // left to the caller.
            totalPagesOfCurrentDownload = -1
            itemDownloadCounter = -1
            val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            val mBuilder: NotificationCompat.Builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_HIGH
                val mChannel = NotificationChannel(CHANNEL_ID, applicationContext.getString(R.string.pdf_autodownload_notification_channel_title), importance)
                mChannel.description = applicationContext.getString(R.string.pdf_autodownload_notification_channel_description)
                manager?.createNotificationChannel(mChannel)
            }
            mBuilder.priority = NotificationCompat.PRIORITY_HIGH
            mBuilder.setSmallIcon(R.drawable.stat_sys_download_done_static)
            mBuilder.setContentTitle("Download Fehler")
            mBuilder.setContentText("Der Download der Ausgabe konnte nicht abgeschlossen werden. Bitte versuchen Sie es erneut.")
            mBuilder.setStyle(NotificationCompat.BigTextStyle().bigText("Der Download der Ausgabe konnte nicht abgeschlossen werden. Bitte versuchen Sie es erneut."))
            mNotification = mBuilder.build()
            manager?.notify(NOTIFICATION_ID, mNotification)
            mNotification = null
        }
    }

    /**
     * Runs only when automatic download is enabled in the user configuration and the view model
     * reports that it has not run yet. The notification is set up before autoDownload is called,
     * so the observers below can update it.
     */
    private fun startAutoDownload(){
        //entry point for the automatic download, runs only if it is enabled and has not run yet

        if(UserConfigurationManager.getAutoDownloadActive(this.applicationContext)) {
            if(!contentServiceViewModel.autodownloadAllreadyRan(this)) {
                val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                val mBuilder: NotificationCompat.Builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The user-visible name of the channel.
                    val name: CharSequence = applicationContext.getString(R.string.pdf_autodownload_notification_channel_title)
                    // The user-visible description of the channel.
                    val description = applicationContext.getString(R.string.pdf_autodownload_notification_channel_description)
                    val importance = NotificationManager.IMPORTANCE_LOW
                    val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
                    // Configure the notification channel.
                    mChannel.description = description
                    manager?.createNotificationChannel(mChannel)
                }
                mBuilder.setSmallIcon(R.drawable.stat_download_arrow_active)
                mBuilder.priority = NotificationCompat.PRIORITY_LOW
                mBuilder.setContentTitle(this.applicationContext.getString(R.string.pdf_autodownload_notification_title))
                mBuilder.setTicker(this.applicationContext.getString(R.string.pdf_autodownload_notification_ticker_text))
                mBuilder.setOnlyAlertOnce(true)
                mNotification = mBuilder.build()
                manager?.notify(NOTIFICATION_ID, mNotification)

                // The observers are bound to the service lifecycle and reuse the same builder and
                // manager, so each progress text replaces the content of the one notification ID.
                contentServiceViewModel.autodownloadProgress.observe(this, Observer { progress ->
                    mBuilder.setContentText(progress)
                    mNotification = mBuilder.build()
                    manager?.notify(NOTIFICATION_ID, mNotification)
                })
                // Error and success both swap in the finished icon and null mNotification, which
                // stops updateNotification from overwriting the final message.
                contentServiceViewModel.autoDownloadError.observe(this, Observer {
                    mBuilder.setSmallIcon(R.drawable.stat_sys_download_done_static)
                    mBuilder.setContentTitle("Download Fehler")
                    mNotification = mBuilder.build()
                    manager?.notify(NOTIFICATION_ID, mNotification)
                    mNotification = null
                })
                contentServiceViewModel.autodownloadSuccess.observe(this, Observer {
                    mBuilder.setSmallIcon(R.drawable.stat_sys_download_done_static)
                    mBuilder.setContentTitle("Download abgeschlossen")
                    mNotification = mBuilder.build()
                    manager?.notify(NOTIFICATION_ID, mNotification)
                    mNotification = null
                })

                // Runs after the observers are registered, so early values reach the notification.
                contentServiceViewModel.autoDownload()
            }
        }
    }

    /**
     * Builds the login request from three stored config values: the config checksum, and the URL
     * entries keyed "base" and "authenticate". A missing row leaves its part empty. The result
     * arrives through LoginHandler as success, error or progress.
     */
    private fun performLogin(username: String, password: String) {
        val loader = AsyncLoginTask(LoginHandler(this))
        // The config table is read without a selection; only the first row's CHECKSUM is used, and
        // it is sent along with the credentials.
        var cursor: Cursor? = contentResolver.query(ConfigContract.CONFIG_URI,null, null, null,null)
        var checksum = ""
        if (cursor != null) {
            if (cursor.count > 0 ) {
                cursor.moveToFirst()
                checksum = cursor.getString(cursor.getColumnIndex("CHECKSUM"))
            }
            cursor.close()
        }

        var baseExpServerUrl = ""
        var projection = arrayOf("VALUE")
        var selectionArgs = arrayOf("base")
        cursor = contentResolver.query(ConfigContract.UrlEntry.CONTENT_URI, projection, "KEY= ?", selectionArgs, null)
        if(cursor != null) {
            if (cursor.count > 0 ) {
                cursor.moveToFirst()
                baseExpServerUrl = cursor.getString(cursor.getColumnIndex("VALUE"))
            }
            cursor.close()
        }

        var authEndpoint = ""
        projection = arrayOf("VALUE")
        selectionArgs = arrayOf("authenticate")
        cursor = contentResolver.query(ConfigContract.UrlEntry.CONTENT_URI, projection, "KEY= ?", selectionArgs, null)
        if(cursor != null) {
            if (cursor.count > 0 ) {
                cursor.moveToFirst()
                authEndpoint = cursor.getString(cursor.getColumnIndex("VALUE"))
            }
            cursor.close()
        }

        //build the final url from the "base" and "authenticate" parts of the config and add the app output parameter
        val completeAuthUrl = NetworkUtils.buildNetworkUri(baseExpServerUrl, authEndpoint).buildUpon().appendQueryParameter(
                this.getString(R.string.server_app_output_param_key),
                this.getString(R.string.server_app_output_param_value)).toString()

        //execute async task to fetch login
        loader.executeOnExecutor(mThreadPoolExecutor,
                completeAuthUrl,
                username,
                password,
                this.getString(R.string.server_preferred_request_method),
                checksum)
    }

    /**
     * Deletes content and image rows at or before the cutoff; a row exactly at the cutoff is
     * removed too. Only database rows are deleted here; files named by IMAGE_LOCAL_PATH are not
     * touched by this method.
     */
    fun collectGarbage(){
        //entries older than seven days are deleted
        val selectionArgs = arrayOf((System.currentTimeMillis() - 604800000).toString())
        // Both deletes share this cutoff. It is passed as a string of milliseconds for comparison
        // with TIMESTAMP.
        var selection = ContentContract.ContentData.TIMESTAMP  + " <= ?"
        contentResolver.delete(
                ContentContract.ContentData.CONTENT_URI,
                selection,
                selectionArgs)
        selection = ImageContract.ImageEntry.TIMESTAMP  + " <= ?"
        contentResolver.delete(
                ImageContract.ImageEntry.CONTENT_URI,
                selection,
                selectionArgs)
    }

    private fun hasLogin(): Boolean {
        return UserConfigurationManager.hasValidLogin(applicationContext)
    }

    /**
     * Starts the config request. On the first run after a version change it asks for the full
     * config; otherwise it asks only for the checksum, and ConfigHandler passes that to
     * onRemoteConfigChecksumRequest, which decides whether to reload.
     */
    private fun getConfigFromRemote() {
        // Authenticator.setDefault is process-wide. From here on, every HttpURLConnection in the
        // app that is challenged for credentials gets these resource-based ones.
        Authenticator.setDefault(object : Authenticator() {
            override fun getPasswordAuthentication(): PasswordAuthentication {
                val username = this@ContentService.getString(R.string.htaccess_username)
                val password = this@ContentService.getString(R.string.htaccess_password)
                val chars = password.toCharArray()
                return PasswordAuthentication(username, chars)
            }
        })
        val loader: AsyncConfigLoaderTask
        val preferences = this.getSharedPreferences(this.getString(R.string.shared_prefs_file_name), Context.MODE_PRIVATE)
        var versionAlreadyCurrent = true
        val oldVersion = preferences.getInt("preference_app_version", 0)
        // While the stored version is below VERSION_CODE, VERSION_CODE is saved at once and a full
        // config load is forced instead of a checksum comparison. Only later calls compare checksums.
        if(oldVersion < BuildConfig.VERSION_CODE){
            //the app version changed and must be written into the prefs:
            preferences.edit().putInt("preference_app_version", BuildConfig.VERSION_CODE).apply()
            //we also have to prevent checksum checking this time:
            versionAlreadyCurrent = false
        }
        // versionAlreadyCurrent becomes ConfigHandler's wasChecksumRequest. True means only the
        // header checksum is read; false forces the full config to be parsed.
        loader = AsyncConfigLoaderTask(ConfigHandler(this, versionAlreadyCurrent))
        var buildUri: Uri = Uri.parse(this.getString(R.string.url_app_entry_point))
        // On first use the resource entry URL is saved as the general config. Afterwards the
        // stored URL wins. Any exception leaves the resource URL in place.
        try {
            if (database.daoGeneralConfig().getGeneralConfigPlain().isEmpty()) {
                val generalConfig = EntityGeneralConfig()
                generalConfig.urlAppEntryPoint = buildUri.toString()
                database.daoGeneralConfig().insertGeneralConfig(generalConfig)
            } else {
                val generalConfig: EntityGeneralConfig = database.daoGeneralConfig().getGeneralConfigPlain()[0]
                buildUri = Uri.parse(generalConfig.urlAppEntryPoint)
            }
        } catch (e: Exception) {

        }
        // A relative entry URL is appended to base_url with version=3. For "app/entry" this gives
        // base_url + "/app/entry?version=3", before the output parameter is added.
        if(!buildUri.toString().startsWith("http")) {
            buildUri = Uri.parse(getString(R.string.base_url)).buildUpon().appendEncodedPath(buildUri.toString()).appendQueryParameter("version","3").build()
        }
        var changedBuildUri = buildUri.buildUpon().appendQueryParameter(
                this.getString(R.string.server_app_output_param_key),
                this.getString(R.string.server_app_output_param_value)).build()
        // getIdentifier returns 0 for a missing resource. The extra request parameter is added
        // only when both its key and its value strings exist in this build.
        if (this.resources.getIdentifier("app_server_request_param_key", "string", this.applicationContext.packageName) > 0) {
            if (this.resources.getIdentifier("app_server_request_param_value", "string", this.applicationContext.packageName) > 0) {
                changedBuildUri = changedBuildUri.buildUpon().appendQueryParameter(this.getString(R.string.app_server_request_param_key), this.getString(R.string.app_server_request_param_value)).build()
            }
        }

        val requestMethod = this.getString(R.string.server_preferred_request_method)
        //execute async task to fetch the app config
        try {
            loader.executeOnExecutor(mThreadPoolExecutor, changedBuildUri.toString(), requestMethod)
        } catch (error: Error) {
            Log.e("MRO", "Failed fetching app config")
        }

    }

    /**
     * Parses the full config and writes each known section to its table or property, skipping any
     * section that is missing or unreadable. The whole method then always ends with a
     * CONFIG_SUCCESS broadcast, even when the data was not JSON and nothing was stored.
     */
    private fun onConfigLoadingSuccess(data: String) {
        var jsonMainObject: JSONObject? = null
        try {
            jsonMainObject = JSONObject(data)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        if (jsonMainObject != null) {
            if (jsonMainObject.has("header")) {
                var header: JSONObject? = null
                try {
                    header = jsonMainObject.getJSONObject("header")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                if (header != null) {
                    if (header.has("checksum")) {
                        var checksum: String? = null
                        try {
                            checksum = header.getString("checksum")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        if (checksum != null) {
                            // The stored checksum is what performLogin sends and what
                            // onRemoteConfigChecksumRequest compares the next remote checksum
                            // with.
                            val insertUri = ConfigContract.BASE_URI.buildUpon().appendEncodedPath("config").build()
                            val checksumValues = ContentValues()
                            checksumValues.put("CHECKSUM", checksum)
                            contentResolver.insert(insertUri, checksumValues)
                        }
                    }
                }
            }

            if (jsonMainObject.has("config")) {
                var config: JSONObject? = null
                try {
                    config = jsonMainObject.getJSONObject("config")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                if (config != null) {
                    // Each of parameter, type and title that exists is stored as a user property.
                    // An unreadable value is stored as "".
                    if (config.has("pdf_action")) {
                        var pdfObject: JSONObject?
                        try {
                            pdfObject = config.getJSONObject("pdf_action")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            pdfObject = null
                        }
                        if (pdfObject != null) {
                            if (pdfObject.has("parameter")) {
                                val parameterConfig = try {
                                    pdfObject.getString("parameter")
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                    ""
                                }
                                UserConfigurationManager.setProperty(applicationContext, "parameter", parameterConfig)
                            }
                            if (pdfObject.has("type")) {
                                val typeConfig = try {
                                    pdfObject.getString("type")
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                    ""
                                }
                                UserConfigurationManager.setProperty(applicationContext, "type", typeConfig)
                            }
                            if (pdfObject.has("title")) {
                                val titleConfig = try {
                                    pdfObject.getString("title")
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                    ""
                                }
                                UserConfigurationManager.setProperty(applicationContext, "title", titleConfig)
                            }
                        }
                    }

                    // Every ad becomes its own database row. The config_ad property is overwritten
                    // on each pass, so it ends up holding the last ad in the array.
                    if (config.has("ad")) {
                        var adArray: JSONArray? = null
                        try {
                            adArray = config.getJSONArray("ad")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        if (adArray != null) {
                            var adUnitId: String
                            var layout: String
                            var time: String
                            var touches: String
                            var type: String
                            var adId: String
                            // All fields are reset to "" for each element, so an unreadable
                            // element is still inserted, with empty values.
                            for (count in 0 until adArray.length()) {
                                var adObject: JSONObject? = null
                                try {
                                    adObject = adArray.getJSONObject(count)
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                                adId = ""
                                time = ""
                                layout = ""
                                adUnitId = ""
                                touches = ""
                                type = ""

                                if (adObject != null) {
                                    var external: JSONObject? = null
                                    try {
                                        external = adObject.getJSONObject("external")
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }

                                    // The unit ID comes from the nested external object; if that
                                    // object or its unit_id is missing, "" is used.
                                    adUnitId = if(external != null )  try {
                                        external.getString("unit_id") } catch (e: JSONException) {
                                    ""
                                        } else {
                                        ""
                                     }
                                    layout = adObject.optString("layout", "")
                                    time = adObject.optString("time", "")
                                    touches = adObject.optString("touches", "")
                                    type = adObject.optString("type", "")
                                    adId = adObject.optString("id", "")

                                }
                                val adConfig = AdObject(adUnitId, layout, time, touches, type)
                                val entity = EntityAd(null, adId, adUnitId, layout, time, touches, type)
                                val database = DatabaseStandard.getInstance(this)
                                database?.daoAdConfig()?.insertAppInfo(entity)
                                UserConfigurationManager.setPropertySerializable(applicationContext, "config_ad", adConfig)
                            }
                        }
                    }

                    // Every url key except additional_datasources becomes a single-column
                    // ContentValues named after the key. getString turns nested objects such as
                    // htaccess into their JSON text, so they are stored as well. They are also
                    // read separately below.
                    if (config.has("url")) {
                        var urlObject: JSONObject? = null
                        try {
                            urlObject = config.getJSONObject("url")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        if (urlObject != null) {
                            val arrayOfValues = ArrayList<ContentValues>()
                            val keyIterator = urlObject.keys()
                            while (keyIterator.hasNext()) {
                                val potentialKey = keyIterator.next()

                                if (potentialKey != "additional_datasources") {
                                    var value: String? = null
                                    try {
                                        value = urlObject.getString(potentialKey)
                                    } catch (e: JSONException) {
                                        Log.e(TAG, "JSONException occured, no value to given key.")
                                    }

                                    if (value != null){
                                        val localValues = ContentValues()
                                        localValues.put(potentialKey, value)
                                        arrayOfValues.add(localValues)
                                    }
                                }
                            }
                            // Skipped when no value was readable, so an empty url object writes
                            // nothing.
                            if(arrayOfValues.size > 0) {
                                contentResolver.bulkInsert(ConfigContract.UrlEntry.CONTENT_URI, arrayOfValues.toTypedArray())
                            }

                            // Each key is a base URL mapped to user and pass. A row is stored only
                            // when both are readable. fetchIssueFromRemote looks these rows up by
                            // base URL.
                            if (urlObject.has("htaccess")) {
                                var htAccessObject: JSONObject? = null
                                try {
                                    htAccessObject = urlObject.getJSONObject("htaccess")
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                                if (htAccessObject != null) {
                                    val it = htAccessObject.keys()
                                    while (it.hasNext()) {
                                        val url = it.next()
                                        var authObject: JSONObject? = try {
                                            htAccessObject.getJSONObject(url)
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                            null
                                        }

                                        if (authObject != null) {
                                            var user: String? = null
                                            try {
                                                user = authObject.getString("user")
                                            } catch (e: JSONException) {
                                                e.printStackTrace()
                                            }
                                            var pass: String? = null
                                            try {
                                                pass = authObject.getString("pass")
                                            } catch (e: JSONException) {
                                                e.printStackTrace()
                                            }

                                            if (user != null) {
                                                if (pass != null) {
                                                    val htAccessEntity = EntityHtAccess(null, url, user, pass)
                                                    val database = DatabaseStandard.getInstance(this)
                                                    database?.daoHtAccessTable()?.insertHtAccess(htAccessEntity)
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (urlObject.has("image_sources")) {
                                var imageSources: JSONObject? = null
                                try {
                                    imageSources = urlObject.getJSONObject("image_sources")
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                                if (imageSources != null) {
                                    val it = imageSources.keys()
                                    while (it.hasNext()) {
                                        val keyWithAdditionalPayload = it.next()
                                        val salt = try {
                                            imageSources.getString(keyWithAdditionalPayload)
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                            ""
                                        }

                                        val salts = ContentValues()
                                        // When the salt or key is empty, the ContentValues stays
                                        // empty but is still inserted.
                                        if (salt != "" && keyWithAdditionalPayload != "") {
                                            val indexOfLastSlash = keyWithAdditionalPayload.lastIndexOf("/")
                                            val key = keyWithAdditionalPayload.substring(0, indexOfLastSlash)
                                            salts.put("server_adress", key)
                                            salts.put("salt", salt)
                                        }
                                        contentResolver.insert(ConfigContract.SupportedServersEntry.CONTENT_URI, salts)
                                    }
                                }
                            }

                            // Every string value except supported_server is stored as a KEY/VALUE
                            // row. Empty values are skipped.
                            if (urlObject.has("additional_datasources")) {
                                val arrayOfUrlEntryValues = ArrayList<ContentValues>()

                                var additionalObject: JSONObject? = null
                                try {
                                    additionalObject = urlObject.getJSONObject("additional_datasources")
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                                if (additionalObject != null) {
                                    val iterator = additionalObject.keys()
                                    while (iterator.hasNext()) {
                                        val datasource = iterator.next()
                                        var dataValue = ""
                                        try {
                                            dataValue = additionalObject.getString(datasource)
                                        } catch (e: JSONException) {
                                        }

                                        //supported_server is handled separately below
                                        if (dataValue != "" && datasource != "supported_server") {
                                            val values = ContentValues()
                                            values.put("KEY", datasource)
                                            values.put("VALUE", dataValue)
                                            arrayOfUrlEntryValues.add(values)
                                        }
                                    }

                                    if (arrayOfUrlEntryValues.size > 0) {
                                        contentResolver.bulkInsert(ConfigContract.AdditionalDataSourcesEntry.CONTENT_URI,
                                                arrayOfUrlEntryValues.toTypedArray())
                                    }

                                    // Each non-empty supported server URL becomes a row. A salt
                                    // column is added only when the config has no image_sources,
                                    // because image_sources already provides salts.
                                    if (additionalObject.has("supported_server")) {
                                        var serverArray: JSONArray? = null
                                        try {
                                            serverArray = additionalObject.getJSONArray("supported_server")
                                        } catch (e: JSONException) {
                                            Log.e(TAG, "JSON Constant: supported_server not found.")
                                        }

                                        val serverUrls = ArrayList<ContentValues>()
                                        if (serverArray != null) {
                                            for (count in 0 until serverArray.length()) {
                                                var url: String? = null
                                                try {
                                                    url = serverArray.getString(count)
                                                } catch (e: JSONException) {
                                                    Log.e(TAG, "Supported Server in JSON not readable")
                                                }

                                                if (url != null && url != "") {
                                                    val localContentValues = ContentValues()
                                                    localContentValues.put("server_adress", url)
                                                    if (!urlObject.has("image_sources")) {
                                                        val servers = applicationContext.resources.getStringArray(R.array.server)
                                                        val serverList = servers.toList()
                                                        if (serverList.isNotEmpty()){
                                                            // The salt is taken from the salts resource array at
                                                            // the index where the URL sits in the server array.
                                                            // A URL at index 2 gets salts[2]; a URL not listed
                                                            // gets "".
                                                            val serversIndex = serverList.indexOf(url)
                                                            if (serversIndex != -1) {
                                                                val potentialSalt = applicationContext.resources.getStringArray(R.array.salts)[serversIndex]
                                                                localContentValues.put("salt", potentialSalt)
                                                            }
                                                        }
                                                        if (!localContentValues.containsKey("salt")) {
                                                            localContentValues.put("salt", "")
                                                        }
                                                    }
                                                    serverUrls.add(localContentValues)
                                                }
                                            }
                                        }

                                        if (serverUrls.size > 0) {
                                            contentResolver.bulkInsert(ConfigContract.SupportedServersEntry.CONTENT_URI,
                                                    serverUrls.toTypedArray())
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Collects purchase ID to access group IDs while purchases are parsed. The
                    // mapping rows are written only after the purchases are inserted, because they
                    // need each purchase's row _id.
                    val purchaseAccessGroupIds = HashMap<String, ArrayList<String>>()
                    if (config.has("user")) {
                        var user: JSONObject? = null
                        try {
                            user = config.getJSONObject("user")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        if (user != null) {
                            // Only the first key of each mapping object is read. Slots for
                            // unreadable items stay null in the array handed to bulkInsert.
                            if (user.has("region_mapping")) {
                                var mappingArray: JSONArray? = null
                                try {
                                    mappingArray = user.getJSONArray("region_mapping")
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                                if (mappingArray != null) {
                                    val localValues = arrayOfNulls<ContentValues>(mappingArray.length())

                                    var mappingObject: JSONObject? = null
                                    for (count in 0 until mappingArray.length()) {
                                        mappingObject = null
                                        try {
                                            mappingObject = mappingArray.getJSONObject(count)
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                        }

                                        if (mappingObject != null) {
                                            val potentialKey = mappingObject.keys().next()
                                            var value: String? = null
                                            try {
                                                value = mappingObject.getString(potentialKey)
                                            } catch (e: JSONException) {
                                                e.printStackTrace()
                                            }

                                            if (value != null) {
                                                val regionValues = ContentValues()
                                                regionValues.put("KEY", potentialKey)
                                                regionValues.put("VALUE", value)
                                                localValues[count] = regionValues
                                            }
                                        }
                                    }
                                    contentResolver.bulkInsert(ConfigContract.RegionIdEntry.CONTENT_URI, localValues as Array<ContentValues>)
                                }
                            }
                        }
                    }

                    // Replaces the feature table: all rows are deleted and then every feature is
                    // inserted again, along with its config entries linked by feature label.
                    if (config.has("features")) {

                        val jsonFeatures = config.optJSONObject("features")

                        if (jsonFeatures != null) {

                            val database = DatabaseStandard.getInstance(applicationContext)

                            if (database != null) {
                                database.daoFeatureTable().deleteAllEntityFeature()
                                for (featureLabel in jsonFeatures.keys()) {
                                    val jsonFeatureObject = jsonFeatures.optJSONObject(featureLabel)

                                    // A missing enabled flag means disabled. The A/B number and
                                    // the minimum app version default to "".
                                    val enabled = jsonFeatureObject.optBoolean("enabled", false)
                                    val abtesting = jsonFeatureObject.optString("ab_testing_number", "")
                                    val appVersion = jsonFeatureObject.optString("min_app_version_android", "")

                                    val entityFeature = EntityFeature(featureLabel, enabled)
                                    with(entityFeature) {
                                        abtestingnumber = abtesting
                                        minAppVersionAndroid = appVersion
                                    }
                                    database.daoFeatureTable().insertFeatures(entityFeature)

                                    val jsonConfigObject = jsonFeatureObject.optJSONObject("config")

                                    if (jsonConfigObject != null) {
                                        for (configLabel in jsonConfigObject.keys()) {

                                            val configValue = jsonConfigObject.optString(configLabel)

                                            val featureConfig = EntityFeatureConfig(configLabel, configValue, featureLabel)

                                            database.daoFeatureConfigTable().insertFeatureConfigs(featureConfig)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The region-id mapping is cleared before groups are rewritten. Groups without
                    // an id are skipped. visible defaults to true and deactivated to false.
                    if (config.has("access_groups")) {
                        val accessGroupArray = try {
                            config.getJSONArray("access_groups")
                        } catch (e: JSONException) {
                            Log.e(TAG, "NO ACCESSGROUPS FOUND!")
                            null
                        }

                        if (accessGroupArray != null) {
                            contentResolver.delete(ConfigContract.AccessGroupsEntry.CONTENT_URI.buildUpon().appendPath("region_ids").build(),
                                    null,
                                    null)
                            for (count in 0 until accessGroupArray.length()) {
                                val groupObject = try {
                                    accessGroupArray.getJSONObject(count)
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                    null
                                }

                                if (groupObject != null) {
                                    var id = try {
                                        groupObject.getString("id")
                                    } catch (e: JSONException) {
                                        ""
                                    }

                                    if (id != "") {
                                        val visible = try {
                                            groupObject.getBoolean("visible")
                                        } catch (e: JSONException) {
                                            true
                                        }

                                        val name = try {
                                            groupObject.getString("name")
                                        } catch (e: JSONException) {
                                            ""
                                        }

                                        val description = try {
                                            groupObject.getString("description")
                                        } catch (e: JSONException) {
                                            ""
                                        }

                                        val deactivated = try {
                                            groupObject.getBoolean("deactivated")
                                        } catch (e: JSONException) {
                                            false
                                        }
                                        val groupEntry = ContentValues()

                                        groupEntry.put("id", id)
                                        groupEntry.put("name", name)
                                        groupEntry.put("description", description)
                                        groupEntry.put("visible", visible)
                                        groupEntry.put("deactivated", deactivated)

                                        contentResolver.insert(ConfigContract.AccessGroupsEntry.CONTENT_URI, groupEntry)

                                        if (groupObject.has("region_ids")) {

                                            var regionArray = try {
                                                groupObject.getJSONArray("region_ids")
                                            } catch (e: JSONException) {
                                                e.printStackTrace()
                                                null
                                            }

                                            if (regionArray != null) {
                                                for (c in 0 until regionArray.length()) {
                                                    var regionId: String? = null
                                                    try {
                                                        regionId = regionArray.getString(c)
                                                    } catch (e: JSONException) {
                                                        e.printStackTrace()
                                                    }

                                                    if (regionId != null) {
                                                        // Each region ID is written by encoding group and
                                                        // region in the URI path, so no ContentValues are
                                                        // needed.
                                                        val uriForRegionId = ConfigContract.AccessGroupsEntry.CONTENT_URI.buildUpon()
                                                                .appendPath(id)
                                                                .appendPath("region_ids")
                                                                .appendPath(regionId)
                                                                .build()
                                                        contentResolver.insert(uriForRegionId, null)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Entries without an id are dropped. deactivated defaults to false and visible
                    // to true, and duration is stored only when greater than 0.
                    if (config.has("purchases")) {
                        var purchaseObject: JSONObject? = null
                        try {
                            purchaseObject = config.getJSONObject("purchases")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        if (purchaseObject != null) {
                            if (purchaseObject.has("android")) {
                                var purchaseArray: JSONArray? = null
                                try {
                                    purchaseArray = purchaseObject.getJSONArray("android")
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                                if (purchaseArray != null) {
                                    val purchaseArrayContentValues = ArrayList<ContentValues>()
                                    var androidPurchase: JSONObject? = null
                                    for (count in 0 until purchaseArray.length()) {
                                        androidPurchase = null
                                        try {
                                            androidPurchase = purchaseArray.getJSONObject(count)
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                        }

                                        if (androidPurchase != null) {
                                            val valuesForTable = ContentValues()
                                            val purchaseId: String? = try {
                                                androidPurchase.getString("id")
                                            } catch (e: JSONException) {
                                                Log.e(TAG, "JSON Constant: id not found.")
                                                null
                                            }

                                            if (purchaseId != null) {
                                                valuesForTable.put("id", purchaseId)

                                                val name: String = try {
                                                    androidPurchase.getString("name")
                                                } catch (e: JSONException) {
                                                    ""
                                                }
                                                valuesForTable.put("name", name)

                                                val description: String = try {
                                                    androidPurchase.getString("description")
                                                } catch (e: JSONException) {
                                                    ""
                                                }
                                                valuesForTable.put("description", description)

                                                val duration: Int = try {
                                                    androidPurchase.getInt("duration")
                                                } catch (e: JSONException) {
                                                    -1
                                                }

                                                if (duration > 0) {
                                                    valuesForTable.put("duration", duration)
                                                }

                                                try {
                                                    val deactivated = androidPurchase.getBoolean("deactivated")
                                                    valuesForTable.put("deactivated", deactivated)
                                                } catch (e: JSONException) {
                                                    valuesForTable.put("deactivated", false)
                                                }
                                                try {
                                                    val visible = androidPurchase.getBoolean("visible")
                                                    valuesForTable.put("visible", visible)
                                                } catch (e: JSONException) {
                                                    valuesForTable.put("visible", true)
                                                }

                                                if (androidPurchase.has("access_groups")) {
                                                    var accessGroupArray: JSONArray? = try {
                                                        androidPurchase.getJSONArray("access_groups")
                                                    } catch (e: JSONException) {
                                                        e.printStackTrace()
                                                        null
                                                    }

                                                    if (accessGroupArray != null) {
                                                        var accessGroupIds = ArrayList<String>()
                                                        for (c in 0 until accessGroupArray.length()) {
                                                            val accessGroupId: String? = try {
                                                                accessGroupArray.getString(c)
                                                            } catch (e: JSONException) {
                                                                e.printStackTrace()
                                                                null
                                                            }

                                                            if (accessGroupId != null) {
                                                                accessGroupIds.add(accessGroupId)
                                                            }
                                                        }
                                                        purchaseAccessGroupIds.put(purchaseId, accessGroupIds)
                                                    }
                                                }

                                                purchaseArrayContentValues.add(valuesForTable)
                                            }
                                        }
                                    }

                                    // The purchases are inserted first so that the query below can
                                    // find each purchase's generated _id.
                                    contentResolver.bulkInsert(ConfigContract.PurchaseEntry.CONTENT_URI, purchaseArrayContentValues.toTypedArray())

                                    val purchasesKeys = purchaseAccessGroupIds.keys
                                    val accessGroupMappingEntries = ArrayList<ContentValues>()

                                    // A purchase whose row cannot be found, or whose _id is not
                                    // greater than 0, gets no access-group mapping rows.
                                    for (purchaseId in purchasesKeys) {
                                        var rowId = -1
                                        val projection = arrayOf("_id")
                                        val selectionArgs = arrayOf(purchaseId)
                                        val cursor = contentResolver.query(ConfigContract.PurchaseEntry.CONTENT_URI,
                                                projection,
                                                "id = ?",
                                                selectionArgs,
                                                null)
                                        if (cursor != null) {
                                            if (cursor.count > 0) {
                                                cursor.moveToFirst()
                                                rowId = cursor.getInt(cursor.getColumnIndex("_id"))
                                            }
                                            cursor.close()
                                        }

                                        if (rowId > 0) {
                                            val accessgroupIds = purchaseAccessGroupIds.get(purchaseId)

                                            if (accessgroupIds != null) {
                                                for (g in accessgroupIds) {
                                                    val values = ContentValues()
                                                    values.put(ConfigContract.PurchaseAccessGroupMappingEntry.PURCHASE_ID, rowId)
                                                    values.put(ConfigContract.PurchaseAccessGroupMappingEntry.ACCESSGROUP_ID, g)
                                                    accessGroupMappingEntries.add(values)
                                                }
                                            }
                                        }
                                    }

                                    contentResolver.bulkInsert(ConfigContract.PurchaseAccessGroupMappingEntry.CONTENT_URI, accessGroupMappingEntries.toTypedArray())
                                }
                            }
                        }
                    }
                }

                //Iterate over all media objekts and fill database
                if (jsonMainObject.has("media")) {
                    // This section is read from the top-level object but sits inside the config
                    // check, so media is parsed only when the config key exists. Each media type
                    // maps names to checksums, and each name gets one row.
                    var mediaObject: JSONObject? = null
                    try {
                        mediaObject = jsonMainObject.getJSONObject("media")
                    } catch (exception: JSONException) {
                        Log.e(TAG, "Couldn't read media from JSON.")
                    }

                    val mediaEntries = ArrayList<ContentValues>()
                    if (mediaObject != null) {
                        val keysMediaType = mediaObject.keys()
                        for (mediaType in keysMediaType) {
                            var instanceObject: JSONObject? = null
                            try {
                                instanceObject = mediaObject.getJSONObject(mediaType)
                            } catch (exception: JSONException) {
                                exception.printStackTrace()
                            }

                            if (instanceObject != null) {
                                val keysMediaName = instanceObject.keys()
                                for (mediaName in keysMediaName) {
                                    var mediaChecksum: String? = null
                                    try {
                                        mediaChecksum = instanceObject.getString(mediaName)
                                    } catch (exception: JSONException) {
                                        exception.printStackTrace()
                                    }
                                    if (mediaChecksum != null) {
                                        val values = ContentValues()
                                        values.put("name", mediaName)
                                        values.put("checksum", mediaChecksum)
                                        values.put("type", mediaType)
                                        mediaEntries.add(values)
                                    }
                                }
                            }
                        }
                    }
                    // The insert runs even when nothing was collected.
                    contentResolver.bulkInsert(ConfigContract.MediaEntry.CONTENT_URI, mediaEntries.toTypedArray())
                }

                // The remaining sections all require a readable config object.
                if (config != null) {
                    if (config.has("version_blacklist")) {
                        var jsonArrayBlackList: JSONArray? = null
                        try {
                            jsonArrayBlackList = config.getJSONArray("version_blacklist")
                        } catch (ex: JSONException) {
                            Log.e(TAG, "version_blacklist not in JSON.")
                        }
                        if (jsonArrayBlackList != null) {

                            val contentValuesList = ArrayList<ContentValues>()

                            // Each blacklist entry is expanded into one row per listed version,
                            // and every row repeats the entry's texts and flags. An entry with
                            // versions ["1.0", "1.1"] gives two rows. Text fields default to "",
                            // flags to false, and the frequency and dates to null.
                            for (i in 0 until jsonArrayBlackList.length()) {
                                var jsonObjectTempItem: JSONObject? = null
                                try {
                                    jsonObjectTempItem = jsonArrayBlackList.getJSONObject(i)
                                } catch (exception: JSONException) {
                                    Log.e(TAG, "No json Object in JSONArray")
                                }

                                if (jsonObjectTempItem != null) {
                                    var androidUrl = ""
                                    try {
                                        androidUrl = jsonObjectTempItem.getString("link_url_android")
                                    } catch (ex: JSONException) {
                                    }

                                    var linkTitle = ""
                                    try {
                                        linkTitle = jsonObjectTempItem.getString("link_title")
                                    } catch (ex: JSONException) {
                                    }

                                    var text = ""
                                    try {
                                        text = jsonObjectTempItem.getString("text")
                                    } catch (ex: JSONException) {
                                    }

                                    var setLink = false
                                    try {
                                        setLink = jsonObjectTempItem.getBoolean("link")
                                    } catch (ex: JSONException) {
                                    }

                                    var deactivateApp = false
                                    try {
                                        deactivateApp = jsonObjectTempItem.getBoolean("deactivate_app")
                                    } catch (ex: JSONException) {
                                    }

                                    var versionsJSONArray: JSONArray? = null
                                    try {
                                        versionsJSONArray = jsonObjectTempItem
                                                .getJSONArray("version")
                                    } catch (ex: JSONException) {
                                        Log.e(TAG, "No versions in Killscreen found.")
                                    }

                                    var displayFreq: String? = null
                                    try {
                                        displayFreq = jsonObjectTempItem.getString("display_freq")
                                    } catch(ex: JSONException){

                                    }

                                    var dateFrom: String? = null
                                    try {
                                        dateFrom = jsonObjectTempItem.getString("date_from")
                                    } catch(ex: JSONException){

                                    }

                                    var dateTo: String? = null
                                    try {
                                        dateTo = jsonObjectTempItem.getString("date_to")
                                    } catch(ex: JSONException){

                                    }

                                    if (versionsJSONArray != null) {
                                        for (j in 0 until versionsJSONArray.length()) {
                                            var version: String? = null
                                            try {
                                                version = versionsJSONArray.getString(j)
                                            } catch (ex: JSONException) {
                                                Log.e(TAG, "No mJsonArrayVersions found.")
                                            }

                                            if (version != null) {
                                                val row = ContentValues()
                                                row.put("version", version)
                                                row.put("link_title", linkTitle)
                                                row.put("link_text", text)
                                                row.put("link_url", androidUrl)
                                                row.put("deactivate_app", deactivateApp)
                                                row.put("link_active", setLink)
                                                row.put("display_freq", displayFreq)
                                                row.put("date_from", dateFrom)
                                                row.put("date_to", dateTo)
                                                contentValuesList.add(row)
                                            }
                                        }
                                    }
                                }
                            }
                            contentResolver.bulkInsert(ConfigContract.KillScreenEntry.CONTENT_URI, contentValuesList.toTypedArray())
                        }
                    }

                    // Every key of every object is inserted as its own key/value row, one insert
                    // per pair.
                    if (config.has("newsticker_target_urls")) {
                        var jsonArray: JSONArray? = null
                        try {
                            jsonArray = config.getJSONArray("newsticker_target_urls")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        if (jsonArray != null) {
                            for (count in 0 until jsonArray.length()) {
                                var nsTargetObject: JSONObject? = null
                                try {
                                    nsTargetObject = jsonArray.getJSONObject(count)
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                                if (nsTargetObject != null) {
                                    val potentialKeys = nsTargetObject.keys()
                                    var key = ""
                                    while (potentialKeys.hasNext()) {
                                        key = potentialKeys.next()
                                        var value: String? = null

                                        try {
                                            value = nsTargetObject.getString(key)
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                        }

                                        if (value != null) {
                                            val values = ContentValues()
                                            values.put("key", key)
                                            values.put("value", value)
                                            contentResolver.insert(ConfigContract.NewsTickerTargetUrlsEntry.CONTENT_URI, values)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // One row is stored, and any field that is missing becomes "".
                    if (config.has("search")) {
                        var searchObject: JSONObject? = null
                        try {
                            searchObject = config.getJSONObject("search")
                        } catch (e: JSONException) {
                        }
                        if (searchObject != null) {
                            var type = ""
                            try {
                                type = searchObject.getString("source_type")
                            } catch (e: JSONException) {
                            }

                            var template = ""
                            try {
                                template = searchObject.getString("template")
                            } catch (e: JSONException) {
                            }

                            var mySet = ""
                            try {
                                mySet = searchObject.getString("set")
                            } catch (e: JSONException) {
                            }

                            val values = ContentValues()
                            values.put("template", template)
                            values.put("source_type", type)
                            values.put("my_set", mySet)
                            contentResolver.insert(ConfigContract.SearchEntry.CONTENT_URI, values)
                        }
                    }

                    // Every key other than defaults_to_active becomes a row, carrying that
                    // object's defaults_to_active as the string "true" or "false" ("false" when it
                    // is missing). {"12":"Sport","defaults_to_active":true} gives KEY 12, VALUE
                    // Sport, default_active "true".
                    if (config.has("ressorts")) {
                        var jsonArray: JSONArray? = null
                        try {
                            jsonArray = config.getJSONArray("ressorts")
                        } catch (e: JSONException) {

                        }

                        if (jsonArray != null) {
                            val contentValuesList = ArrayList<ContentValues>()

                            for (i in 0 until jsonArray.length()) {
                                var jsonObjectTempItem: JSONObject? = null
                                try {
                                    jsonObjectTempItem = jsonArray.getJSONObject(i)
                                } catch (exception: JSONException) {
                                }

                                if (jsonObjectTempItem != null) {
                                    val keys = jsonObjectTempItem.keys()
                                    var domainId: String? = null
                                    var defaultActive = ""
                                    while (keys.hasNext()) {
                                        defaultActive = ""
                                        domainId = keys.next()
                                        if (domainId != "defaults_to_active") {
                                            var description: String? = null
                                            try {
                                                description = jsonObjectTempItem.getString(domainId)
                                            } catch (ex: JSONException) {

                                            }

                                            try {
                                                defaultActive = jsonObjectTempItem.getBoolean("defaults_to_active").toString()
                                            } catch (ex: JSONException) {
                                                defaultActive = "false"
                                            }


                                            if (description != null) {
                                                val row = ContentValues()
                                                row.put("KEY", domainId)
                                                row.put("VALUE", description)
                                                row.put("default_active", defaultActive)
                                                contentValuesList.add(row)
                                            }
                                        }
                                    }
                                }
                            }
                            if (contentValuesList.size > 0) {
                                contentResolver.bulkInsert(ConfigContract.RessortEntry.CONTENT_URI, contentValuesList.toTypedArray())
                            }
                        }
                    }

                    // One row is stored, and any text that is missing becomes "".
                    if (config.has("data_protection")) {
                        var dataProtectionObject: JSONObject? = null
                        try {
                            dataProtectionObject = config.getJSONObject("data_protection")
                        } catch (ex: JSONException) {

                        }

                        if (dataProtectionObject != null) {
                            var headlineText = ""
                            try {
                                headlineText = dataProtectionObject.getString("text_headline")
                            } catch (ex: JSONException) {

                            }

                            var mainText = ""
                            try {
                                mainText = dataProtectionObject.getString("text_main")
                            } catch (ex: JSONException) {

                            }

                            var boxText = ""
                            try {
                                boxText = dataProtectionObject.getString("text_box")
                            } catch (ex: JSONException) {

                            }

                            var buttonText = ""
                            try {
                                buttonText = dataProtectionObject.getString("button_accept")
                            } catch (ex: JSONException) {

                            }

                            var date = ""
                            try {
                                date = dataProtectionObject.getString("date")
                            } catch (ex: JSONException) {

                            }

                            val values = ContentValues()
                            values.put("headline", headlineText)
                            values.put("buttontext", buttonText)
                            values.put("maintext", mainText)
                            values.put("boxtext", boxText)
                            values.put("date", date)
                            contentResolver.insert(ConfigContract.DataProtectionEntry.CONTENT_URI, values)
                        }
                    }
                    if (config.has("push_screen")) {
                        val pushConfig = config.optJSONObject("push_screen")
                        if (pushConfig != null) {
                            // optString returns "" for a missing name, so the null check below
                            // always passes and missing texts are stored as empty strings.
                            val headline: String? = pushConfig.optString("text_headline")
                            val mainText: String? = pushConfig.optString("text_main")
                            val buttonAccept: String? = pushConfig.optString("button_accept")
                            val buttonDeny: String? = pushConfig.optString("button_deny")

                            if (headline != null && mainText != null && buttonAccept != null && buttonDeny != null) {
                                val entityPushScreen = EntityPushScreen(headline, mainText, buttonAccept, buttonDeny)
                                val database = DatabaseStandard.getInstance(applicationContext)
                                database?.daoPushScreenTable()?.insertEntityPushScreen(entityPushScreen)
                            }
                        }
                    }

                    /*
                    Begin grid definition parsing
                     */
                    if (config.has("grid_definition")) {
                        // The three grid sections are each stored as their JSON text under a fixed
                        // KEY in the grid table.
                        var gridDefinitionString: String? = null
                        try {
                            gridDefinitionString = config.getJSONObject("grid_definition").toString()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        if (gridDefinitionString != null) {
                            val values = ContentValues()
                            values.put("KEY", "grid_definition")
                            values.put("VALUE", gridDefinitionString)
                            contentResolver.insert(ConfigContract.GridEntry.CONTENT_URI, values)
                        }
                    }
                    /*
                    End grid definition parsing
                     */

                    /*
                    Begin grid layout parsing
                     */
                    if (config.has("grid_layout")) {
                        var gridLayoutString: String? = null
                        try {
                            gridLayoutString = config.getJSONObject("grid_layout").toString()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        if (gridLayoutString != null) {
                            val values = ContentValues()
                            values.put("KEY", "grid_layout")
                            values.put("VALUE", gridLayoutString)
                            contentResolver.insert(ConfigContract.GridEntry.CONTENT_URI, values)
                        }
                    }
                    /*
                    End grid layout parsing
                     */

                    /*
                    Begin grid sets parsing
                     */
                    if (config.has("grid_set")) {
                        var gridSetsString: String? = null
                        try {
                            gridSetsString = config.getJSONObject("grid_set").toString()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        if (gridSetsString != null) {
                            val values = ContentValues()
                            values.put("KEY", "grid_set")
                            values.put("VALUE", gridSetsString)
                            contentResolver.insert(ConfigContract.GridEntry.CONTENT_URI, values)
                        }
                    }
                    /*
                    End grid sets parsing
                     */
                }
            }
        }

        //New Config loaded
        val notificationIntent = Intent()
        // Sent unconditionally at the end, so listeners receive CONFIG_SUCCESS even when the
        // payload could not be parsed.
        notificationIntent.action = "CONFIG_DOWNLOAD_INTENT"
        val payload = Bundle()
        payload.putString("CONFIG_DOWNLOAD_STATUS", "CONFIG_SUCCESS")
        notificationIntent.putExtras(payload)
        val bcManager = LocalBroadcastManager.getInstance(applicationContext)
        bcManager.sendBroadcast(notificationIntent)
    }

    /**
     * Called by ConfigHandler for code 1. The code passed in is 417 for a connection error, the
     * task's own code, or -1.
     */
    private fun onConfigLoadingError(errorCode: Int) {
        val notificationIntent = Intent()
        notificationIntent.action = "CONFIG_DOWNLOAD_INTENT"
        val payload = Bundle()
        payload.putString("CONFIG_DOWNLOAD_STATUS", "CONFIG_ERROR")
        payload.putInt("CONFIG_ERROR", errorCode)
        notificationIntent.putExtras(payload)
        val bcManager = LocalBroadcastManager.getInstance(applicationContext)
        bcManager.sendBroadcast(notificationIntent)
    }

    /**
     * Compares the remote checksum with the stored one. If no checksum is stored, the comparison
     * is against "", so any non-empty remote checksum triggers a full reload. An unchanged
     * checksum only broadcasts CONFIG_NO_UPDATE.
     */
    private fun onRemoteConfigChecksumRequest(checksum: String) {
        val changedRequest: Boolean
        val query = contentResolver.query(ConfigContract.CONFIG_URI, null, null, null, null, null)

        var currentChecksum = ""

        if (query != null) {
            if (query.count > 0) {
                query.moveToFirst()
                currentChecksum = query.getString(query.getColumnIndex("CHECKSUM"))
            }
            query.close()
        }

        changedRequest = checksum != currentChecksum

        // The reload uses a ConfigHandler with false, so its result is parsed as a full config and
        // not checked for a checksum again.
        if (changedRequest) {
            val loader = AsyncConfigLoaderTask(ConfigHandler(this, false))
            // The URL is built as in getConfigFromRemote, except that a missing general-config row
            // falls back to the resource URL instead of inserting one.
            var buildUri: Uri = Uri.parse(database.daoGeneralConfig().getGeneralConfigPlain().firstOrNull()?.urlAppEntryPoint ?: this.getString(R.string.url_app_entry_point))
            if(!buildUri.toString().startsWith("http")) {
                buildUri = Uri.parse(getString(R.string.base_url)).buildUpon().appendEncodedPath(buildUri.toString()).appendQueryParameter("version","3").build()
            }
            var changedBuildUri = buildUri.buildUpon().appendQueryParameter(
                    this.getString(R.string.server_app_output_param_key),
                    this.getString(R.string.server_app_output_param_value)).build()
            if (this.resources.getIdentifier("app_server_request_param_key", "string", this.applicationContext.packageName) > 0) {
                if (this.resources.getIdentifier("app_server_request_param_value", "string", this.applicationContext.packageName) > 0) {
                    changedBuildUri = changedBuildUri.buildUpon().appendQueryParameter(this.getString(R.string.app_server_request_param_key), this.getString(R.string.app_server_request_param_value)).build()
                }
            }

            val requestMethod = this.getString(R.string.server_preferred_request_method)
            //execute async task to fetch
            loader.executeOnExecutor(mThreadPoolExecutor, changedBuildUri.toString(), requestMethod)

        } else {
            val notificationIntent = Intent()
            notificationIntent.action = "CONFIG_DOWNLOAD_INTENT"
            val payload = Bundle()
            payload.putString("CONFIG_DOWNLOAD_STATUS", "CONFIG_NO_UPDATE")
            notificationIntent.putExtras(payload)
            val bcManager = LocalBroadcastManager.getInstance(applicationContext)
            bcManager.sendBroadcast(notificationIntent)
        }

    }

    /**
     * Marks the login valid, stores username and password hash, and grants any access groups as
     * permissions and push topics. The broadcast carries only login_status, not the task payload.
     */
    private fun onLoginSuccess(payload: Bundle) {
        TrackingManager.getInstance().trackEventNew(this.applicationContext, "premium",
                "login_user_successfull", "", 0)
        UserConfigurationManager.setValidLogin(applicationContext, true)

        val manager = LocalBroadcastManager.getInstance(applicationContext)
        val notificationIntent = Intent()
        val payloadPrepare = Bundle()

        // The payload's "password" entry is the value stored as the password hash.
        val username = payload.getString("username")
        val passwordHash = payload.getString("password")
        val permissions = payload.getStringArray("access_groups")

        // An empty or missing access group list leaves the stored permissions and topics
        // unchanged.
        if(permissions != null) {
            if (permissions.isNotEmpty()) {
                UserConfigurationManager.addLoginPermission(applicationContext, *permissions)
                val permObject = permissions.toMutableSet()
                TopicsManager.getInstance(this).setLoginAccessGroupTopics(this, permObject)
            }
        }
        UserConfigurationManager.setUsername(applicationContext, username)
        UserConfigurationManager.setPasswordHash(applicationContext, passwordHash)
        notificationIntent.action = "LOGIN_INTENT"
        payloadPrepare.putString("login_status", "login_ok")
        notificationIntent.putExtras(payloadPrepare)
        manager.sendBroadcast(notificationIntent)

    }

    /**
     * A message containing "invalid logindata" is tracked as a failed login and any other message
     * as missing rights; with no message nothing is tracked. The login is invalidated and its
     * permissions removed in every case.
     */
    fun onLoginError(payload: Bundle) {
        val message = payload.getString("error_message", null)
        if(message != null) {
            if(message.contains("invalid logindata")){
                TrackingManager.getInstance().trackEventNew(this.applicationContext, "premium",
                        "login_user_failed", "", 0)
            }else {
                TrackingManager.getInstance().trackEventNew(this.applicationContext, "premium",
                        "login_user_no_rights", "", 0)
            }
        }
        // The whole task payload is forwarded, with login_status added, so receivers also get
        // error_message.
        payload.putString("login_status", "login_error")
        UserConfigurationManager.setValidLogin(applicationContext, false)
        UserConfigurationManager.removeLoginPermission(applicationContext)

        val manager = LocalBroadcastManager.getInstance(applicationContext)

        val notification = Intent("LOGIN_INTENT")
        notification.putExtras(payload)
        manager.sendBroadcast(notification)
        Log.d(TAG, payload.toString())
    }

    /**
     * Forwards the task payload with login_status set to login_progress, without changing any
     * stored state.
     */
    fun onLoginProgress(payload: Bundle) {
        payload.putString("login_status", "login_progress")

        val manager = LocalBroadcastManager.getInstance(applicationContext)

        val notification = Intent("LOGIN_INTENT")
        notification.putExtras(payload)
        manager.sendBroadcast(notification)
        Log.d(TAG, payload.toString())
    }

    /**
     * The view model's result reaches updatePermissions through the handler.
     */
    fun  fetchPermissions(){
        contentServiceViewModel.fetchPermissionsFromRemote(PermissionsHandler(this))
    }

    private fun issueDownloadedAndFetchGeometry(m: Message?){
        if(m != null){
            val data = m.data
            val url = data.getString("URL") ?: ""
            var geometryUrl = url
            val index = url.lastIndexOf('/')
            geometryUrl = geometryUrl.removeRange(index, geometryUrl.length)
            AsyncGeometryLoaderTask(geometryUrl, "POST", HashMap(), HashMap(), GeometryFetchedHandler(this), data).executeOnExecutor(mThreadPoolExecutor)
        }

    }

    /**
     * Same request as the Message variant, but the bundle holds only URL. It is used after an
     * issue finishes downloading.
     */
    private fun issueDownloadedAndFetchGeometry(url: String){
        val data = Bundle()
        data.putString("URL", url)
        var geometryUrl = url
        val index = url.lastIndexOf('/')
        geometryUrl = geometryUrl.removeRange(index, geometryUrl.length)
        AsyncGeometryLoaderTask(geometryUrl, "POST", HashMap(), HashMap(), GeometryFetchedHandler(this), data).executeOnExecutor(mThreadPoolExecutor)
    }

    /**
     * Stores the geometry and the issue JSON, then queues every page of the issue, whether or not
     * it is already on disk, under popup_data's offline_url. Pages, queueing and the JSON insert
     * all require a non-empty data object; otherwise only the geometry is stored.
     */
    private fun issueDownloaded(m: Message?){
        var requestUrlTemp = ""
        var jsonTemp = ""
        val popupData: HashMap<String, String> = HashMap()
        var responseObject: ResponseObject? = null
        val data = m?.data
        if(data != null){
            val geometryData = data.get("geometry_data") as? String

            if(geometryData != null && geometryData != ""){
                val url = data.getString("URL") ?: ""
                if(url != "") {
                    var geometryUrl = url
                    val index = url.lastIndexOf('/')
                    geometryUrl = geometryUrl.removeRange(index, geometryUrl.length)
                    geometryUrl += "_geometry"
                    val newConfig = EntityContent(null, geometryUrl, geometryData, null)
                    database.daoContentTable().insertEntityContent(arrayListOf(newConfig))
                }
            }
            val responseObjectHelper = data.getSerializable("data")
            if(responseObjectHelper != null && responseObjectHelper is ResponseObject){
                responseObject = responseObjectHelper
            }
            // Only String entries of the popup data are kept; offline_url among them becomes the
            // queue key.
            val storedPopupData: Any? = data.getSerializable("popup_data")
            if(storedPopupData != null && storedPopupData is HashMap<*,*>){
                for(entry in storedPopupData) {
                    if(entry.key is String && entry.value is String) {
                        popupData.put(entry.key as String, entry.value as String)
                    }
                }
            }
            requestUrlTemp = data.getString("URL", "")
            jsonTemp = data.getString("json", "")
        }
        val mediaObjects: ArrayList<DataObjectRefactored>? = responseObject?.dataObject?.children
        if(mediaObjects != null && mediaObjects.size > 0){
            // Pages are the children of the first child, the same path resumeDownload and
            // checkIfIssueDownloadIsComplete use.
            val pages = responseObject?.dataObject?.children?.getOrNull(0)?.children

            val regionData =  UserConfigurationManager.getPropertySerializable(applicationContext, "user_selected_region")
            // The queue key is offline_url exactly as received, without being made absolute here.
            val issueURL = popupData.get("offline_url")
            if(regionData is RegionData && pages != null && issueURL != null) {
                val imageToDownloadList = ArrayList<Pair<String, String>?>()
                for (item: DataObjectRefactored in pages) {
                    val contentObject = AppUtils.findContentObjectByType(item, 11)
                    if (contentObject != null &&contentObject.url != null) {

                        // PDF pairs hold (expected file path, absolute URL). Image pairs below
                        // hold (files directory, original-size URL), the same shapes
                        // resumeDownload builds.
                        if(contentObject.url.endsWith(".pdf")){
                            var validPdfUrl: Uri = Uri.parse(contentObject.url)
                            val newUri = validPdfUrl.toString()
                            if(!newUri.startsWith("http")){
                                validPdfUrl = NetworkUtils.buildNetworkUri(regionData.currSchemeAndHost, contentObject.url)
                            }
                            var tempPath = ""
                            try {
                                tempPath = AppUtils.getRandomTempFileWithoutCreating(validPdfUrl.toString(), filesDir.absolutePath)
                            } catch (e: NoSuchAlgorithmException) {
                            }
                            val pair = Pair(tempPath, validPdfUrl.toString())
                            imageToDownloadList.add(pair)

                        }else {
                            val basePath = NetworkUtils.buildNetworkUri(regionData.currSchemeAndHost, contentObject.url).toString()
                            val bigUrl = AppUtils.buildUrlForImageInOriginalSize(applicationContext, basePath)
                            var tempPath: String? = null
                            try {

                                val index = bigUrl.indexOf("/")
                                val shortUrl = bigUrl.substring(index)
                                tempPath = AppUtils.getRandomTempFile(shortUrl, filesDir.absolutePath)
                            } catch (e: NoSuchAlgorithmException) {
                                e.printStackTrace()
                            }
                            if (tempPath != null) {
                                val pair = Pair(filesDir.absolutePath, bigUrl)
                                imageToDownloadList.add(pair)
                            }
                        }

                    }
                }
                // The total equals the list size, so progress starts at 0, unlike a resumed issue.
                addDownloadToQueue(issueURL, imageToDownloadList, imageToDownloadList.size)
                AccessorLiveDataIssueDownloadProgress.startWith(imageToDownloadList.size, issueURL)
            }
            // The JSON is stored under its request URL, which is the key resumeDownload reads it
            // back with.
            val values = ContentValues()
            values.put(ContentContract.ContentData.REQUEST_URL, requestUrlTemp)
            values.put(ContentContract.ContentData.JSON_CONTENT, jsonTemp)
            contentResolver.insert(ContentContract.ContentData.CONTENT_URI, values)
            // Starts this issue only if no other issue is running; otherwise it waits in the
            // queue.
            startNextIssueDownloadInQueue()
        }

    }

    /**
     * pageUrl names the page a loader finished. A page of a cancelled run that is not the pending
     * one at its index in the running issue (as when the issue was resumed meanwhile) is not
     * counted again.
     */
    private fun handlePageDownloaded(success: Boolean, pageIndex: Int, pageUrl: String? = null){
        // A late callback is ignored when the slot at pageIndex no longer holds pageUrl. A slot
        // already nulled by an earlier success, or one refilled by resumeDownload, fails this
        // test. Callers that pass no URL are never filtered.
        val running = urlOfRunningDownload
        if (pageUrl != null && running != null && downloadsInQueue[running]?.getOrNull(pageIndex)?.second != pageUrl) return
        if(itemDownloadCounter == -1){
            itemDownloadCounter = 0
        }
        itemDownloadCounter++
        if(success){
            // On success the slot is nulled before the notification updates and before the next
            // page starts. startDownloadOfNextPage looks for the first non-null slot, so without
            // this the same page would be picked again.
            val downloadUrl = urlOfRunningDownload
            if(downloadUrl != null){
                updateCurrentDownloadListAfterDownload(pageIndex)
                AccessorLiveDataIssueDownloadProgress.finishedOneDownload(downloadUrl)
                updateNotification(totalPagesOfCurrentDownload)
            }
            startDownloadOfNextPage()
        } else {
            // A single failed page ends the whole issue: live data is told, the error notification
            // is shown and the issue is dropped before the next one starts.
            val downloadUrl = urlOfRunningDownload
            if(downloadUrl != null) {
                AccessorLiveDataIssueDownloadProgress.downloadFailed(downloadUrl)
            }
            offlineDownloadError()
            removeCurrentDownloadFromQueue()
            startNextIssueDownloadInQueue()
        }
    }

    /**
     * A URL already queued has its list and total replaced, and LinkedHashMap keeps its original
     * position. issueDownloadTotal still rises on every call.
     */
    private fun addDownloadToQueue(url: String, pageList: ArrayList<Pair<String, String>?>, totalValidPagesToDownload: Int) {
        downloadTotalCounts.put(url, totalValidPagesToDownload)
        downloadsInQueue.put(url, pageList)
        issueDownloadTotal++
    }

    //only looks up the page list, moving a page is not implemented
    private fun changePagePriority(url: String, positionToMove: Int){
        val list = downloadsInQueue.get(url)
    }

    /**
     * Nulls the slot instead of removing it, so the indices held by other handlers still point at
     * their pages. An index past the list end, or a missing list, changes nothing.
     */
    private fun updateCurrentDownloadListAfterDownload(pageIndex: Int){
        val urlToRunningDownload = urlOfRunningDownload
        if(urlToRunningDownload != null){
            val list = downloadsInQueue.get(urlToRunningDownload)
            if(list?.size ?: -1 > pageIndex){
                list?.set(pageIndex, null)
            }
        }
    }

    /**
     * Starts at most one loader, for the first non-null slot; its handler calls
     * handlePageDownloaded, which calls this again. An issue with no running key, no list or an
     * empty list is dropped and the next issue starts.
     */
    private fun startDownloadOfNextPage(){
        val currentDownloadingKey = urlOfRunningDownload
        if(currentDownloadingKey == null){
            removeCurrentDownloadFromQueue()
            startNextIssueDownloadInQueue()
            return
        }
        val currentDownloadItemList = downloadsInQueue.get(currentDownloadingKey)
        if(currentDownloadItemList == null || currentDownloadItemList.isEmpty()){
            removeCurrentDownloadFromQueue()
            startNextIssueDownloadInQueue()
            return
        }
        var nextImagePair: Pair<String, String>? = null
        // indexOf compares pairs by their contents, so two identical pairs in one list both
        // resolve to the first one's index.
        for(pair: Pair<String, String>? in currentDownloadItemList){
            if(pair == null){
                continue
            }
            val (localUrl, remoteUrl) = pair
            if(localUrl != null && localUrl != "" && remoteUrl != null && remoteUrl != "") {
                if (remoteUrl.endsWith(".pdf")) {
                    val folder = File(localUrl)
                    // A PDF already on disk is counted as done at once, without going to the
                    // network, through a direct recursive call.
                    if(folder.exists()){
                        handlePageDownloaded(true, currentDownloadItemList.indexOf(pair))
                    }else {
                        ImageLoader.loadPdfFromRemoteSerially(remoteUrl, localUrl, PdfHandler(this, currentDownloadingKey, currentDownloadItemList.indexOf(pair)))
                    }
                } else {
                    ImageLoader.loadBitmapFromRemoteSerially(remoteUrl, this.getString(R.string.server_preferred_request_method), localUrl, -1, BitmapHandler(this, currentDownloadingKey, currentDownloadItemList.indexOf(pair)))
                }
                // A first non-null pair with an empty local or remote part leaves this null, so
                // the issue is treated as finished.
                nextImagePair = pair
            }
            //only the first remaining page is looked at
            break
        }
        // When no slots remain, the counter is set to the total to show completion. If
        // updateNotification already finished the issue, the total is -1 but mNotification is
        // null, so nothing is shown.
        if(nextImagePair == null){
            itemDownloadCounter = totalPagesOfCurrentDownload
            updateNotification(itemDownloadCounter)
            removeCurrentDownloadFromQueue()
            startNextIssueDownloadInQueue()
        }
    }

    /**
     * Starts the oldest queued issue unless one is already running. An empty queue resets the
     * issue counters used in the notification title.
     */
    private fun startNextIssueDownloadInQueue(){
        if(urlOfRunningDownload != null){
            return
        }
        val queueIsEmpty = downloadsInQueue.isEmpty()
        if(queueIsEmpty){
            issueDownloadTotal = 0
            currentIssueDownload= 0
            return
        }
        val nextKey = downloadsInQueue.keys.iterator().next()
        // An empty key is left in the queue and nothing starts.
        if(nextKey.length > 0){
            urlOfRunningDownload = nextKey
            val currentDownload = downloadsInQueue.get(nextKey)
            if(currentDownload != null && !currentDownload.isEmpty()){
                val currentDownloadTotal = downloadTotalCounts.get(nextKey)
                if(currentDownloadTotal != null){
                    totalPagesOfCurrentDownload = currentDownloadTotal
                    // Pages already present count as done. A resumed issue with a total of 20 and
                    // 5 queued pairs starts at 15.
                    itemDownloadCounter = currentDownloadTotal - currentDownload.size
                }else {
                    totalPagesOfCurrentDownload = currentDownload.size
                }
                // No start notification is built when the list is empty; startDownloadOfNextPage
                // then drops that issue and moves on.
                currentIssueDownload++
                val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                val mBuilder: NotificationCompat.Builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The user-visible name of the channel.
                    val name: CharSequence = applicationContext.getString(R.string.pdf_autodownload_notification_channel_title)
                    // The user-visible description of the channel.
                    val description = applicationContext.getString(R.string.pdf_autodownload_notification_channel_description)
                    val importance = NotificationManager.IMPORTANCE_LOW
                    val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
                    // Configure the notification channel.
                    mChannel.description = description
                    manager?.createNotificationChannel(mChannel)
                }
                mBuilder.setSmallIcon(R.drawable.stat_download_arrow_active)
                mBuilder.priority = NotificationCompat.PRIORITY_LOW
                mBuilder.setContentTitle(this.applicationContext.getString(R.string.pdf_autodownload_notification_title))
                mBuilder.setTicker(this.applicationContext.getString(R.string.pdf_autodownload_notification_ticker_text))
                mBuilder.setOnlyAlertOnce(true)
                mNotification = mBuilder.build()
                manager?.notify(NOTIFICATION_ID, mNotification)
            }
            // Runs even for an empty list, which is then removed so the following issue can start.
            startDownloadOfNextPage()
        }
    }

    /**
     * Removing the running issue from both maps and clearing the key is what lets
     * startNextIssueDownloadInQueue start the next one.
     */
    private fun removeCurrentDownloadFromQueue(){
        val runningUrl = urlOfRunningDownload
        if(runningUrl != null){
            downloadsInQueue.remove(runningUrl)
            downloadTotalCounts.remove(runningUrl)
        }
        urlOfRunningDownload = null
        itemDownloadCounter = -1
    }

    /**
     * Going through removeCurrentDownloadFromQueue for the running issue also clears
     * urlOfRunningDownload and the page counter.
     */
    private fun removeDownloadFromQueueWithUrl(url: String){
        if(url == urlOfRunningDownload){
            removeCurrentDownloadFromQueue()
        }
        else{
            downloadsInQueue.remove(url)
            downloadTotalCounts.remove(url)
        }
    }

    /**
     * Stores the String entries of the task's list as login permissions, in the database and as a
     * user property, and sets them as push topics. No message or no data reports a failed purchase
     * result. An empty list reports no result but still overwrites the stored set and topics with
     * an empty one.
     */
    private fun updatePermissions(m: Message?) {
        if (m == null || m.peekData() == null) {
            AccessorLiveDataBuyProduct.setResult(false)
            return
        }
        val arrayOfPermissions = ArrayList<String>()
        val responseObject = m.data.getSerializable("data")
        if (responseObject != null && responseObject is ArrayList<*>) {
            if(responseObject.isNotEmpty()) {
                AccessorLiveDataBuyProduct.setResult(true)
            }
            for (obj in responseObject) {
                if (obj is String)
                    arrayOfPermissions.add(obj)
            }

        }

        val listOfPermissions = ArrayList<EntityPermission?>()
        for (perm: String in arrayOfPermissions) {
            listOfPermissions.add(EntityPermission(perm, "login", null))
        }
        val database = DatabaseStandard.getInstance(applicationContext)
        database?.daoPermissions()?.insert(listOfPermissions)
        // Stored as an ArrayList property, next to the database rows written above.
        UserConfigurationManager.setPropertySerializable(applicationContext, "user_selected_permissions", arrayOfPermissions)

        //Setting new permissions for the user
        val permissionSet: Set<String> = arrayOfPermissions.toSet()
        TopicsManager.getInstance(this).setLoginAccessGroupTopics(this, permissionSet)
    }

    /**
     * Records the image URL and local path so that resumeDownload and
     * checkIfIssueDownloadIsComplete can later find the file. It then counts the page, passing the
     * URL so that late callbacks are filtered.
     */
    private fun saveBitmap(m: Message?, url: String, pageIndex: Int){
        if(m != null) {
            val data = m.data
            if(data != null){
                val imageUrl = data.getString("URL")
                val localPath = data.getString("localpath")
                val values = ContentValues()
                values.put(ImageContract.ImageEntry.IMAGE_URL, imageUrl)
                values.put(ImageContract.ImageEntry.IMAGE_LOCAL_PATH, localPath)
                contentResolver.insert(ImageContract.ImageEntry.CONTENT_URI, values)
                handlePageDownloaded(true, pageIndex, imageUrl)
            }
        }
    }

    /**
     * Creates the PDF thumbnail before counting the page. An empty URL or local path counts
     * nothing, so the issue neither advances nor fails.
     */
    private fun handlePdfDownloadDone(m: Message, issueUrl: String, pageIndex: Int){
        val data = m.data
        if(data != null){
            val url = data.getString("URL", "")
            val localPath = data.getString("localpath", "")
            if(localPath != "" && url != ""){
                AppUtils.createPdfThumbnail(localPath, url, this)
                handlePageDownloaded(true, pageIndex, url)
            }
        }

    }

    /**
     * Shows the error notification only while a download notification is active, because
     * updateNotification ignores calls when mNotification is null.
     */
    private fun offlineDownloadError(){
        updateNotification(-1)
    }

    /**
     * The failing issue's URL is read from popup_data. When it is missing or the message is null,
     * only the notification is updated.
     */
    private fun downloadError(m: Message?){
        val popupData = m?.data?.getSerializable("popup_data") as? HashMap<*, *>
        (popupData?.get("offline_url") as? String)?.let { AccessorLiveDataIssueDownloadProgress.downloadFailed(it) }
        offlineDownloadError()
    }

    override fun onDestroy() {
        super.onDestroy()
        // cancel throws IllegalStateException for a scope without a Job, and that exception is
        // caught here.
        try {
            this.cancel()
        }catch (e: IllegalStateException){ }
    }

    companion object {
        private val TAG = ContentService::class.java.simpleName
        /**
         * Every download notification, manual or automatic, uses this ID, so each notify replaces
         * the one shown before.
         */
        private val NOTIFICATION_ID = 343
        private val CHANNEL_ID = "AUTOMATIC DOWNLOAD CHANNEL"
    }

    init {
        val unit = TimeUnit.SECONDS
        val workQueue = LinkedBlockingQueue<Runnable>()
        val numberOfCores = Runtime.getRuntime().availableProcessors()
        // The core size is half the cores, so 8 cores give 4 threads. The work queue is unbounded
        // and never fills, so ThreadPoolExecutor does not add threads above the core size, and the
        // 30-second timeout only applies to such extra threads. With one core the core size is 0,
        // and the executor still starts a thread when none is running.
        val startingPoolSize = numberOfCores shr 1
        val growingMaximumPoolSize = numberOfCores
        val growingPoolTimeout = 30
        mThreadPoolExecutor = ThreadPoolExecutor(startingPoolSize, growingMaximumPoolSize, growingPoolTimeout.toLong(), unit, workQueue)

        // Each binder method calls the service method of the same name and returns its result
        // unchanged.
        mBinder = object : ContentServiceInterface.Stub() {

            override fun hasValidLogin(): Boolean {
                return hasLogin()
            }

            override fun performLogin(username: String, password: String) {
                this@ContentService.performLogin(username, password)
            }

            override fun getConfigFromRemote() {
                this@ContentService.getConfigFromRemote()
            }

            override fun collectGarbage() {
                this@ContentService.collectGarbage()
            }

            override fun startAutoDownload() {
                this@ContentService.startAutoDownload()
            }

            override fun fetchPermissions() {
                this@ContentService.fetchPermissions()
            }

            override fun checkIfIssueDownloadIsComplete(mUrl: String): Boolean {
                return this@ContentService.checkIfIssueDownloadIsComplete(mUrl)
            }

            override fun fetchIssueFromRemote(data: Map<*, *>) {
                this@ContentService.fetchIssueFromRemote(data)
            }

            override fun isDownloadRunning(url: String): Boolean {
                return this@ContentService.isDownloadRunning(url)
            }

            override fun resumeDownload(url: String) {
                this@ContentService.resumeDownload(url)
            }

            override fun cancelDownload(url: String) {
                this@ContentService.cancelDownload(url)
            }
        }
    }
}
