package net.zalneza.commonlib.helpers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.main.AppBase;
import app.StringIds;
import app.main.CrashReporter;
import app.main.DimenRes;
import app.lib.common.LayoutIds;
import app.main.ViewIds;
import app.gdpr.EventLogger;
import util.Strings;
import app.ui.BaseActivity;
import app.util.AppStoreHelper;
import androidx.appcompat.app.ActionBar;
import androidx.core.view.ViewCompat;

import java.util.Calendar;

public final class AboutActivity extends BaseActivity {

    public static final Companion companion = new Companion();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityAbout);

        // Action bar setup failures are swallowed so that the rest of the screen still builds.
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            if (getToolbar() != null) ViewCompat.setElevation(getToolbar(), getResources().getDimensionPixelSize(DimenRes.defaultSpacing));
        }
        catch (Exception ignored) { }

        // A missing icon extra gives 0.
        int iconResId = getIntent().getIntExtra("icon_resid", 0);
        Parcelable[] appsArr = getIntent().getParcelableArrayExtra("apps_arr");

        ImageView imageView = findViewById(ViewIds.icon);
        TextView titleTextView = findViewById(ViewIds.title);
        TextView subtitleTextView = findViewById(ViewIds.subtitle);
        View rateButton = findViewById(ViewIds.rateButton);
        View emailButton = findViewById(ViewIds.emailButton);
        ViewGroup appsContainer = findViewById(ViewIds.appsContainer);
        View privacyButton = findViewById(ViewIds.privacyButton);

        String appName = getString(StringIds.appName) + " " + AppStoreHelper.INSTANCE.getVersionName(this);
        // Math.max keeps the year at 2016 or later, even when the device clock reads an earlier
        // year.
        String copyRight = Strings.format("© Sample Games %d", Math.max(2016, Calendar.getInstance().get(Calendar.YEAR)));

        imageView.setImageResource(iconResId);
        titleTextView.setText(appName);
        subtitleTextView.setText(copyRight);

        rateButton.setOnClickListener(v -> {
            AppStoreHelper.INSTANCE.openStorePage(this, getPackageName(), null);
            EventLogger.INSTANCE.logEvent("about_page_rate_clicked", null);
        });

        emailButton.setOnClickListener(v -> {
            // The subject suffix names the store, chosen by the test-mode flag.
            String storeName = AppBase.Companion.isTestMode() ? " (Amazon)" : " (Google Play)";

            // ACTION_SEND with a plain-text type lets the user pick a mail app; the recipient and
            // subject come prefilled.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@samplegames.example" });
            intent.putExtra(Intent.EXTRA_SUBJECT, appName + storeName);
            intent.setType("text/plain");
            startActivity(intent);

            EventLogger.INSTANCE.logEvent("send_email", null);
        });

        privacyButton.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.samplegames.example/privacy"))));

        // The container is hidden when the extra is missing or empty, yet the builder below still
        // runs.
        appsContainer.setVisibility(appsArr == null || appsArr.length == 0 ? View.GONE : View.VISIBLE);

        try {
            AppListBuilder appListBuilder = new AppListBuilder(this);
            appListBuilder.setUtmCampaign("AboutPage");
            if (appsArr != null) {
                for (Parcelable p : appsArr) {
                    // Each entry must be an AppListBuilder.App; any other type throws
                    // ClassCastException, which the catch below reports so the screen still opens.
                    AppListBuilder.App app = (AppListBuilder.App) p;
                    appListBuilder.addApp(app);
                }
            }
            appListBuilder.addViewsTo(appsContainer);
        }
        catch (Exception exception) {
            CrashReporter.INSTANCE.reportException(exception);
        }

        // The activity title matches the name shown in the header.
        setTitle(appName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home (up) item closes this activity; all other items go to the base
        // class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static final class Companion {
        public Companion() {
        }
    }
}
