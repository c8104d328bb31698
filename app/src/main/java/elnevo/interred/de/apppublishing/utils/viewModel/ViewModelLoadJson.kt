/*
 * Answers screens' JSON requests through one LiveData of Bundles, each tagged with its URL and the
 * caller's id so observers can tell answers apart. All loads run in order on one background thread
 * shared by every instance. A remote answer is parsed as a check, stored in the content table
 * under its URL and then delivered, so the next local load for that URL finds it. The combined
 * load delivers the stored copy first, if there is one, and then the remote answer, so a caller
 * may receive two bundles for one id.
 */
package elnevo.interred.de.apppublishing.utils.viewModel

import android.app.Application
import android.content.ContentValues
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.utils.JSONParser
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.contracts.ContentContract
import java.util.concurrent.Executors

/**
 * Loads JSON for a screen: locally from content_table, remotely through NetworkUtils (the answer is
 * stored), or both. Each result is a Bundle with "json" (a ResponseObject for returnType 1, else the
 * text), "URL", "download_type" (0 local, 1 remote) and "load_id".
 */
class ViewModelLoadJson(application: Application) : AndroidViewModel(application) {
    val data = MutableLiveData<Bundle>()

    fun loadJsonLocally(url: String, returnType: Int, id: Int) {
        // Nothing is delivered when no stored copy exists.
        executor.execute { readLocal(url)?.let { post(url, it, returnType, 0, id) } }
    }

    fun loadJsonFromRemote(url: String, returnType: Int, doChecksumCheck: Boolean, id: Int) {
        executor.execute { loadRemote(url, returnType, id) }
    }

    fun loadJsonFromRemoteAndLocally(url: String, returnType: Int, doChecksumCheck: Boolean, id: Int) {
        executor.execute {
            readLocal(url)?.let { post(url, it, returnType, 0, id) }
            // Runs in the same task after the local read, so the local bundle is posted first.
            loadRemote(url, returnType, id)
        }
    }

    private fun readLocal(url: String): String? {
        // Matches the request URL exactly; when several rows match, the first row the cursor
        // returns is used.
        val cursor = getApplication<Application>().contentResolver.query(ContentContract.ContentData.CONTENT_URI,
                arrayOf(ContentContract.ContentData.JSON_CONTENT), ContentContract.ContentData.REQUEST_URL + " = ?", arrayOf(url), null)
                ?: return null
        // use closes the cursor on the early return as well.
        cursor.use { return if (it.moveToFirst()) it.getString(0) else null }
    }

    private fun loadRemote(url: String, returnType: Int, id: Int) {
        val app = getApplication<Application>()
        // Any network failure ends the load silently: no bundle is delivered and no row is stored.
        val json = try {
            NetworkUtils.loadJsonFromRemote(url, app.getString(R.string.server_preferred_request_method), false)
        } catch (e: Exception) {
            return
        }
        // Text that does not parse is neither stored nor delivered, so a bad answer cannot replace
        // a stored copy that is good.
        if (JSONParser.transformJsonToDataObject(json) == null) {
            return
        }
        val values = ContentValues()
        values.put(ContentContract.ContentData.REQUEST_URL, url)
        values.put(ContentContract.ContentData.JSON_CONTENT, json)
        app.contentResolver.insert(ContentContract.ContentData.CONTENT_URI, values)
        post(url, json, returnType, 1, id)
    }

    private fun post(url: String, json: String, returnType: Int, downloadType: Int, id: Int) {
        val bundle = Bundle()
        // For returnType 1 the text is parsed again into a ResponseObject; any other type carries
        // the raw text.
        if (returnType == 1) {
            bundle.putSerializable("json", JSONParser.transformJsonToDataObject(json))
        } else {
            bundle.putString("json", json)
        }
        bundle.putString("URL", url)
        bundle.putInt("download_type", downloadType)
        bundle.putInt("load_id", id)
        // each result is delivered: postValue would keep only the last of two quick answers
        mainHandler.post { data.value = bundle }
    }

    companion object {
        private val executor = Executors.newSingleThreadExecutor()
        /**
         * Posting through the main looper sets each value on the main thread, in the order the
         * tasks finished.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
    }
}
