/*
 * Runs under Robolectric with native graphics. It starts AccountServer, builds AppActivity, and
 * idles the main looper until an SDK init log appears or 20 seconds pass. It then sets the login
 * options, opens the login dialog and renders it to a PNG. The server is stopped in finally.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.jalnetor.release.TplGameSdkSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start example, standing in for the game's C++ side: it starts the account server stand-in,
 * launches the game's activity, calls TplGameSdkSupport as the game does, prints the SDK's events
 * and saves a picture of the login screen in target/screens/. Run it with
 * mvn -B test -Dtest=GameHost. It checks nothing: it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameHost {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        AccountServer server = new AccountServer(Paths.get("stubs/host/standin/account-server.json"));
        server.start();
        try {
            Robolectric.buildActivity(AppActivity.class).setup();
            idleUntil(() -> ShadowLog.getLogsForTag("AppActivity").stream()
                    .anyMatch(log -> log.msg.startsWith("SDK init")));
            System.out.println("[game] init: " + ShadowLog.getLogsForTag("AppActivity").get(0).msg);

            TplGameSdkSupport.setKeepLoginSession(true);
            TplGameSdkSupport.setShowPlayNowButton(true);
            TplGameSdkSupport.setShowRegisterButton(true);
            TplGameSdkSupport.setShowLinkAccountButton(true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            TplGameSdkSupport.showLogin();
            idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            save(ShadowDialog.getLatestDialog(), "login");
        } finally {
            server.stop();
        }
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void save(Dialog dialog, String name) throws Exception {
        View view = dialog.getWindow().getDecorView();
        if (view.getWidth() == 0) {
            DisplayMetrics screen = dialog.getContext().getResources().getDisplayMetrics();
            int width = dialog.getWindow().getAttributes().width > 0 ? dialog.getWindow().getAttributes().width : screen.widthPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        view.draw(canvas);
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Log.i("GameHost", "Saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
