/*
 * Keeps a consent status string in SharedPreferences under "gdpr_status", reading "?" when nothing
 * is stored. requestStatus fetches the status from a URL in resources, but only while the value is
 * still "?". StatusFetchTask downloads and parses the response on a background thread and stores
 * "yes" or "no" through setStatus. Then onPostExecute runs the callback on the main thread, and it
 * posts a ReviewEvent on the bus if the status changed. needsConsent treats every value other than
 * "no", "?" included, as requiring consent.
 */
package app.gdpr

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import app.main.AppBase
import app.main.AppLogger
import events.ReviewEvent
import net.zalneza.android.chess_problems.R
import util.LogTags
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

class GdprStatusManager(private val context: Context, private val prefs: SharedPreferences) {

    companion object

    val status: String
        get() = prefs.getString("gdpr_status", "?") ?: "?"

    fun requestStatus() {
        val oldStatus = status
        // Once any value is stored, no network request is made again.
        if (oldStatus != "?") {
            AppLogger.getInstance().logNotice(LogTags.tagFor(this), "Do not update GDPR status, as it is already defined (", oldStatus, ")")
        } else {
            StatusFetchTask(this, context.getString(R.string.privacy_status_url), {
                // oldStatus is captured before the fetch, so the event is posted only when the
                // fetch stored a different value; since a fetch starts only from "?", any
                // successful fetch counts as a change.
                if (oldStatus != status) {
                    AppBase.Companion.getBus().post(ReviewEvent())
                }
            }).execute()
        }
    }

    fun setStatus(s: String) {
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // status reads the new value immediately.
        prefs.edit().putString("gdpr_status", s).apply()
    }

    fun needsConsent(): Boolean {
        return status != "no"
    }

    class StatusFetchTask(private val manager: GdprStatusManager, private val url: String, private val callback: () -> Unit) : AsyncTask<Void, Void, Boolean>() {
        override fun doInBackground(vararg params: Void): Boolean? {
            try {
                val resp = URL(url)
                val urlConnection = resp.openConnection() as HttpURLConnection
                // A non-200 response returns false, so the callback is skipped and the status
                // stays "?".
                if (urlConnection.responseCode != HttpURLConnection.HTTP_OK) {
                    AppLogger.getInstance().logNotice(LogTags.tagFor(this), "Failed to update GDPR status (responseCode ", urlConnection.responseCode, ")")
                    urlConnection.disconnect()
                    return false
                }

                val respText = urlConnection.inputStream.bufferedReader().readText()
                urlConnection.disconnect()

                parseResponse(respText)

                return true
            } catch (ex: Exception) {
                AppLogger.getInstance().logNotice(LogTags.tagFor(this), "Failed to update GDPR status: ", ex.message)
            }

            return false
        }

        fun parseResponse(respText: String) {
            // Defaults to true: if the body is not JSON, or the key is missing or not a boolean,
            // the stored status is "yes".
            var isInEea = true
            try {
                val json = JSONObject(respText)
                isInEea = json.getBoolean("is_in_eea_or_unknown")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val oldState = manager.status
            manager.setStatus(if (isInEea) "yes" else "no")
            AppLogger.getInstance().logNotice(LogTags.tagFor(this), "Received GDPR Status update: ", manager.status, " (was ", oldState, ")")
        }

        override fun onPostExecute(result: Boolean) {
            // The callback runs only after a successful fetch and parse.
            if (result) {
                callback()
            }
        }
    }
}
