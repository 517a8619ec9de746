package app.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.ads.AppHolder;
import app.ads.Product;

import java.io.File;

import net.zalneza.android.chess_problems.ui.GameActivity;
import net.zalneza.problemappslib.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A variant of StartApp that opens the sample pack as the packs tab does (the configuration's
 * intent for GameActivity), draws the game screen into target/game.png and prints the texts shown.
 * Run with: mvn -B test -Dtest=StartGame (its name keeps it out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class StartGame {

    @Test
    public void start() throws Exception {
        Product sample = null;
        for (Product product : AppHolder.getInstance().getCatalog().getProductList()) {
            if (product.isSample()) {
                sample = product;
                break;
            }
        }
        Intent intent = AppHolder.getInstance().createProductIntent(RuntimeEnvironment.getApplication(), sample);
        Activity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        File png = StartApp.screenshot(activity, "game.png");
        System.out.println("Opened " + sample.getKey() + " in " + activity.getClass().getName());
        System.out.println("Screen: " + png.getAbsolutePath());
        for (String text : StartApp.textsShown(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
