/*
 * Shows the rate prompt as an AlertDialog and turns each button press into a
 * RateManager.PromptResult passed to the given callback. The message is chosen by the app's
 * test-mode flag and formatted with the app name. With allowNeverAgain the dialog offers OK,
 * no-more-prompts and later; without it only OK and later, and both later buttons report Later. No
 * cancel listener is set, so closing the dialog without pressing a button does not call the
 * callback.
 */
package app.gdpr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.main.AppBase;
import app.StringIds;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PromptDialog implements RateManager.PromptShower {
	public final int iconRes;
	public final boolean allowNeverAgain;

	public PromptDialog(int iconRes, boolean allowNeverAgain) {
		this.iconRes = iconRes;
		this.allowNeverAgain = allowNeverAgain;
	}

	
	@Override
	public void show(Context ctx, final Function1<? super RateManager.PromptResult, Unit> callback) {
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setIcon(iconRes);
		final int titleRes            = StringIds.appName;
		
		// The chosen message string takes the app name as its format argument, filled in below.
		final int promptMessageRes = (!AppBase.Companion.isTestMode())
				? StringIds.promptMessageGooglePlay
				: StringIds.promptMessageAmazon;
		
		builder.setTitle(titleRes).setMessage(ctx.getString(promptMessageRes, ctx.getString(titleRes)))
				.setPositiveButton(StringIds.okLabel, new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				PromptDialog.onPositiveClick(callback, dialog, which);
			}
		});
		
		// Here the negative slot holds no-more-prompts and later moves to the neutral slot;
		// otherwise later takes the negative slot.
		if (allowNeverAgain) {
			builder.setNegativeButton(StringIds.noMorePromptsLabel, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					PromptDialog.onNoMorePromptsClick(callback, dialog, which);
				}
			});
			
			builder.setNeutralButton(StringIds.laterLabel, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					PromptDialog.onLaterClick(callback, dialog, which);
				}
			});
		} else {
			builder.setNegativeButton(StringIds.laterLabel, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					PromptDialog.onDismissLaterClick(callback, dialog, which);
				}
			});
		}
		
		// show returns at once; the callback runs later, when a button is clicked.
		builder.show();
	}
	
	public static final void onPositiveClick(Function1 callback, DialogInterface dialog, int which) {
		callback.invoke(RateManager.PromptResult.OK);
	}
	
	public static final void onNoMorePromptsClick(Function1 callback, DialogInterface dialog, int which) {
		callback.invoke(RateManager.PromptResult.NoMorePrompts);
	}
	
	public static final void onLaterClick(Function1 callback, DialogInterface dialog, int which) {
		callback.invoke(RateManager.PromptResult.Later);
	}
	
	public static final void onDismissLaterClick(Function1 callback, DialogInterface dialog, int which) {
		callback.invoke(RateManager.PromptResult.Later);
	}
}
