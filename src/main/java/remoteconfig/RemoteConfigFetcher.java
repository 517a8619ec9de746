/*
 * Downloads remote key-value settings through a Retrofit client and stores each one as a string
 * preference, throttled by a fetch timestamp kept in the same preferences. fetchSettings checks
 * the app ID and the elapsed time, then enqueues an asynchronous request. A successful non-empty
 * response stores every setting and posts a RemoteSettingsEvent.
 */
package remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;

import app.main.AppBase;
import app.main.AppLogger;

import events.RemoteSettingsEvent;

import app.util.AppStoreHelper;

import util.LogTags;

import net.zalneza.commonlib.api.LRServerApi;
import net.zalneza.commonlib.api.models.RemoteConfigData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class RemoteConfigFetcher {
	public final SharedPreferences preferences;
	public final LRServerApi api;
	public final Context context;
	public final String appId;
	public final int bucket;

	public RemoteConfigFetcher(Context context, SharedPreferences preferences, String baseUrl, String appId) {
		this.context = context;
		this.preferences = preferences;
		this.appId = appId;

		// The bucket is fixed per instance in the range 1 to 100: nextDouble in [0,1) times 100
		// truncates to 0 to 99, then 1 is added. A draw of 0.537 gives 53 + 1 = 54.
		bucket = ((int)(kotlin.random.Random.Default.nextDouble() * 100)) + 1;

		api = new Retrofit.Builder()
				.baseUrl(baseUrl)
				.addConverterFactory(GsonConverterFactory.create())
				.build()
				.create(LRServerApi.class);
	}

	public void fetchSettings(int maxAgeSeconds) {
		if (appId == null || appId.length() == 0) {
			AppLogger.INSTANCE.logTrace(LogTags.tagFor(this), "No app ID set, will not fetch remote settings");
			return;
		}

		long now = System.currentTimeMillis();
		// A missing timestamp reads as 0, so the first call passes the age check. With
		// maxAgeSeconds 600, any call within 600000 ms of the last one is skipped.
		long lastFetchTime = preferences.getLong("__lrrc_last_fetch", 0);

		// A negative max age falls back to 12 hours
		if (now - lastFetchTime < (maxAgeSeconds < 0 ? 43200 : maxAgeSeconds) * 1000L) {
			AppLogger.INSTANCE.logNotice(LogTags.tagFor(this), "Not enough time elapsed since last fetch (", lastFetchTime - now,
					"), will not fetch again yet");
			return;
		}

		AppLogger.INSTANCE.logTrace(LogTags.tagFor(this), "Fetch remote settings now");

		api.fetchRemoteSettings(appId, AppStoreHelper.INSTANCE.getLanguageCode(context), bucket, AppStoreHelper.INSTANCE.getVersionName(context)).enqueue(new Callback<RemoteConfigData>() {
			@Override
			public void onResponse(Call<RemoteConfigData> call, Response<RemoteConfigData> response) {
				if (!response.isSuccessful()) {
					AppLogger.INSTANCE.logNotice(LogTags.tagFor(this), "RC fetch failed: HTTP ", response.code());
					return;
				}

				RemoteConfigData data = response.body();
				// A null body or an empty settings list stores nothing and posts no event.
				if (data != null && !data.getSettings().isEmpty()) {
					for (RemoteConfigData.Entry entry : data.getSettings()) {
						// Each entry gets its own editor and apply, so settings are stored one by
						// one.
						preferences.edit().putString(entry.getK(), entry.getV()).apply();
						AppLogger.INSTANCE.logNotice(LogTags.tagFor(this), "Received remote setting: ", entry.getK(), " = ", entry.getV());
					}

					AppBase.Companion.getBus().post(new RemoteSettingsEvent());
				}
			}

			@Override
			public void onFailure(Call<RemoteConfigData> call, Throwable t) {
				AppLogger.INSTANCE.logNotice(LogTags.tagFor(this), "RC fetch failed: ", t, ": ", t.getMessage());
			}
		});

		// The timestamp is stored when the request is enqueued, before any response, so a failed
		// fetch also starts a new waiting period.
		preferences.edit().putLong("__lrrc_last_fetch", now).apply();
	}
}
