/*
 * Problem results are stored as one JSON object per line in a private file and uploaded in batches
 * to the results server through Retrofit. addProblemResult appends an entry. trySendResultListNow
 * reads the file and checks two conditions: there must be more than 20 lines, and more than an
 * hour must have passed since the last successful upload. When both hold, it builds an
 * ApiResultList and posts it asynchronously. Each batch carries a uid kept in SharedPreferences.
 * That uid is created once, reused across failed attempts and cleared after a success.
 * _isSendingResults prevents overlapping uploads, and a successful upload trims the sent text from
 * the front of the file.
 */
package net.zalneza.problemappslib.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.main.AppLogger;
import net.zalneza.android.chess_problems.R;
import app.main.CrashReporter;
import util.RandomStrings;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.ListIterator;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ProblemAppsApiManager {

    /**
     * The elapsed-time check is strict, so a gap of exactly 3600 seconds still blocks an upload.
     */
    public static final int MIN_SECONDS_BETWEEN_RESULTS_UPLOAD = 3600;
    /**
     * The line count must exceed this value: 20 lines are not sent, 21 are.
     */
    public static final int MIN_RESULTS_BEFORE_SENDING = 20;

    private static final String BASE_URL = "http://results-server.example";

    // Preferences keys
    private static final String PREF_KEY_NEXT_UID = "next_uid";
    /**
     * The upload time is stored as whole seconds since the epoch, in an int.
     */
    private static final String PREF_KEY_LAST_UPLOAD_TIME = "last_upload";

    private static final String TAG;

    private final String _appId;
    private final Context _context;
    private final SharedPreferences _prefs;
    private final String _resultsFile;
    /**
     * Set just before the request is enqueued and cleared in both the success and the failure
     * callback.
     */
    private boolean _isSendingResults;

    private final Gson _gson;
    private final ProblemAppsServerApi _serverApi;

    public static final Companion Companion = new Companion(null);

    public ProblemAppsApiManager(String appId, Context context, SharedPreferences prefs, String resultsFile) {
        this._appId = appId;
        this._context = context;
        this._prefs = prefs;
        this._resultsFile = resultsFile;

        // Field names are written in lower case with underscores, both in the file lines and in
        // request bodies; for example, a field appId becomes app_id.
        this._gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();

        Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(context.getString(R.string.results_server_url))
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(_gson))
            .build();

        this._serverApi = retrofit.create(ProblemAppsServerApi.class);
    }

    private String getStoredNextUid() {
        return this._prefs.getString(PREF_KEY_NEXT_UID, null);
    }

    private void setStoredNextUid(String value) {
        this._prefs.edit().putString(PREF_KEY_NEXT_UID, value).apply();
    }

    /**
     * MODE_APPEND keeps earlier lines, and the trailing newline keeps one entry per line. Any
     * failure is passed to the crash reporter and is not thrown to the caller.
     */
    public final void addProblemResult(ApiResultList.Entry result) {
        try (OutputStreamWriter outWriter = new OutputStreamWriter(
                new BufferedOutputStream(_context.openFileOutput(_resultsFile, Context.MODE_PRIVATE | Context.MODE_APPEND), 1024),
                Charsets.UTF_8)) {
            _gson.toJson(result, outWriter);
            outWriter.write("\n");
            outWriter.flush();
        } catch (Exception ex) {
            CrashReporter.instance.reportException(ex);
        }
    }

    public final void trySendResultListNow() {
        try (FileInputStream input = _context.openFileInput(_resultsFile)) {
            String content = TextStreamsKt.readText(new BufferedReader(new InputStreamReader(input, Charsets.UTF_8), 8192));
            // Because the file ends with a newline, the split yields a trailing empty string.
            List<String> allLines = StringsKt.split(content, new char[]{'\n'}, false, 0);

            // Ignore the trailing empty lines
            List<String> lines = CollectionsKt.emptyList();
            if (!allLines.isEmpty()) {
                // The loop scans back to the last non-empty line. For example, "a\nb\n" splits
                // into [a, b, ""]; the empty string is skipped, "b" is found, nextIndex() is then
                // 1, and take(2) gives [a, b]. If every line is empty, lines stays empty.
                ListIterator<String> i = allLines.listIterator(allLines.size());
                while (i.hasPrevious()) {
                    if (i.previous().length() != 0) {
                        lines = CollectionsKt.take(allLines, i.nextIndex() + 1);
                        break;
                    }
                }
            }

            AppLogger.instance.logTrace(TAG, Intrinsics.stringPlus("Try sending result list now, count = ", lines.size()));
            if (lines.size() <= MIN_RESULTS_BEFORE_SENDING) {
                return;
            }
            // The default of 0 means no earlier upload, which makes the elapsed time very large.
            int lastUploadTime = this._prefs.getInt(PREF_KEY_LAST_UPLOAD_TIME, 0);
            int secondsSinceLastUpload = (int)(System.currentTimeMillis() / 1000) - lastUploadTime;
            if (secondsSinceLastUpload <= MIN_SECONDS_BETWEEN_RESULTS_UPLOAD) {
                AppLogger.instance.logTrace(TAG, "Can't send result list now, not enough time elapsed (" + secondsSinceLastUpload + " < 3600)");
                return;
            }

            ApiResultList resultList = makeResultList(lines);
            // The content length is the number of characters being sent; the success callback cuts
            // exactly that many characters off the front of the file.
            sendResultList(resultList, content.length());
        } catch (FileNotFoundException ex) {
            // A missing file means no result has been recorded yet.
            AppLogger.instance.logTrace(TAG, "No results to send (file not found)");
        } catch (Exception ex) {
            CrashReporter.instance.reportException(ex);
        }
    }

    private final ApiResultList makeResultList(Iterable<String> source) {
        // A uid left over from a failed attempt is reused, so a retry of the batch keeps the same
        // uid.
        String uid = getStoredNextUid();
        if (uid == null) {
            // A new uid has 16 characters, each drawn at random from the 62 letters and digits.
            uid = RandomStrings.randomString(Random.Default, 16, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");
            setStoredNextUid(uid);
        }

        ApiResultList result = new ApiResultList();
        result.version = 1;
        result.uid = uid;

        for (String resultString : source) {
            // Empty lines in the middle of the file are skipped. A line that fails to parse is
            // logged and left out of this batch, but it is still cut from the file after a
            // successful upload, because the trim works by character count.
            if (resultString.length() == 0) {
                continue;
            }
            try {
                result.results.add(this._gson.fromJson(resultString, ApiResultList.Entry.class));
            } catch (Exception ex) {
                AppLogger.instance.logStatus(TAG, Intrinsics.stringPlus("Failed to make result for line: ", resultString));
                CrashReporter.instance.reportException(ex);
            }
        }

        return result;
    }

    private final void sendResultList(ApiResultList resultList, int sentLength){
        if (this._isSendingResults) {
            AppLogger.instance.logTrace(TAG, "Already sending results, do nothing");
        } else if (resultList.results.size() == 0) {
            AppLogger.instance.logTrace(TAG, "Result list is empty, do nothing");
        } else {
            this._isSendingResults = true;

            // Retrofit api calls
            retrofit2.Call<ResponseBody> call = this._serverApi.postResultList(resultList, _appId);
            // enqueue returns at once; Retrofit calls onResponse or onFailure later.
            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        AppLogger.instance.logTrace(TAG, "Result list sent successfully!");
                        _prefs.edit()
                            .putInt(PREF_KEY_LAST_UPLOAD_TIME, (int)(System.currentTimeMillis() / 1000))
                            .apply();

                        // The sent lines leave the file only on a successful HTTP response. Error
                        // codes and network failures leave them for a later attempt. Results added
                        // while the upload was under way follow the sent text and stay for the next.
                        File file = _context.getFileStreamPath(_resultsFile);
                        // The substring relies on the file still beginning with the sent text,
                        // which holds because addProblemResult only appends.
                        String unsent = FilesKt.readText(file, Charsets.UTF_8).substring(sentLength);
                        if (unsent.length() == 0) {
                            _context.deleteFile(_resultsFile);
                        } else {
                            FilesKt.writeText(file, unsent, Charsets.UTF_8);
                        }
                        // Clearing the uid makes the next batch generate a new one.
                        setStoredNextUid(null);
                    } else {
                        AppLogger.instance.logStatus(TAG, Intrinsics.stringPlus("Result list not saved: ", response.code()));
                    }
                    // The flag is cleared whether or not the response was successful, so the next
                    // trySendResultListNow call can upload again.
                    _isSendingResults = false;
                }

                @Override
                public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                    AppLogger.instance.logTrace(TAG, "Failed to send result list: " + t + ": " + t.getMessage());
                    _isSendingResults = false;
                }
            });
        }
    }

    static  {
        TAG = ProblemAppsApiManager.class.getSimpleName();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
