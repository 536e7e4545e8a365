// Stand-in for the AndroidNetworking library (not served here): the members the app calls. Each request
// is sent for real with HttpURLConnection on a background thread; the listener is called on the main thread.
package com.androidnetworking

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object AndroidNetworking {
    /**
     * Empty here, whereas the library's initialize sets up the network client its requests need.
     */
    fun initialize(context: Context) {}

    fun post(url: String) = ANRequest.Builder("POST", url)

    fun put(url: String) = ANRequest.Builder("PUT", url)
}

class ANRequest private constructor(private val method: String, private val url: String,
                                    private val body: String?, private val headers: Map<String, String>) {

    class Builder(private val method: String, private val url: String) {
        private var body: String? = null
        private val headers = LinkedHashMap<String, String>()

        fun addJSONObjectBody(json: JSONObject) = apply { body = json.toString() }

        fun addHeaders(map: Map<String, String>) = apply { headers.putAll(map) }

        fun build() = ANRequest(method, url, body, headers)
    }

    fun getAsString(listener: StringRequestListener) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = method
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                if (body != null) {
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                val code = connection.responseCode
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
                main.post {
                    if (code < 400) listener.onResponse(text) else listener.onError(ANError("HTTP $code: $text"))
                }
            } catch (e: IOException) {
                main.post { listener.onError(ANError(e)) }
            }
        }.start()
    }
}
