/*
 * Lets the user send a free-text report about one problem, identified by a SKU and a number, to a
 * server URL taken from a string resource. showReportDialog collects the text and, when the
 * dialog's send button is pressed, starts a SendReportTask unless one is already marked running.
 * The task sets the running flag in its constructor, posts the text in the background unless that
 * problem is already recorded as reported, and on the UI thread clears the flag, records the
 * problem and shows a toast. The reported list is kept as one comma-joined string in the default
 * shared preferences, so a problem reported once is not sent again.
 */
package app.report

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.util.AppStoreHelper
import net.zalneza.android.chess_problems.R
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.util.Locale

class ReportSender(context: Context) {
    private val appContext: Context = context.applicationContext
    /**
     * Set by SendReportTask's constructor and cleared in onPostExecute; while it is true, a press
     * of the send button only logs.
     */
    private var running: Boolean = false

    fun showReportDialog(context: Context, sku: String, num: Int) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_send_report, null)
        val textView = view.findViewById<View>(R.id.edt_content) as EditText

        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.report_dialog_title)
        builder.setView(view)
        builder.setPositiveButton(R.string.report_dialog_send) { _, _ ->
            val text = textView.text.toString()
            if (!running)
                // The text is read when the button is pressed, and the task keeps the application
                // context, not the dialog's context.
                SendReportTask(context.applicationContext, sku, num, text).execute()
            else
                Log.v(TAG, "Report already running")
        }
        builder.setNegativeButton(android.R.string.cancel, null)

        builder.show()
    }

    private inner class SendReportTask(context: Context, private val sku: String, private val num: Int, private val text: String) : AsyncTask<Void, Void, Boolean>() {
        private val toastContext: Context = context.applicationContext
        private val prefs: SharedPreferences

        init {
            this.prefs = PreferenceManager.getDefaultSharedPreferences(context)
            running = true
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            // An already reported problem counts as success, so the user is thanked again and no
            // request is made.
            if (isAlreadyReported(sku, num)) {
                return true
            }

            val versionCode = AppStoreHelper.INSTANCE.getVersionCode(appContext)
            val client = OkHttpClient()

            val serverUrl = appContext.getString(R.string.report_server_url)
            // For SKU "abc", num 7 and version 12 the query is "?sku=abc&num=7&appver=12";
            // Locale.US keeps the numbers in ASCII digits.
            val url = serverUrl + "?" + String.format(Locale.US, "sku=%s&num=%d&appver=%d", sku, num, versionCode)
            try {
                val requestBody = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), text)
                val request = Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build()

                val response = client.newCall(request).execute()
                response.close()
                // A non-success response or a thrown exception returns false.
                if (!response.isSuccessful) {
                    Log.e(TAG, "Server error: " + response.code())
                    return false
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

            return true
        }

        override fun onPostExecute(result: Boolean?) {
            // Cleared before either branch, so a new report can start after any outcome.
            running = false
            if (result == true) {
                recordReported(sku, num)
                Toast.makeText(toastContext, R.string.report_thanks_message, Toast.LENGTH_SHORT).show()
            } else
                Toast.makeText(toastContext, R.string.report_failed_message, Toast.LENGTH_SHORT).show()
        }

        // Reported problems are stored as a comma-separated list of "sku#num" entries
        fun recordReported(sku: String, num: Int) {
            // The check keeps the same entry from being added twice.
            if (!isAlreadyReported(sku, num)) {
                val fullName = prefs.getString("_ReportPT_problems_reported", "") ?: ""
                // Starting from an empty value this stores "abc#7", and a second report then gives
                // "abc#7,abc#8".
                val newName = fullName + (if (fullName.isNotEmpty()) "," else "") + sku + "#" + num
                prefs.edit().putString("_ReportPT_problems_reported", newName).apply()
            }
        }

        fun isAlreadyReported(sku: String, num: Int): Boolean {
            val numStr = num.toString()
            // An empty stored value splits to one empty string, which dropLastWhile removes, so
            // the list is empty and the loop finds nothing.
            val list = prefs.getString("_ReportPT_problems_reported", "")!!.split(DELIMITER.toRegex()).dropLastWhile { it.isEmpty() }
            for (name in list) {
                val pair = name.split(SUBDELIMITER.toRegex()).dropLastWhile { it.isEmpty() }
                // Both parts must match; the number is compared as its decimal string.
                if (sku == pair[0] && numStr == pair[1]) {
                    return true
                }
            }
            return false
        }
    }

    companion object {
        private val TAG = ReportSender::class.java.simpleName
        private val DELIMITER = ","
        private val SUBDELIMITER = "#"
    }
}
