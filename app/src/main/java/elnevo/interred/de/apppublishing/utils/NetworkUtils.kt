/*
 * Sends HTTP requests for JSON text, bitmaps, SVG text and file downloads, each over a fresh
 * HttpURLConnection wrapped by Firebase Performance's FirebasePerfUrlConnection.instrument, and
 * builds request URIs with encoded query parameters. The JSON and bitmap loaders share one
 * pattern: set the client headers, add a Basic Authorization header and, for the JSON loaders, the
 * authtoken header, write a JSON envelope from buildJsonRequestString when the method is "POST",
 * then check the response code and read the body. Two pieces of state live on the object and are
 * shared by every call: theToken and the stored credential pair set through setHtAccessUsername
 * and setHtAccessPassword. They must be set before the requests that rely on them, since each
 * request reads them only while it builds its headers. Response codes a loader does not accept are
 * turned into ServerErrorException, after which the connection is disconnected.
 */
package elnevo.interred.de.apppublishing.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import elnevo.interred.de.apppublishing.BuildConfig
import elnevo.interred.de.apppublishing.exceptions.ServerErrorException
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.HashMap
import java.util.Locale
import java.util.Scanner
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

object NetworkUtils {
    /**
     * Read by the JSON loaders into a local before use, and sent as the "authtoken" header when
     * not null; the bitmap, file and SVG methods never send it.
     */
    var theToken: String? = null

    private val TAG = NetworkUtils::class.java.simpleName
    /**
     * Number of bytes requested per read in writeFromRemoteToFile, so a download is copied and
     * reported in chunks of at most 4096 bytes.
     */
    private val BYTE_WINDOW_SIZE = 4096

    /**
     * Sent as the "version" request header by most loaders; the third JSON overload does not send
     * it.
     */
    private val VERSION_CODE = "3"

    /**
     * Used as the Basic auth pair only when a request's payload does not carry both
     * HT_ACCESS_USERNAME and HT_ACCESS_PASSWORD, and always by the overloads that take no payload.
     */
    private var HT_ACCESS_USERNAME = ""
    private var HT_ACCESS_PASSWORD = ""

    fun setHtAccessUsername(username: String) {
        HT_ACCESS_USERNAME = username
    }

    fun setHtAccessPassword(password: String) {
        HT_ACCESS_PASSWORD = password
    }

    /**
     * Builds the envelope
     * {"header":{"device":{"type","app_time"},"os":{"version","type","sdk_version"},"app_version"},"data":{"response_type"}};
     * response_type is "checksum" when isChecksumRequest is true, otherwise "data".
     */
    @Throws(JSONException::class)
    private fun buildJsonRequestString(isChecksumRequest: Boolean): String {
        val jsonObject = JSONObject()
        val header = JSONObject()
        val device = JSONObject()
        val os = JSONObject()
        val data = JSONObject()
        val deviceType = Build.MODEL
        // Epoch milliseconds as a string, so two requests built in the same millisecond carry the
        // same app_time.
        val appTime = "" + System.currentTimeMillis()
        val osVersion = Build.VERSION.RELEASE
        if (isChecksumRequest) {
            data.put("response_type", "checksum")
        } else {
            data.put("response_type", "data")
        }
        os.put("version", osVersion)
        os.put("type", "android")
        os.put("sdk_version", Build.VERSION.SDK_INT)
        device.put("type", deviceType)
        device.put("app_time", appTime)
        header.put("device", device)
        header.put("os", os)
        header.put("app_version", BuildConfig.VERSION_NAME)
        jsonObject.put("header", header)
        jsonObject.put("data", data)
        return jsonObject.toString()
    }

    @Throws(JSONException::class)
    private fun buildJsonRequestString(isChecksumRequest: Boolean, additionalPayload: HashMap<String, String>): String {
        val jsonObject = JSONObject()
        val header = JSONObject()
        val device = JSONObject()
        val os = JSONObject()
        val data = JSONObject()
        val deviceType = Build.MODEL
        val appTime = "" + System.currentTimeMillis()
        val osVersion = Build.VERSION.RELEASE
        if (isChecksumRequest) {
            data.put("response_type", "checksum")
        } else {
            data.put("response_type", "data")
        }
        os.put("version", osVersion)
        os.put("type", "android")
        os.put("sdk_version", Build.VERSION.SDK_INT)
        device.put("type", deviceType)
        device.put("app_time", appTime)
        header.put("device", device)
        header.put("os", os)
        header.put("app_version", BuildConfig.VERSION_NAME)
        jsonObject.put("header", header)
        jsonObject.put("data", data)
        // additional payload entries are added at the top level of the request
        for (key in additionalPayload.keys) {
            jsonObject.put(key, additionalPayload[key])
        }
        return jsonObject.toString()
    }

    @Throws(IOException::class, ServerErrorException::class, SocketException::class, SocketTimeoutException::class)
    fun loadJsonFromRemote(
        url: String,
        requestMethod: String,
        isChecksumRequest: Boolean,
        postParamPayload: HashMap<String, String>
    ): String {
        val mResultBuilder = StringBuilder()
        // The cast assumes an http or https URL; the warning below only logs and the request still
        // goes ahead.
        val urlConnection = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection
        if (urlConnection !is HttpsURLConnection) {
            Log.w(TAG, "Connection is not secure!")
        }
        urlConnection.instanceFollowRedirects = true
        // Connect and read timeouts in milliseconds, 30 seconds each.
        urlConnection.connectTimeout = 30000
        urlConnection.readTimeout = 30000
        // Copied into a local so the null check smart-casts; later changes to theToken during this
        // call do not affect the headers below.
        val token = theToken
        var line = ""
        if (token != null && token != "") {
            urlConnection.setRequestProperty("authtoken", theToken)
        }
        postParamPayload["appid"] = "4711"
        // Read before removal so the credentials go into the Authorization header rather than into
        // the JSON body built from the map.
        val htAccessUsername = postParamPayload["HT_ACCESS_USERNAME"]
        val htAccessPassword = postParamPayload["HT_ACCESS_PASSWORD"]
        postParamPayload.remove("HT_ACCESS_USERNAME")
        postParamPayload.remove("HT_ACCESS_PASSWORD")
        // strip leading and trailing control characters and spaces from every value
        for (key in postParamPayload.keys) {
            postParamPayload[key] = postParamPayload[key]!!.trim { it <= ' ' }
        }
        var jsonRequest = ""
        try {
            // On JSONException the body stays empty, so a POST then sends Content-Length 0.
            jsonRequest = buildJsonRequestString(isChecksumRequest, postParamPayload)
        } catch (e: JSONException) {
        }
        urlConnection.setRequestProperty("Accept", "*/*")
        urlConnection.setRequestProperty("Content-Type", "application/json")
        urlConnection.setRequestProperty("x-client", "wrapper-app")
        urlConnection.setRequestProperty("HTTP-X-CLIENT", "wrapper-app")
        urlConnection.setRequestProperty("source-type", "grid")
        urlConnection.setRequestProperty("version", VERSION_CODE)
        urlConnection.setRequestProperty("os", "android")
        postParamPayload.remove("HT_ACCESS_USERNAME")
        postParamPayload.remove("HT_ACCESS_PASSWORD")
        // Both keys must be present; if the payload carries only one of them, the stored pair is
        // used instead.
        if (htAccessUsername != null && htAccessPassword != null) {
            val credentials = "$htAccessUsername:$htAccessPassword"
            urlConnection.setRequestProperty(
                "Authorization",
                "Basic " + Base64.encodeToString(credentials.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)
            )
        } else {
            val credentials = "$HT_ACCESS_USERNAME:$HT_ACCESS_PASSWORD"
            urlConnection.setRequestProperty(
                "Authorization",
                "Basic " + Base64.encodeToString(credentials.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)
            )
        }
        // setRequestProperty replaces the earlier value of the same name, so this sets the same
        // authtoken again rather than adding a second header.
        if (token != null) {
            urlConnection.setRequestProperty("authtoken", token)
        }
        urlConnection.instanceFollowRedirects = true
        // Only the exact string "POST" writes a body; any other value keeps the connection's
        // default GET and sends no JSON.
        if (requestMethod == "POST") {
            try {
                urlConnection.requestMethod = requestMethod
                urlConnection.doOutput = true
                urlConnection.setRequestProperty(
                    "Content-Length",
                    "" + jsonRequest.toByteArray(Charset.forName("UTF-8")).size
                )
                val outputStream = DataOutputStream(urlConnection.outputStream)
                outputStream.write(jsonRequest.toByteArray(Charset.forName("UTF-8")))
                outputStream.close()
            } catch (e: SocketTimeoutException) {
                throw ServerErrorException()
            } catch (e: UnknownHostException) {
                throw ServerErrorException()
            }
        }
        // Reading the code sends the request if it has not been sent yet, which is when a GET
        // actually goes out.
        val responseCode = urlConnection.responseCode
        // these error codes still carry a body that is handed back to the caller
        if (responseCode != 200 && responseCode != 400 && responseCode != 402 && responseCode != 502) {
            urlConnection.disconnect()
            throw ServerErrorException(responseCode)
        }
        // For codes of 400 and above, getInputStream throws, so the body of the accepted error
        // codes has to be read from errorStream, which is null for an empty body.
        val stream = (if (responseCode != 200) urlConnection.errorStream else urlConnection.inputStream)
            ?: ByteArrayInputStream(ByteArray(0))
        // Uses the platform default charset to decode the response.
        val reader = BufferedReader(InputStreamReader(stream))
        // readLine drops line terminators, so "{\n\"a\":1\n}" is returned as "{\"a\":1}".
        while (reader.readLine()?.also { line = it } != null) {
            mResultBuilder.append(line)
        }
        reader.close()
        urlConnection.disconnect()
        return mResultBuilder.toString()
    }

    @Throws(IOException::class, ServerErrorException::class)
    fun loadJsonFromRemote(
        url: String,
        requestMethod: String,
        isChecksumRequest: Boolean,
        postParamPayload: HashMap<String, String>,
        additionalHeaders: HashMap<String, String>
    ): String {
        var line = ""
        val mResultBuilder = StringBuilder()
        val urlConnection = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection
        if (urlConnection !is HttpsURLConnection) {
            Log.w(TAG, "Connection is not secure!")
        }
        urlConnection.instanceFollowRedirects = true
        urlConnection.connectTimeout = 30000
        urlConnection.readTimeout = 30000
        var jsonRequest = ""
        try {
            jsonRequest = buildJsonRequestString(isChecksumRequest, postParamPayload)
        } catch (e: JSONException) {
        }
        val htAccessUsername = postParamPayload["HT_ACCESS_USERNAME"]
        val htAccessPassword = postParamPayload["HT_ACCESS_PASSWORD"]
        postParamPayload.remove("HT_ACCESS_USERNAME")
        postParamPayload.remove("HT_ACCESS_PASSWORD")
        urlConnection.setRequestProperty("Accept", "*/*")
        urlConnection.setRequestProperty("x-client", "wrapper-app")
        urlConnection.setRequestProperty("HTTP-X-CLIENT", "wrapper-app")
        urlConnection.setRequestProperty("version", VERSION_CODE)
        urlConnection.setRequestProperty("source-type", "grid")
        urlConnection.setRequestProperty("os", "android")
        if (htAccessUsername != null && htAccessPassword != null) {
            val credentials = "$htAccessUsername:$htAccessPassword"
            urlConnection.setRequestProperty(
                "Authorization",
                "Basic " + Base64.encodeToString(credentials.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)
            )
        } else {
            val credentials = "$HT_ACCESS_USERNAME:$HT_ACCESS_PASSWORD"
            urlConnection.setRequestProperty(
                "Authorization",
                "Basic " + Base64.encodeToString(credentials.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)
            )
        }
        // Applied after the fixed headers, so a caller header with the same name replaces a fixed
        // one; authtoken is set afterwards and therefore wins over a caller-supplied authtoken.
        for (key in additionalHeaders.keys) {
            urlConnection.setRequestProperty(key, additionalHeaders[key])
        }
        val token = theToken
        if (token != null) {
            urlConnection.setRequestProperty("authtoken", token)
        }
        urlConnection.instanceFollowRedirects = true
        if (requestMethod == "POST") {
            urlConnection.requestMethod = requestMethod
            urlConnection.doOutput = true
            urlConnection.setRequestProperty(
                "Content-Length",
                "" + jsonRequest.toByteArray(Charset.forName("UTF-8")).size
            )
            val outputStream = DataOutputStream(urlConnection.outputStream)
            outputStream.write(jsonRequest.toByteArray(Charset.forName("UTF-8")))
            outputStream.close()
        }
        val responseCode = urlConnection.responseCode
        // Any code other than 200 throws with that code; for 4xx and 5xx no body is read.
        if (responseCode != 200) {
            urlConnection.disconnect()
            throw ServerErrorException(responseCode)
        }
        val reader = BufferedReader(InputStreamReader(urlConnection.inputStream))
        while (reader.readLine()?.also { line = it } != null) {
            mResultBuilder.append(line)
        }
        reader.close()
        urlConnection.disconnect()
        return mResultBuilder.toString()
    }

    @Throws(UnsupportedEncodingException::class)
    private fun getPostDataString(params: HashMap<String, String>): String {
        val result = StringBuilder()
        var first = true
        for ((key, value) in params) {
            if (first) {
                first = false
            } else {
                result.append("&")
            }
            result.append(URLEncoder.encode(key, "UTF-8"))
            result.append("=")
            result.append(URLEncoder.encode(value, "UTF-8"))
        }
        return result.toString()
    }

    @Throws(IOException::class, ServerErrorException::class)
    fun loadJsonFromRemote(url: String, requestMethod: String, isChecksumRequest: Boolean): String {
        var line = ""
        val mResultBuilder = StringBuilder()
        val urlConnection = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection
        if (urlConnection !is HttpsURLConnection) {
            Log.w(TAG, "Connection is not secure!")
        }
        urlConnection.instanceFollowRedirects = true
        urlConnection.connectTimeout = 10000
        urlConnection.readTimeout = 10000
        var jsonRequest = ""
        try {
            jsonRequest = buildJsonRequestString(isChecksumRequest)
        } catch (e: JSONException) {
        }
        urlConnection.setRequestProperty("Accept", "*/*")
        urlConnection.setRequestProperty("x-client", "wrapper-app")
        urlConnection.setRequestProperty("source-type", "grid")
        urlConnection.setRequestProperty("HTTP-X-CLIENT", "wrapper-app")
        // Stored pair only, because this overload has no payload to take credentials from.
        val credentials = "$HT_ACCESS_USERNAME:$HT_ACCESS_PASSWORD"
        urlConnection.setRequestProperty(
            "Authorization",
            "Basic " + Base64.encodeToString(credentials.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)
        )
        val token = theToken
        if (token != null) {
            urlConnection.setRequestProperty("authtoken", token)
        }
        urlConnection.instanceFollowRedirects = true
        if (requestMethod == "POST") {
            urlConnection.requestMethod = requestMethod
            urlConnection.doOutput = true
            urlConnection.setRequestProperty(
                "Content-Length",
                "" + jsonRequest.toByteArray(Charset.forName("UTF-8")).size
            )
            val outputStream = DataOutputStream(urlConnection.outputStream)
            outputStream.write(jsonRequest.toByteArray(Charset.forName("UTF-8")))
            outputStream.close()
        }
        try {
            val responseCode = urlConnection.responseCode
            // The connection is disconnected before the exception leaves, so the caller only sees
            // the code.
            if (responseCode != 200) {
                urlConnection.disconnect()
                throw ServerErrorException(responseCode)
            }
            val reader = BufferedReader(InputStreamReader(urlConnection.inputStream))
            while (reader.readLine()?.also { line = it } != null) {
                mResultBuilder.append(line)
            }
            reader.close()
            urlConnection.disconnect()
        } catch (e: Error) {
        }
        return mResultBuilder.toString()
    }

    @Throws(IOException::class, ServerErrorException::class)
    fun loadJsonFromRemote(
        url: String,
        requestMethod: String,
        additionalHeaders: HashMap<String, String>?,
        isChecksumRequest: Boolean
    ): String {
        var line = ""
        val mResultBuilder = StringBuilder()
        val urlConnection = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection
        if (urlConnection !is HttpsURLConnection) {
            Log.w(TAG, "Connection is not secure!")
        }
        urlConnection.instanceFollowRedirects = true
        urlConnection.connectTimeout = 30000
        urlConnection.readTimeout = 30000
        var jsonRequest = ""
        try {
            jsonRequest = buildJsonRequestString(isChecksumRequest)
        } catch (e: JSONException) {
        }
        // Set before the extra headers here, so a caller-supplied "authtoken" overrides theToken
        // in this overload.
        val token = theToken
        if (token != null) {
            urlConnection.setRequestProperty("authtoken", token)
        }
        urlConnection.setRequestProperty("Accept", "*/*")
        urlConnection.setRequestProperty("x-client", "wrapper-app")
        urlConnection.setRequestProperty("HTTP-X-CLIENT", "wrapper-app")
        urlConnection.setRequestProperty("version", VERSION_CODE)
        urlConnection.setRequestProperty("os", "android")
        urlConnection.setRequestProperty("source-type", "grid")
        val credentials = "$HT_ACCESS_USERNAME:$HT_ACCESS_PASSWORD"
        urlConnection.setRequestProperty(
            "Authorization",
            "Basic " + Base64.encodeToString(credentials.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)
        )
        // A null map adds nothing.
        if (additionalHeaders != null) {
            for ((key, value) in additionalHeaders) {
                urlConnection.setRequestProperty(key, value)
            }
        }
        urlConnection.instanceFollowRedirects = true
        if (requestMethod == "POST") {
            urlConnection.requestMethod = requestMethod
            urlConnection.doOutput = true
            urlConnection.setRequestProperty(
                "Content-Length",
                "" + jsonRequest.toByteArray(Charset.forName("UTF-8")).size
            )
            var outputStream: DataOutputStream? = null
            try {
                outputStream = DataOutputStream(urlConnection.outputStream)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (outputStream != null) {
                outputStream.write(jsonRequest.toByteArray(Charset.forName("UTF-8")))
                outputStream.close()
            }
        }
        // Any failure while reading the code is turned into a number instead of propagating, so it
        // reaches the caller as ServerErrorException(417) or ServerErrorException(-1) below.
        val responseCode: Int = try {
            urlConnection.responseCode
        } catch (e: Exception) {
            // a nested cause with a message is reported as 417, anything else as -1
            if (e.cause != null) {
                if (e.cause?.cause != null) {
                    val localizedMessage = e.cause?.cause?.localizedMessage
                    if (localizedMessage != null && e.cause?.cause?.localizedMessage?.isNotEmpty() == true) {
                        417
                    } else {
                        -1
                    }
                } else {
                    -1
                }
            } else {
                -1
            }
        }
        // Both mapped failure codes differ from 200, so a failed request always ends here with the
        // connection disconnected.
        if (responseCode != 200) {
            urlConnection.disconnect()
            throw ServerErrorException(responseCode)
        }
        val reader = BufferedReader(InputStreamReader(urlConnection.inputStream))
        while (reader.readLine()?.also { line = it } != null) {
            mResultBuilder.append(line)
        }
        reader.close()
        urlConnection.disconnect()
        return mResultBuilder.toString()
    }

    fun buildNetworkUri(base: String, vararg mPathSegments: String?): Uri {
        val pathSegments = ArrayList<String?>()
        mPathSegments.toCollection(pathSegments)
        // Only the first segment loses a leading "/", so that it is not joined as "api//a"; later
        // segments are appended as they are.
        if (pathSegments.size > 0 && pathSegments[0] != null) {
            val first = pathSegments[0]
            if (first != null && first.startsWith("/")) {
                pathSegments[0] = pathSegments[0]?.substring(1)
            }
        }
        var result = Uri.parse(base)
        for (segment in pathSegments) {
            result = result.buildUpon().appendEncodedPath(segment).build()
        }
        // rebuild the query so that its parameters get encoded
        if (result.toString().contains("?")) {
            // Only pairs with an "=" survive, split at the first one. Given "q=a b&flag&k=", the
            // "flag" part is dropped, and appendQueryParameter encodes the rest to "q=a%20b&k=".
            // A value that was already percent-encoded gets encoded again.
            val params = result.toString().substring(result.toString().indexOf('?') + 1)
                .split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // The rebuild starts from everything before the first "?", and the surviving pairs are
            // then appended in their original order.
            val builder = Uri.parse(result.toString().substring(0, result.toString().indexOf("?"))).buildUpon()
            for (param in params) {
                // limit = 2 keeps later "=" signs in the value, so "t=a=b" gives key "t" and value
                // "a=b".
                val keyValue = param.split("=", limit = 2).toTypedArray()
                if (keyValue.size == 2) {
                    builder.appendQueryParameter(keyValue[0], keyValue[1])
                }
            }
            result = builder.build()
        }
        return result
    }

    @Throws(IOException::class, ServerErrorException::class)
    fun loadBitmapFromRemote(url: String, requestMethod: String, postParamPayload: HashMap<String, String>): Bitmap {
        val urlConnection = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection
        if (urlConnection !is HttpsURLConnection) {
            Log.w(TAG, "Connection is not secure!")
        }
        var jsonRequest = ""
        try {
            // Built even for GET, where it is never sent.
            jsonRequest = buildJsonRequestString(false)
        } catch (e: JSONException) {
        }
        urlConnection.setRequestProperty("Accept", "*/*")
        urlConnection.setRequestProperty("version", VERSION_CODE)
        urlConnection.setRequestProperty("os", "android")
        urlConnection.instanceFollowRedirects = true
        val htAccessUsername = postParamPayload["HT_ACCESS_USERNAME"]
        val htAccessPassword = postParamPayload["HT_ACCESS_PASSWORD"]
        postParamPayload.remove("HT_ACCESS_USERNAME")
        postParamPayload.remove("HT_ACCESS_PASSWORD")
        if (htAccessUsername != null && htAccessPassword != null) {
            val credentials = "$htAccessUsername:$htAccessPassword"
            urlConnection.setRequestProperty(
                "Authorization",
                "Basic " + Base64.encodeToString(credentials.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)
            )
        } else {
            val credentials = "$HT_ACCESS_USERNAME:$HT_ACCESS_PASSWORD"
            urlConnection.setRequestProperty(
                "Authorization",
                "Basic " + Base64.encodeToString(credentials.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)
            )
        }
        if (requestMethod == "POST") {
            urlConnection.requestMethod = requestMethod
            urlConnection.doOutput = true
            urlConnection.setRequestProperty(
                "Content-Length",
                "" + jsonRequest.toByteArray(Charset.forName("UTF-8")).size
            )
            val outputStream = DataOutputStream(urlConnection.outputStream)
            outputStream.write(jsonRequest.toByteArray(Charset.forName("UTF-8")))
            outputStream.close()
        }
        // There is no explicit response-code check; HttpURLConnection throws an IOException here
        // for codes of 400 and above.
        val inputStream = urlConnection.inputStream
        val options = BitmapFactory.Options()
        // RGB_565 stores 2 bytes per pixel with no alpha channel, half the memory of ARGB_8888, so
        // transparent areas do not survive decoding.
        options.inPreferredConfig = Bitmap.Config.RGB_565
        if (Build.VERSION.SDK_INT < 21) {
            // inPurgeable only has an effect on API levels below 21, so it is set only there.
            options.inPurgeable = true
        }
        var bitmap: Bitmap? = null
        try {
            // An OutOfMemoryError during decoding is caught and leaves bitmap null, which is
            // reported the same way as an undecodable body.
            bitmap = BitmapFactory.decodeStream(inputStream, null, options)
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
        inputStream.close()
        urlConnection.disconnect()
        // A null bitmap, whether from undecodable data or from running out of memory, becomes a
        // ServerErrorException without a code.
        if (bitmap == null) {
            throw ServerErrorException()
        }
        return bitmap
    }

    @Throws(IOException::class, ServerErrorException::class)
    fun loadBitmapFromRemote(url: String, requestMethod: String): Bitmap {
        val urlConnection = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection
        if (urlConnection !is HttpsURLConnection) {
            Log.w(TAG, "Connection is not secure!")
        }
        var jsonRequest = ""
        try {
            jsonRequest = buildJsonRequestString(false)
        } catch (e: JSONException) {
        }
        urlConnection.setRequestProperty("Accept", "*/*")
        urlConnection.setRequestProperty("version", VERSION_CODE)
        urlConnection.setRequestProperty("os", "android")
        urlConnection.instanceFollowRedirects = true
        val credentials = "$HT_ACCESS_USERNAME:$HT_ACCESS_PASSWORD"
        urlConnection.setRequestProperty(
            "Authorization",
            "Basic " + Base64.encodeToString(credentials.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)
        )
        if (requestMethod == "POST") {
            urlConnection.requestMethod = requestMethod
            urlConnection.doOutput = true
            urlConnection.setRequestProperty(
                "Content-Length",
                "" + jsonRequest.toByteArray(Charset.forName("UTF-8")).size
            )
            val outputStream = DataOutputStream(urlConnection.outputStream)
            outputStream.write(jsonRequest.toByteArray(Charset.forName("UTF-8")))
            outputStream.close()
        }
        val inputStream = urlConnection.inputStream
        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.RGB_565
        if (Build.VERSION.SDK_INT < 21) {
            options.inPurgeable = true
        }
        var bitmap: Bitmap? = null
        try {
            bitmap = BitmapFactory.decodeStream(inputStream, null, options)
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
        inputStream.close()
        urlConnection.disconnect()
        if (bitmap == null) {
            throw ServerErrorException()
        }
        return bitmap
    }

    @Throws(IOException::class, ServerErrorException::class)
    fun writeFromRemoteToFile(url: String, outputFile: File, progressPublisher: ProgressPublisher?) {
        val urlConnection = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection
        if (urlConnection !is HttpsURLConnection) {
            Log.w(TAG, "Connection is not secure!")
        }
        // createNewFile returns false when the file already exists, so the exists check comes
        // first; only a failed creation of a missing file throws with -100. FileOutputStream then
        // truncates an existing file.
        if (!outputFile.exists() && !outputFile.createNewFile()) {
            throw ServerErrorException(-100)
        }
        urlConnection.setRequestProperty("Accept", "*/*")
        urlConnection.setRequestProperty("version", VERSION_CODE)
        urlConnection.setRequestProperty("os", "android")
        urlConnection.instanceFollowRedirects = true
        val inputStream: InputStream = urlConnection.inputStream
        val outputStream = DataOutputStream(FileOutputStream(outputFile))
        val buffer = ByteArray(BYTE_WINDOW_SIZE)
        var totalRead = 0L
        // contentLengthLong exists from API 24, the first level above 23; contentLength gives -1
        // for lengths beyond the Int range.
        val contentLength: Long = if (Build.VERSION.SDK_INT > 23) {
            urlConnection.contentLengthLong
        } else {
            urlConnection.contentLength.toLong()
        }
        var cancelled = false
        var isFirstProgress = true
        while (true) {
            val read = inputStream.read(buffer, 0, BYTE_WINDOW_SIZE)
            // Cancellation is seen one chunk late: the flag is set after a read, that chunk is
            // still written, and the loop stops after the next read without writing it. The
            // partial file is left in place.
            if (read <= -1 || cancelled) {
                break
            }
            cancelled = progressPublisher != null && progressPublisher.hasBeenCancelled()
            outputStream.write(buffer, 0, read)
            outputStream.flush()
            totalRead += read.toLong()
            // Progress is skipped once cancelled, without a publisher, and when the length is
            // unknown.
            if (progressPublisher != null && !cancelled && contentLength > 0) {
                // Locale.GERMAN formats with a decimal comma, so 2048 of 4096 bytes is published
                // as "50,00 %". When the server sends no length (-1), no progress is published.
                val progress = String.format(Locale.GERMAN, "%.2f", totalRead * 100.0f / contentLength)
                progressPublisher.publishProgress("$progress %", isFirstProgress)
                // Only the first published progress carries true, so the publisher can tell when
                // progress starts.
                if (isFirstProgress) {
                    isFirstProgress = false
                }
            }
        }
        inputStream.close()
        outputStream.close()
    }

    @Throws(IOException::class)
    fun loadSvgStringFromRemote(url: String): String {
        val urlConnection = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection
        if (urlConnection !is HttpsURLConnection) {
            Log.w(TAG, "Connection is not secure!")
        }
        urlConnection.setRequestProperty("Accept", "*/*")
        urlConnection.instanceFollowRedirects = true
        val inputStream = urlConnection.inputStream
        // "\\A" makes the scanner return the whole stream as one token
        val scanner = Scanner(inputStream).useDelimiter("\\A")
        // An empty body yields no token, so the method returns an empty string instead of
        // throwing.
        val svgString = if (scanner.hasNext()) scanner.next() else ""
        inputStream.close()
        scanner.close()
        return svgString
    }
}
