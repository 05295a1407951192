package com.apps.hindi.economy.util

import android.app.Activity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Plain HTTP GET requests. Each request runs on its own background thread; the handler is called
 * on the UI thread with isReceived, the HTTP status code (-1 when no response arrived) and the
 * result or an error message.
 */
object HTTPManager {

    /**
     * Fetches [url] as text. On success the handler receives (true, 200, trimmed text); on failure
     * (false, HTTP code or -1, error message).
     */
    fun getText(activity: Activity, url: String, handler: (Boolean, Int, String?) -> Unit) {
        Thread {
            val response = fetch(url)
            activity.runOnUiThread {
                if (response.body != null) {
                    handler(true, response.code, response.body.trim())
                } else {
                    handler(false, response.code, response.error)
                }
            }
        }.start()
    }

    /**
     * Fetches [url] and parses it as a JSON object. On success the handler receives
     * (true, 200, object, null); on failure (false, HTTP code or -1, null, error message).
     */
    fun getJSON(activity: Activity, url: String, handler: (Boolean, Int, JSONObject?, String?) -> Unit) {
        Thread {
            val response = fetch(url)
            var json: JSONObject? = null
            var error = response.error
            if (response.body != null) {
                try {
                    json = JSONObject(response.body)
                } catch (e: Exception) {
                    error = e.message ?: e.toString()
                }
            }
            activity.runOnUiThread {
                handler(json != null, response.code, json, error)
            }
        }.start()
    }

    /** The outcome of one request: body is set only for a 200 response. */
    private class Response(val code: Int, val body: String?, val error: String?)

    private fun fetch(url: String): Response {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            val code = connection.responseCode
            if (code == HttpURLConnection.HTTP_OK) {
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                Response(code, body, null)
            } else {
                Response(code, null, "HTTP $code ${connection.responseMessage ?: ""}".trim())
            }
        } catch (e: Exception) {
            Response(-1, null, e.message ?: e.toString())
        } finally {
            connection?.disconnect()
        }
    }
}
