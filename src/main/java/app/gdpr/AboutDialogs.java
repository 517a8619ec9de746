/*
 * Builds the about dialog: a title of app name plus version, an inflated layout whose rate button
 * opens this app's store page and whose feedback button starts a send intent, and an OK button
 * that only closes it. The static handlers ignore the clicked view and are reached only through
 * the listeners set in showDialog.
 */
package app.gdpr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import app.main.AppBase;
import app.main.ResourceIds;
import app.StringIds;
import app.main.ViewIds;
import app.util.AppStoreHelper;

import kotlin.jvm.internal.Intrinsics;

public final class AboutDialogs {

	public static final AboutDialogs instance = new AboutDialogs();

	private AboutDialogs() {}
	
	public static final void openStore(Context context, View view) {
		AppStoreHelper.INSTANCE.openStorePage(context, context.getPackageName(), null);
	}
	
	public static final void sendFeedback(String str, Context context, View view) {
		Intent intent = new Intent("android.intent.action.SEND");
		intent.putExtra("android.intent.extra.EMAIL", new String[]{"support@company.example"});
		// The subject is the dialog title with one of two store suffixes, picked by the app's
		// test-mode flag.
		intent.putExtra("android.intent.extra.SUBJECT", Intrinsics.stringPlus(str, (!AppBase.Companion.isTestMode()) ? " (Google Play)" : " (Amazon)"));
		intent.setType("text/plain");
		// No chooser or catch is used, so a device with no app for this intent makes startActivity
		// throw.
		context.startActivity(intent);
	}
	
	public final void showDialog(Context context, int icon) {
		String title = context.getString(StringIds.appName) + " " + AppStoreHelper.INSTANCE.getVersionName(context);
		View dialogView = LayoutInflater.from(context).inflate(ResourceIds.aboutDialog, null);
		dialogView.findViewById(ViewIds.rateButton)
				.setOnClickListener((view) -> openStore(context, view));
		dialogView.findViewById(ViewIds.feedbackButton)
				.setOnClickListener((view) -> sendFeedback(title, context, view));
		(new AlertDialog.Builder(context))
				.setIcon(icon)
				.setTitle(title)
				.setView(dialogView)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

}
