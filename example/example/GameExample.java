/*
 * Drives GoogleSDK's calls in turn under Robolectric and prints what each one leaves behind. It
 * checks window setup and orientation, then floating-button shows, clicks and hides, then Adjust
 * initialization, info fetch and event tracking. Adjust traffic goes to AdjustBackend, which
 * records each request, and native calls go to NativeHost.received. Waits use loopUntil, which
 * turns the main looper until a condition holds. The order matters: AdjustBackend must be
 * installed before AdjustInfo is initialized, and the global parameter is added between the two
 * events so that only the second one carries it.
 */
package example;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.api.AdjustInfo;
import com.google.api.FloatButton;
import com.google.api.GoogleSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import standin.AdjustBackend;
import standin.NativeHost;

import static standin.HostApplication.loopUntil;

/**
 * Plays the game's part under Robolectric and prints what comes out:
 * mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        // Runs after create but before start, resume and visible, so the window is configured
        // before the activity is shown; GoogleSDKTest calls it at the same point.
        GoogleSDK.configWindow(activity);
        controller.start().resume().visible();
        GoogleSDK.configOri(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        Window window = activity.getWindow();
        int flags = window.getAttributes().flags;
        // Each flag is tested by masking, so other bits set in the flags do not change the printed
        // result; the system UI flags are printed in hex.
        System.out.println("fullscreen: " + ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0)
                + ", keep screen on: " + ((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
                + ", no title: " + window.hasFeature(Window.FEATURE_NO_TITLE)
                + ", system UI flags: 0x" + Integer.toHexString(window.getDecorView().getSystemUiVisibility()));
        System.out.println("requested orientation: " + activity.getRequestedOrientation()
                + " (sensor landscape is " + ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE + ")");

        // Per GoogleSDKTest, the counts printed below should read 1, 0, 1, 0. The click removes
        // the button and hideFloat removes the latest one.
        GoogleSDK.showFloat(activity);
        System.out.println("after showFloat, floating buttons in the window manager: " + floatButtons(activity).size());
        ((ViewGroup) floatButtons(activity).get(0)).getChildAt(0).performClick();
        System.out.println("after the click, floating buttons in the window manager: " + floatButtons(activity).size());
        GoogleSDK.showFloat(activity);
        System.out.println("after showFloat, floating buttons in the window manager: " + floatButtons(activity).size());
        GoogleSDK.hideFloat();
        System.out.println("after hideFloat, floating buttons in the window manager: " + floatButtons(activity).size());

        AdjustBackend.install();
        // sandboxMode(true) makes the session request carry environment "sandbox", as
        // AdjustInfoTest checks.
        AdjustInfo.getInstance().initialize(activity,
                new AdjustInfo.Config.Builder("abcdefabcdef").sandboxMode(true).build());
        GoogleSDK.fetchInfo(activity);
        // Returns once the native side has received any "call " entry; per AdjustInfoTest, that is
        // the JSON carrying code 300 and the ids.
        loopUntil(() -> NativeHost.received.stream().anyMatch(r -> r.startsWith("call ")));

        // Per AdjustInfoTest, numbers reach the backend as strings, so level arrives as "3".
        GoogleSDK.trackAdjustEvent("abc123", "{\"level\":3,\"mode\":\"classic\"}");
        loopUntil(() -> events() == 1);
        // Added after the first event has been sent, so only def456 carries player=p42.
        GoogleSDK.addGlobalSessionParameter("{\"player\":\"p42\"}");
        GoogleSDK.trackAdjustEvent("def456", "{\"score\":\"900\"}");
        loopUntil(() -> events() == 2);
        System.out.println("the Adjust backend stand-in received:");
        // Prints every recorded request, including the session and attribution ones, not just
        // events.
        for (AdjustBackend.Request request : AdjustBackend.requests) {
            System.out.println("  " + request.method + " " + request.path
                    + " event_token=" + request.parameters.get("event_token")
                    + " callback_params=" + request.parameters.get("callback_params"));
        }
        System.out.println("the native side received: " + NativeHost.received);
    }

    /**
     * Robolectric's window manager shadow lists every view added to it, such as the decor view, so
     * only FloatButton instances are kept.
     */
    private static List<View> floatButtons(Activity activity) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
        return windowManager.getViews().stream().filter(v -> v instanceof FloatButton).toList();
    }

    /**
     * Counts by path suffix across the whole run, because requests is never cleared here.
     */
    private static long events() {
        return AdjustBackend.requests.stream().filter(r -> r.path.endsWith("/event")).count();
    }
}
