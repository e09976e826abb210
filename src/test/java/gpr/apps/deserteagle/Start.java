package gpr.apps.deserteagle;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import publisher.PublisherServer;

/**
 * The start, outside the default test run (mvn test -Dtest=Start): runs the app in its host,
 * Robolectric, as the launcher does, with stubs/publisher served as the publisher's server, and
 * saves pictures of the screen and of the new-app popup, if the checks brought one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        HttpServer publisher = PublisherServer.start(Paths.get("stubs/publisher"), 0);
        PublisherServer.useAsProxy(publisher);
        Desert desert = Robolectric.buildActivity(Desert.class).setup().get();
        // The update and new-app checks run in the background; the popup comes when they end.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        save(desert.getWindow().getDecorView(), "target/desert.png");
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        if (popup != null) save(popup.getWindow().getDecorView(), "target/popup.png");
        publisher.stop(0);
    }

    private static void save(View window, String name) throws Exception {
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
