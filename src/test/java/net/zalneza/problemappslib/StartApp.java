/*
 * Starts the app the way the launcher would and reports what appears on screen. launch resolves
 * the MAIN/LAUNCHER activity from the manifest, builds it to the resumed state and drains the main
 * looper. textsShown then walks the view tree for visible texts, and screenshot draws the window
 * into a PNG. The store tests reuse launch and textsShown to reach the main screen and read the
 * store's texts.
 */
package net.zalneza.problemappslib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does: Robolectric creates the manifest's Application, then this builds the
 * activity that answers MAIN/LAUNCHER, draws its window into target/screen.png and prints the texts
 * on screen. Run with: mvn -B test -Dtest=StartApp (its name keeps it out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class StartApp {

    /** Resolves the LAUNCHER activity from the manifest and brings it to the resumed state. */
    public static ActivityController<Activity> launch() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Only activities declared in this package's manifest for MAIN/LAUNCHER are matched, and
        // the first match is used.
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no LAUNCHER activity in the manifest");
        }
        Class<? extends Activity> type = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // The explicit class name fixes the intent to the resolved activity. NEW_TASK is the flag
        // a launch from outside an activity carries.
        intent.setClassName(context, type.getName()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup runs create, start and resume. Idling afterwards runs the work those steps posted,
        // so the screen is settled when the caller reads it.
        ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The texts of the views that are shown on the screen, in drawing order. */
    public static List<String> textsShown(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is hidden or has no visible area on screen is skipped along with all its
        // children, so off-screen or collapsed parts add no text.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are left out, so the list holds only words actually drawn.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap has the decor view's laid-out size, so the window must already be laid out.
        // Native graphics mode makes the drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the file ends up in the build's target
        // folder.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        File png = screenshot(activity, "screen.png");
        // The printed class names show which activity and which Application class the manifest
        // actually started.
        System.out.println("Started " + activity.getClass().getName() + " in " + activity.getApplication().getClass().getName());
        System.out.println("Screen: " + png.getAbsolutePath());
        for (String text : textsShown(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
