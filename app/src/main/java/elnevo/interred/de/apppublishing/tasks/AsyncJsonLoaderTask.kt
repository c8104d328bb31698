package elnevo.interred.de.apppublishing.tasks

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message
import elnevo.interred.de.apppublishing.utils.JSONParser
import elnevo.interred.de.apppublishing.utils.NetworkUtils

/**
 * Loads and parses one JSON document. The header map (HT_ACCESS_* credentials) is merged into the
 * payload, which NetworkUtils reads them from. Reports 67 with "URL", "json", "data" (ResponseObject)
 * and "popup_data" (the payload as given), or 563.
 */
@Suppress("DEPRECATION")
open class AsyncJsonLoaderTask(
        protected val url: String,
        protected val method: String,
        private val headers: HashMap<String, String>,
        private val payload: HashMap<String, String>,
        private val handler: Handler
) : AsyncTask<Void, Void, Message>() {

    protected fun load(): String {
        val request = HashMap(payload)
        request.putAll(headers)
        return NetworkUtils.loadJsonFromRemote(url, method, false, request)
    }

    override fun doInBackground(vararg params: Void?): Message {
        val data = Bundle()
        data.putString("URL", url)
        data.putSerializable("popup_data", payload)
        val message = Message.obtain()
        message.what = 563
        try {
            val json = load()
            val responseObject = JSONParser.transformJsonToDataObject(json)
            if (responseObject != null) {
                data.putString("json", json)
                data.putSerializable("data", responseObject)
                message.what = 67
            }
        } catch (e: Exception) {
            data.putString("error_message", e.toString())
        }
        message.data = data
        return message
    }

    override fun onPostExecute(result: Message) {
        handler.sendMessage(result)
    }
}
