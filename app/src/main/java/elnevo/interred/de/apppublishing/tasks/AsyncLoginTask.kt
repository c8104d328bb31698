/*
 * Runs the login request on a background thread and reports each stage to the Handler given at
 * construction. doInBackground first publishes the username, which onProgressUpdate forwards on
 * the main thread before any network work. It then posts the credentials and builds the final
 * message that onPostExecute sends.
 */
package elnevo.interred.de.apppublishing.tasks

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message
import elnevo.interred.de.apppublishing.exceptions.ServerErrorException
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import org.json.JSONObject

/**
 * Logs the user in: params are the auth URL, username, password, request method and config checksum.
 * Sends the username and the sha512 hash of the password; reports 412 when the request starts, 567
 * with "username", "password" (the hash) and "access_groups", or 786 with "error_message".
 */
@Suppress("DEPRECATION")
class AsyncLoginTask(private val handler: Handler) : AsyncTask<String, Bundle, Message>() {

    override fun doInBackground(vararg params: String): Message {
        // Needs at least five params in this order; fewer throws here, outside the try, and no
        // final message is built.
        val (url, username, password, method, checksum) = params
        val progress = Bundle()
        progress.putString("username", username)
        publishProgress(progress)
        val data = Bundle()
        val message = Message.obtain()
        // Starts as the error code, so every path that does not reach the success branch reports
        // 786.
        message.what = 786
        try {
            val passwordHash = AppUtils.sha512(password)
            val answer = JSONObject(NetworkUtils.loadJsonFromRemote(url, method, false,
                    hashMapOf("username" to username, "password" to passwordHash, "checksum" to checksum)))
            val error = answer.optString("error_message", "")
            // optString gives "" for both a missing and an empty error_message, and either one
            // counts as success.
            if (error != "") {
                data.putString("error_message", error)
            } else {
                val groups = answer.optJSONArray("access_groups")
                data.putString("username", username)
                data.putString("password", passwordHash)
                // A missing access_groups array gives an empty array; groups!! is only reached
                // when the length is above zero.
                data.putStringArray("access_groups", Array(groups?.length() ?: 0) { groups!!.getString(it) })
                message.what = 567
            }
        } catch (e: ServerErrorException) {
            // This catch must stay above the general one, which would otherwise also take server
            // errors.
            data.putString("error_message", "server error ${e.code}")
        } catch (e: Exception) {
            data.putString("error_message", e.toString())
        }
        message.data = data
        return message
    }

    override fun onProgressUpdate(vararg values: Bundle) {
        val message = Message.obtain()
        message.what = 412
        message.data = values[0]
        handler.sendMessage(message)
    }

    override fun onPostExecute(result: Message) {
        handler.sendMessage(result)
    }
}
