/*
 * Builds and opens app-store links and reads the app's own package info. openStorePage first tries
 * the intent from createStoreIntent. If starting it throws, it falls back to the Play web page
 * aimed at the Play Store package, and a second failure goes to CrashReporter. Package info is
 * cached in a static field after the first successful lookup; the version getters return 0 or "?"
 * when it can't be read.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.main.AppBase;
import app.main.AppLogger;
import app.main.CrashReporter;

import java.util.Locale;

public final class AppStoreHelper {
  public static final AppStoreHelper INSTANCE = new AppStoreHelper();
  public static PackageInfo cachedPackageInfo;

  public final PackageInfo getPackageInfo(Context context) {
    try {
      if (cachedPackageInfo == null) {
        PackageManager pm = context.getPackageManager();
        cachedPackageInfo = pm.getPackageInfo(context.getPackageName(), 0);
      }
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }

    return cachedPackageInfo;
  }

  /**
   * In test mode this returns a VIEW intent with the amzn scheme. Otherwise it builds a market
   * details link with the referrer URL-encoded, for example referrer "a b" becomes
   * "&referrer=a%20b".
   */
  public final Intent createStoreIntent(String packageName, String referrer) {
    String query;
    if (AppBase.Companion.isTestMode()) {
      query = "amzn://apps/android?p=" + packageName;
      return new Intent("android.intent.action.VIEW", Uri.parse(query));
    } else {
      query = "market://details?id=" + packageName;
      Intent intent = new Intent();
      if (referrer != null) {
        query =  query + "&referrer=" + Uri.encode(referrer);
      }

      intent.setData(Uri.parse(query));
      return intent;
    }
  }

  // Kotlin default-argument bridge; bit 4 of the mask means no referrer was given
  public static void openStorePage$default(AppStoreHelper helper, Context context, String packageName, String referrer, int mask, Object unused) {
    if ((mask & 4) != 0) {
      referrer = null;
    }

    helper.openStorePage(context, packageName, referrer);
  }

  public final int getVersionCode(Context context) {
    PackageInfo pi = getPackageInfo(context);
    return pi == null ? 0 : pi.versionCode;
  }

  public final String getVersionName(Context context) {
    PackageInfo pi = getPackageInfo(context);
    return pi != null && pi.versionName != null ? pi.versionName : "?";
  }

  /**
   * Language codes longer than two letters are cut to two, for example "fil" becomes "fi".
   */
  public final String getLanguageCode(Context context) {
    Locale locale = context.getResources().getConfiguration().locale;
    String language = locale.getLanguage();
    if (language.length() > 2) {
      language = language.substring(0, 2);
    }

    return language;
  }

  /**
   * Returns null unless in premium mode, and openStorePage then skips the web fallback.
   */
  public final Uri getWebStoreUri(String packageName, String referrer) {
    if (!AppBase.Companion.isPremium()) {
      return null;
    } else {
      String query = "https://play.google.com/store/apps/details?id=" + packageName;
      if (referrer != null) {
        query =  query + "&referrer=" + Uri.encode(referrer);
      }

      return Uri.parse(query);
    }
  }

  public final void openStorePage(Context context, String packageName, String referrer) {
      try {
        Intent storeIntent = this.createStoreIntent(packageName, referrer);
        AppLogger.instance.logWtf("Opening app store page for " + packageName + ": " + storeIntent);
        context.startActivity(storeIntent);
      } catch (Exception e) {
        e.printStackTrace();
        CrashReporter crashReporter = CrashReporter.instance;

        // The fallback has its own try, so its failure is reported rather than thrown; if both
        // attempts fail, nothing opens.
        try {
          Uri webUri = INSTANCE.getWebStoreUri(packageName, referrer);
          if (webUri != null) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(webUri);
            intent.setPackage("com.android.vending");
            context.startActivity(intent);
          }
        } catch (Exception fallbackError) {
          crashReporter.reportException(fallbackError);
        }

      }

  }
}
