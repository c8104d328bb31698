package elnevo.interred.de.apppublishing.tasks

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message
import elnevo.interred.de.apppublishing.exceptions.ServerErrorException
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import java.io.IOException

/**
 * Loads the app config: params are the URL and the request method. Reports what 0 with
 * "CONFIG_PAYLOAD", or what 1 with "CONFIG_ERROR" (the HTTP status) or "CONFIG_CONNECTION_ERROR".
 */
@Suppress("DEPRECATION")
class AsyncConfigLoaderTask(private val handler: Handler) : AsyncTask<String, Void, Message>() {

    override fun doInBackground(vararg params: String): Message {
        val message = Message.obtain()
        val data = Bundle()
        try {
            data.putString("CONFIG_PAYLOAD", NetworkUtils.loadJsonFromRemote(params[0], params[1], false))
            message.what = 0
        } catch (e: ServerErrorException) {
            data.putInt("CONFIG_ERROR", e.code)
            message.what = 1
        } catch (e: IOException) {
            data.putString("CONFIG_CONNECTION_ERROR", e.toString())
            message.what = 1
        }
        message.data = data
        return message
    }

    override fun onPostExecute(result: Message) {
        handler.sendMessage(result)
    }
}
