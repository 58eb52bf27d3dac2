/*
 * Drives one launch and captures the result: after launch the run waits for GetAppInfo, then for
 * two seconds without a new server request, and only then reads the decor view. The quiet-time
 * check keeps its state in two fields, so it suits one wait per test.
 */
package tw.com.gallerix.atone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import tw.com.gallerix.atone.activity.main.MainActivity;

/**
 * The start (README): the app in its host. Starts the server replacement, hands the app a push
 * token, launches MainActivity, lets the requests finish, prints the screen's visible texts and
 * writes target/screen.png. -Duser=&lt;userUid&gt;:&lt;userKey&gt; starts with that user stored.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends HostTest {

    @Test
    public void start() throws Exception {
        String user = System.getProperty("user", "");
        if (user.contains(":")) {
            // Only the first two parts count: "a:b:c" stores a and b; a value without a colon
            // starts with no stored user.
            storeUser(user.split(":")[0], user.split(":")[1]);
        }
        // The token is handed over before launch, so it is already present when MainActivity
        // starts.
        messaging().onNewToken("device-token-of-this-run");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForRequest("GetAppInfo");
        // Both conditions share the ten-second limit of waitUntil, so a screen that keeps sending
        // requests fails the run.
        waitUntil("the requests", () -> false == activity.isFinishing() && settle());

        View root = activity.getWindow().getDecorView();
        System.out.println("== screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        // The class's native graphics mode makes this drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== wrote target/screen.png");
        System.out.println("== server log:");
        server.log().forEach(line -> System.out.println("   " + line));
    }

    private long settledAt;

    /** Two seconds with no new request to the server. */
    private boolean settle() {
        int size = server.log().size();
        if (size != lastSize) {
            lastSize = size;
            settledAt = System.currentTimeMillis();
        }
        return System.currentTimeMillis() - settledAt > 2000;
    }

    /**
     * -1 matches no log size, so the first settle call starts the two-second count.
     */
    private int lastSize = -1;

    private void printTexts(View view) {
        // Skipping an invisible or gone view also skips all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
