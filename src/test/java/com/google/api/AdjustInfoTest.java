/*
 * Tests AdjustInfo and the GoogleSDK calls that reach it, against AdjustBackend and NativeHost.
 * Before each test, the Adjust SDK is torn down and the static singletons of Adjust and AdjustInfo
 * are set to null by reflection, so getInstance starts fresh. The recorded requests and native
 * calls are also cleared, and the backend is reinstalled. Each test then waits by turning the main
 * looper until the expected request or native call shows up. Assertions are made on the parameters
 * parsed from those recorded requests.
 */
package com.google.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.HostApplication.loopUntil;

import android.app.Activity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.ILogger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AdjustBackend;
import standin.NativeHost;

@RunWith(RobolectricTestRunner.class)
public class AdjustInfoTest {
    /**
     * Accepted by the SDK, since the session request carries it as app_token, unlike the
     * placeholder token that initAdjust uses.
     */
    private static final String TOKEN = "abcdefabcdef";
    private Activity activity;

    /** AdjustInfo and the SDK live as long as the process: each test starts them afresh. */
    @Before
    public void setUp() throws Exception {
        // The running instance is torn down before its static field is nulled; otherwise the old
        // instance would be lost while still running.
        Adjust.getDefaultInstance().teardown();
        AdjustFactory.teardown(RuntimeEnvironment.getApplication());
        clearStatic(Adjust.class, "defaultInstance");
        clearStatic(AdjustInfo.class, "INSTANCE");
        // requests is static, so it is cleared to leave each test only its own traffic.
        AdjustBackend.requests.clear();
        AdjustBackend.install();
        NativeHost.received.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void clearStatic(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The first null is the receiver, which is ignored for a static field; the second is the
        // new value.
        field.set(null, null);
    }

    private static AdjustInfo.Config config(String token) {
        return new AdjustInfo.Config.Builder(token).sandboxMode(true).build();
    }

    private void start() throws InterruptedException {
        AdjustInfo.getInstance().initialize(activity, config(TOKEN));
        // The first /session request shows that the SDK has started and sent its session.
        loopUntil(() -> !requests("/session").isEmpty());
    }

    private static List<AdjustBackend.Request> requests(String path) {
        return AdjustBackend.requests.stream().filter(r -> r.path.equals(path)).toList();
    }

    /** Waits for the event with this token and gives its callback parameters. */
    private static Map<String, Object> awaitEvent(String token) throws Exception {
        loopUntil(() -> requests("/event").stream().anyMatch(r -> token.equals(r.parameters.get("event_token"))));
        Map<String, String> event = requests("/event").stream()
                .filter(r -> token.equals(r.parameters.get("event_token"))).findFirst().get().parameters;
        JSONObject json = new JSONObject(event.getOrDefault("callback_params", "{}"));
        Map<String, Object> parameters = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            parameters.put(key, json.get(key));
        }
        return parameters;
    }

    private static JSONObject nativeCall(int index) throws Exception {
        // Removes the "call " prefix that NativeHost adds, leaving the JSON data.
        return new JSONObject(NativeHost.received.get(index).substring("call ".length()));
    }

    @Test
    public void initializeStartsTheSdkWithItsConfig() throws Exception {
        start();
        Map<String, String> session = requests("/session").get(0).parameters;
        assertEquals(TOKEN, session.get("app_token"));
        assertEquals("sandbox", session.get("environment"));
    }

    @Test
    public void initAdjustHandsItsPlaceholderConfigToTheSdk() throws Exception {
        List<String> errors = new CopyOnWriteArrayList<>();
        // The proxy gathers only error messages, formatted from the format string in args[0] and
        // the varargs array in args[1]. Every method returns null.
        AdjustFactory.setLogger((ILogger) Proxy.newProxyInstance(ILogger.class.getClassLoader(),
                new Class<?>[] {ILogger.class}, (logger, method, args) -> {
                    if (method.getName().equals("error")) {
                        errors.add(String.format((String) args[0], (Object[]) args[1]));
                    }
                    return null;
                }));
        GoogleSDK.initAdjust(activity);
        // Shows that initAdjust passes its own placeholder token, which the SDK rejects.
        loopUntil(() -> errors.contains("Malformed App Token 'YOUR_ADJUST_APP_TOKEN'"));
    }

    @Test
    public void fetchInfoHandsTheIdsToNativeWithCode300() throws Exception {
        start();
        GoogleSDK.fetchInfo(activity);
        loopUntil(() -> !NativeHost.received.isEmpty());

        JSONObject info = nativeCall(0);
        assertEquals(300, info.getInt("code"));
        // AdjustBackend keeps one adid per android_uuid, so asking again for the session's device
        // gives the adid the SDK received.
        String device = requests("/session").get(0).parameters.get("android_uuid");
        assertEquals(AdjustBackend.adidOf(device), info.getString("b"));
        // "Organic" is the network from AdjustBackend's /attribution answer.
        assertEquals("Organic", info.getString("r"));
        assertEquals("unknown", info.getString("ir"));
        assertFalse(info.has("a"));
    }

    @Test
    public void trackAdjustEventSendsParametersAsStringsAndDropsMalformedOnes() throws Exception {
        start();
        // The malformed JSON sends no event at all, so only bbb222 is recorded.
        GoogleSDK.trackAdjustEvent("aaa111", "{not json");
        GoogleSDK.trackAdjustEvent("bbb222", "{\"level\":3,\"mode\":\"classic\"}");

        assertEquals(Map.of("level", "3", "mode", "classic"), awaitEvent("bbb222"));
        assertEquals(1, requests("/event").size());
    }

    @Test
    public void globalParametersRideOnLaterEventsUntilRemoved() throws Exception {
        start();
        GoogleSDK.addGlobalSessionParameter("{\"player\":\"p42\",\"team\":\"red\"}");
        // A broken JSON string leaves the parameters already added intact.
        GoogleSDK.addGlobalSessionParameter("{broken");
        // Null parameters are allowed, so the event carries only the global ones.
        GoogleSDK.trackAdjustEvent("aaa111", null);
        assertEquals(Map.of("player", "p42", "team", "red"), awaitEvent("aaa111"));

        AdjustInfo.getInstance().removeGlobalParameter("team");
        GoogleSDK.trackAdjustEvent("bbb222", null);
        assertEquals(Map.of("player", "p42"), awaitEvent("bbb222"));

        AdjustInfo.getInstance().clearGlobalParameters();
        GoogleSDK.trackAdjustEvent("ccc333", null);
        assertEquals(Map.of(), awaitEvent("ccc333"));
    }

    @Test
    public void callsBeforeReadyAreDropped() throws Exception {
        // Both calls come before initialize and are dropped rather than queued: bbb222 has no
        // parameters, and it is the only event sent.
        AdjustInfo.getInstance().trackEvent("aaa111", Map.of());
        AdjustInfo.getInstance().addGlobalParameter("{\"player\":\"p42\"}");
        start();
        GoogleSDK.trackAdjustEvent("bbb222", null);

        assertEquals(Map.of(), awaitEvent("bbb222"));
        assertEquals(1, requests("/event").size());
    }

    @Test
    public void aFailedStartHandsCode0ToNativeAndALaterInitializeIsIgnored() throws Exception {
        AdjustInfo.getInstance().autoSubscribe();
        // A null activity makes the start fail; the failure reaches native as code 0 with an
        // "error" key.
        AdjustInfo.getInstance().initialize(null, config(TOKEN));
        loopUntil(() -> !NativeHost.received.isEmpty());

        JSONObject failure = nativeCall(0);
        assertEquals(0, failure.getInt("code"));
        assertTrue(failure.has("error"));

        AdjustInfo.getInstance().initialize(activity, config(TOKEN));
        // A fixed pause is used instead of loopUntil because this waits for nothing to happen; any
        // request would show the second initialize was not ignored.
        Thread.sleep(1000);
        assertTrue(AdjustBackend.requests.isEmpty());
    }
}
