/*
 * Stand-in for the game's native (C++) side, which is not part of this project: Robolectric shadows of
 * the two native methods, GoogleSDK.call and FloatButton.closeclik, that record and print what they
 * receive. robolectric.properties registers them for every run.
 */
package standin;

import com.google.api.FloatButton;
import com.google.api.GoogleSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NativeHost {
    /** What the native side received, in order: "call " + data, or "closeclik". */
    public static final List<String> received = new CopyOnWriteArrayList<>();

    private static void receive(String what) {
        received.add(what);
        System.out.println("[native] " + what);
    }

    @Implements(GoogleSDK.class)
    public static class GoogleSDKShadow {
        @Implementation
        protected static void call(String data) {
            receive("call " + data);
        }
    }

    @Implements(FloatButton.class)
    public static class FloatButtonShadow extends ShadowViewGroup {
        @Implementation
        protected void closeclik() {
            receive("closeclik");
        }
    }
}
