// The start. Robolectric is the device here, and this class does the host's part and no more: the
// Application from the manifest, the stand-in servers at the addresses the manifest names, the
// manifest's launcher activity started as the launcher would, the main looper run past the 1 s
// notice and the background work. At each step it prints what the screen shows, and at the end
// the activity that was started. Run it with: mvn -q test -Dtest=Start
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AuthServer authServer = AuthServer.start(app);
        HttpServer pluginSite = PluginSite.start(app);
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, resume and visible directly, with no system launcher or
            // task stack involved as on a real device.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            System.out.println("[启动] " + screen(activity));
            runFor(1000);
            System.out.println("[1 秒后] " + screen(activity));
            runFor(2000);
            System.out.println("[3 秒后] " + screen(activity));
            Intent started = shadowOf(activity).getNextStartedActivity();
            System.out.println("[启动的 Activity] " + (started == null ? "无，等待用户在对话框中操作" : started.getComponent().getClassName()));
        } finally {
            authServer.stop();
            pluginSite.stop(0);
        }
    }

    /** Runs the main looper for the given time in small steps, giving background threads real time too. */
    public static void runFor(long millis) throws InterruptedException {
        // Unlike a real device, the looper clock moves 50 ms for each real 10 ms sleep, so
        // background threads get less real time than the looper's clock shows.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 s of real time. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            runFor(50);
        }
        return true;
    }

    /** What the screen shows: the activity's texts, each showing dialog's, and the latest toast. */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder(texts(activity.getWindow().getDecorView()));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                sb.append("\n    [对话框] ").append(texts(dialog.getWindow().getDecorView()));
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            sb.append("\n    [Toast] ").append(ShadowToast.getTextOfLatestToast());
        }
        return sb.toString();
    }

    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " | ";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The showing dialog whose texts hold the given text, or null. */
    public static Dialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /** The view in the dialog that shows, or hints, the given text. */
    public static View find(Dialog dialog, String text) {
        return find(dialog.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || text.equals(String.valueOf(((TextView) view).getHint())))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
