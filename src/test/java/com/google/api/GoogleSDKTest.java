/*
 * Tests GoogleSDK's window setup, orientation, floating-button and debug-log helpers under
 * Robolectric. Views added through the window manager are read from Robolectric's
 * ShadowWindowManagerImpl. Native calls are recorded by the NativeHost shadows in
 * NativeHost.received, which is cleared before each test. One test swaps in a subclass of the
 * FloatButton shadow to see what is on screen at the moment of the native call.
 */
package com.google.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brivavio.mahjo.ngpair.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import standin.NativeHost;

@RunWith(RobolectricTestRunner.class)
public class GoogleSDKTest {
    private Activity activity;

    @Before
    public void setUp() {
        NativeHost.received.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private List<View> floatButtons() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
        return windowManager.getViews().stream().filter(v -> v instanceof FloatButton).toList();
    }

    @Test
    public void configOriAppliesOnlyTheThreeAcceptedValues() {
        GoogleSDK.configOri(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // Portrait is not accepted, and a null activity must neither throw nor change anything, so
        // the landscape value set above remains.
        GoogleSDK.configOri(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        GoogleSDK.configOri(null, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void configWindowMakesTheWindowFullScreen() {
        // Only created, not made visible, matching the point where GameExample calls configWindow.
        Activity fresh = Robolectric.buildActivity(Activity.class).create().get();
        GoogleSDK.configWindow(fresh);

        Window window = fresh.getWindow();
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with the expected bits lets other flags on the window be set without failing the
        // check.
        assertEquals(flags, window.getAttributes().flags & flags);
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(immersive, window.getDecorView().getSystemUiVisibility() & immersive);
    }

    @Test
    public void showFloatShowsBacAndAClickRemovesItThenCallsNative() {
        GoogleSDK.showFloat(activity);
        List<View> shown = floatButtons();
        assertEquals(1, shown.size());
        ImageView icon = (ImageView) ((ViewGroup) shown.get(0)).getChildAt(0);
        // Checks that the icon was built from the bac drawable resource.
        assertEquals(R.drawable.bac, shadowOf(icon.getDrawable()).getCreatedFromResId());

        icon.performClick();
        assertTrue(floatButtons().isEmpty());
        // Exactly one native call, with nothing before or after it.
        assertEquals(List.of("closeclik"), NativeHost.received);
    }

    /** Records at the native call whether the button is still in the window manager. */
    @Implements(FloatButton.class)
    public static class ShownAtNativeCallShadow extends NativeHost.FloatButtonShadow {
        /**
         * realView is the FloatButton being shadowed. Its context is the activity, whose window
         * manager shadow shows whether the button is still added.
         */
        @Override
        @Implementation
        protected void closeclik() {
            ShadowWindowManagerImpl windowManager =
                    Shadow.extract(((Activity) realView.getContext()).getWindowManager());
            NativeHost.received.add("shown at closeclik: " + windowManager.getViews().contains(realView));
        }
    }

    @Test
    @Config(shadows = ShownAtNativeCallShadow.class)
    public void theClickRemovesTheButtonBeforeTheNativeCall() {
        GoogleSDK.showFloat(activity);
        ((ViewGroup) floatButtons().get(0)).getChildAt(0).performClick();
        // false shows that the button is removed before closeclik is called.
        assertEquals(List.of("shown at closeclik: false"), NativeHost.received);
    }

    @Test
    public void hideFloatRemovesOnlyTheLatestButton() {
        GoogleSDK.showFloat(activity);
        View first = floatButtons().get(0);
        GoogleSDK.showFloat(activity);

        // Removes only the second button, and a second call leaves the first one in place.
        GoogleSDK.hideFloat();
        assertEquals(List.of(first), floatButtons());
        GoogleSDK.hideFloat();
        assertEquals(List.of(first), floatButtons());
    }

    @Test
    public void logDebugWritesOnlyWhileDebugIsOn() {
        try {
            // DEBUG is static, so the finally block leaves it true for later tests even if a step
            // throws.
            GoogleSDK.DEBUG = false;
            GoogleSDK.logDebug("hidden");
            GoogleSDK.DEBUG = true;
            GoogleSDK.logDebug("shown");
        } finally {
            GoogleSDK.DEBUG = true;
        }
        List<String> messages = ShadowLog.getLogsForTag("GoogleSDK").stream().map(l -> l.msg).toList();
        // Log entries under the GoogleSDK tag hold only "shown", so nothing was written while
        // DEBUG was false.
        assertEquals(List.of("shown"), messages);
    }
}
