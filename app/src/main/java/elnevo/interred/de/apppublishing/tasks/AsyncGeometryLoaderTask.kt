package elnevo.interred.de.apppublishing.tasks

import android.os.Bundle
import android.os.Handler
import android.os.Message

/** Loads the page geometry of an issue from its folder URL; reports 67 with the given Bundle plus "geometry_data" when it loaded. */
class AsyncGeometryLoaderTask(
        url: String,
        method: String,
        headers: HashMap<String, String>,
        payload: HashMap<String, String>,
        handler: Handler,
        private val passThrough: Bundle
) : AsyncJsonLoaderTask(url, method, headers, payload, handler) {

    override fun doInBackground(vararg params: Void?): Message {
        val message = Message.obtain()
        val data = Bundle(passThrough)
        try {
            data.putString("geometry_data", load())
        } catch (e: Exception) {
            // the geometry is optional: the issue is downloaded without it
        }
        message.what = 67
        message.data = data
        return message
    }
}
