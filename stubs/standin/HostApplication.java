/*
 * Stand-in for what Android does when it installs the app and starts its process, which Robolectric
 * leaves out: it grants the INTERNET permission and starts Adjust's SystemLifecycleContentProvider,
 * both named in the manifest. robolectric.properties makes it the application of every run.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.adjust.sdk.SystemLifecycleContentProvider;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET);
        Robolectric.setupContentProvider(SystemLifecycleContentProvider.class);
    }

    /** Turns the main looper, as the game's main loop does, until done holds; fails after ten seconds. */
    public static void loopUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
