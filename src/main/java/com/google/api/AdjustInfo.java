/*
 * Wraps the Adjust SDK in a lazily created singleton that does SDK work on one background thread
 * and reports results on the main thread. initialize builds an AdjustConfig from a Config and
 * starts the SDK, moving the state from UNINITIALIZED through INITIALIZING to READY, or to
 * DISABLED on any failure. The Map-based trackEvent and the global-parameter methods return with a
 * warning unless the state is READY. fetchInfo registers the two initialization listeners, then
 * runs four asynchronous Adjust lookups that write into one shared JSONObject, and posts the
 * combined JSON once all four have answered.
 */
package com.google.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.GooglePlayInstallReferrerDetails;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnAttributionReadListener;
import com.adjust.sdk.OnGoogleAdIdReadListener;
import com.adjust.sdk.OnGooglePlayInstallReferrerReadListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdjustInfo {
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference to a
     * half-built instance.
     */
    private static volatile AdjustInfo INSTANCE;
    /**
     * A single thread runs tasks one at a time in submission order, so a fetchInfo or trackEvent
     * task queued after initialize's task only runs once the SDK setup has finished.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds one listener per event type; subscribing again to the same type replaces the earlier
     * listener.
     */
    private final Map<String, Consumer<String>> eventSubscribers = new ConcurrentHashMap<>();
    private final AtomicInteger taskCounter = new AtomicInteger();
    /**
     * Replaced with a fresh object at the start of each fetch, filled by the four lookup
     * callbacks, and serialized once all have completed.
     */
    private JSONObject initializationData = new JSONObject();
    /**
     * Volatile because it is written on the executor thread but read on caller threads by the
     * READY checks.
     */
    private volatile State currentState = State.UNINITIALIZED;

    private enum State { UNINITIALIZED, INITIALIZING, READY, DISABLED }

    // Configuration holder with sensible defaults
    public static final class Config {
        private final String appToken;
        private final boolean sandboxMode;
        private final String fbAppId;
        private final long sessionIntervalMs;
        private final long subsessionIntervalMs;

        private Config(Builder builder) {
            this.appToken = builder.appToken;
            this.sandboxMode = builder.sandboxMode;
            this.fbAppId = builder.fbAppId;
            this.sessionIntervalMs = builder.sessionIntervalMs;
            this.subsessionIntervalMs = builder.subsessionIntervalMs;
        }

        @Override
        public String toString() {
            return "Builder{" +
                    "appToken='" + appToken + '\'' +
                    ", sandboxMode=" + sandboxMode +
                    ", fbAppId='" + fbAppId + '\'' +
                    ", sessionIntervalMs=" + sessionIntervalMs +
                    ", subsessionIntervalMs=" + subsessionIntervalMs +
                    '}';
        }

        public static class Builder {
            private String appToken;
            private boolean sandboxMode;
            private String fbAppId;
            private long sessionIntervalMs = -1;
            private long subsessionIntervalMs = -1;

            public Builder(String appToken) {
                // Only the app token is required; a null token throws NullPointerException here,
                // before any SDK work.
                this.appToken = Objects.requireNonNull(appToken);
            }

            public Builder sandboxMode(boolean sandboxMode) {
                this.sandboxMode = sandboxMode;
                return this;
            }

            public Builder fbAppId(String fbAppId) {
                this.fbAppId = fbAppId;
                return this;
            }

            public Builder sessionInterval(long intervalMs) {
                this.sessionIntervalMs = intervalMs;
                return this;
            }

            public Builder subsessionInterval(long intervalMs) {
                this.subsessionIntervalMs = intervalMs;
                return this;
            }

            public Config build() {
                return new Config(this);
            }
        }
    }

    private AdjustInfo() { /* No-op */ }

    public static AdjustInfo getInstance() {
        // The unlocked check skips the lock once the instance exists; the second check inside the
        // lock stops two threads that both saw null from each creating an instance.
        if (INSTANCE == null) {
            synchronized (AdjustInfo.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AdjustInfo();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Initialize the Adjust SDK with the given context and configuration.
     * This method should be called once per application lifecycle.
     *
     * @param context The application context
     * @param config The Adjust SDK configuration
     */
    public synchronized void initialize(Context context, Config config) {

        System.out.println("AdjustInfo.initialize");
        // Only the first call gets past this check; later calls log and return, including after a
        // failure has set DISABLED, so a failed start is never retried.
        if (currentState != State.UNINITIALIZED) {
            logWarning("Already initialized or initializing");
            return;
        }

        // Set before queuing the work so that a second call arriving while the background task is
        // still pending is rejected.
        currentState = State.INITIALIZING;

        // The method returns before the SDK is started; callers see INITIALIZING until this task
        // sets READY.
        backgroundExecutor.execute(() -> {
            try {
                AdjustConfig adjustConfig = new AdjustConfig(
                        context.getApplicationContext(),
                        config.appToken,
                        config.sandboxMode ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION
                );

                if(config.fbAppId != null){
                    adjustConfig.setFbAppId(config.fbAppId);
                }
                adjustConfig.enableSendingInBackground();
                adjustConfig.setOnAttributionChangedListener(this::handleAttributionChange);

                GoogleSDK.logDebug("Initializing Adjust SDK with config: " + config);
                Adjust.initSdk(adjustConfig);

                // READY is set only if initSdk returns without throwing; otherwise the catch below
                // sets DISABLED and notifies the initialization_failure subscriber.
                currentState = State.READY;

            } catch (Exception e) {
                System.err.println(e.getMessage());
                handleInitializationFailure(e);
            }
        });
    }

    /**
     * Fetches and aggregates necessary initialization data from Adjust SDK.
     * Notifies subscribers about initialization status through events.
     *
     * @param context The application context used for fetching data
     */
    public synchronized void fetchInfo(Context context) {

        backgroundExecutor.execute(() -> {
            try {
                // Listeners are registered on the executor before the lookups start, so they are
                // in place before any success or failure can be posted.
                autoSubscribe();
                fetchInitializationData(context);
            } catch (Exception e) {
                System.err.println(e.getMessage());
                handleInitializationFailure(e);
            }
        });
    }

    private void fetchInitializationData(Context context) {
        // A fresh object per fetch keeps values from a previous fetch out of this result.
        initializationData = new JSONObject();
        taskCounter.set(0);

        CompletableFuture<Void> googleAd = fetchGoogleAdId(context);
        CompletableFuture<Void> adid = fetchAdjustAdid();
        CompletableFuture<Void> attribution = fetchAttribution();
        CompletableFuture<Void> installReferrer = fetchInstallReferrer(context);

        // allOf completes only after all four futures do, and thenRun runs on whichever thread
        // completes the last one. Each callback completes its future even when it stores nothing,
        // but a JSONException is rethrown before complete, leaving that future pending and
        // suppressing the success event.
        CompletableFuture.allOf(googleAd, adid, attribution, installReferrer).thenRun(this::completeInitialization);
    }

    private CompletableFuture<Void> fetchGoogleAdId(Context context) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        Adjust.getGoogleAdId(context, new OnGoogleAdIdReadListener() {
            @Override
            public void onGoogleAdIdRead(String googleAdId) {
                try {
                    // JSONObject.put with a null value removes the key, so a null ad id leaves "a"
                    // out of the result rather than storing null.
                    initializationData.put("a", googleAdId);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                future.complete(null);
            }
        });
        return future;
    }

    private CompletableFuture<Void> fetchAdjustAdid() {
        CompletableFuture<Void> future = new CompletableFuture<>();
        Adjust.getAdid(new OnAdidReadListener() {
            @Override
            public void onAdidRead(String s) {
                try {
                    initializationData.put("b", s);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                future.complete(null);
            }
        });
        return future;
    }

    private CompletableFuture<Void> fetchAttribution() {
        CompletableFuture<Void> future = new CompletableFuture<>();
        Adjust.getAttribution(new OnAttributionReadListener() {
            @Override
            public void onAttributionRead(AdjustAttribution adjustAttribution) {

                // A missing attribution or network leaves "r" out, but the future still completes
                // so the fetch can finish.
                if(adjustAttribution != null && adjustAttribution.network != null){
                    try {
                        initializationData.put("r", adjustAttribution.network);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }

                future.complete(null);
            }
        });
        return future;
    }

    private CompletableFuture<Void> fetchInstallReferrer(Context context) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        Adjust.getGooglePlayInstallReferrer(context, new OnGooglePlayInstallReferrerReadListener() {
            @Override
            public void onInstallReferrerRead(GooglePlayInstallReferrerDetails googlePlayInstallReferrerDetails) {
                try {
                    // A null details object or a failed read both store "unknown". If details is
                    // non-null but its installReferrer is null, put removes "ir" instead.
                    initializationData.put("ir",
                            googlePlayInstallReferrerDetails != null
                                    ? googlePlayInstallReferrerDetails.installReferrer
                                    : "unknown");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                future.complete(null);
            }

            @Override
            public void onFail(String s) {
                try {
                    initializationData.put("ir", "unknown");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                future.complete(null);

            }
        });

        return future;
    }

    private void completeInitialization() {

        GoogleSDK.logDebug("[Adjust] completeInitialization");

        try {
            // Added after all four lookups have finished. The success payload carries code 300 and
            // the failure payload code 0, so whoever receives GoogleSDK.call can tell the two
            // apart by this field.
            initializationData.put("code", 300);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // The JSON is serialized now, before posting, so the posted string is fixed at this point.
        notifySubscribers("initialization_success", initializationData.toString());
    }

    private void handleInitializationFailure(Exception e) {
        // Shared by both initialize and fetchInfo failures, so a failed fetch also blocks later
        // tracking and global-parameter calls.
        currentState = State.DISABLED;
        JSONObject errorData = new JSONObject();

        try {
            errorData.put("code", 0);
            // A null exception gives "Unknown error", but an exception whose message is null makes
            // put remove "error", leaving only the code.
            errorData.put("error", e != null ? e.getMessage() : "Unknown error");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }

        notifySubscribers("initialization_failure", errorData.toString());
    }

    private void handleAttributionChange(AdjustAttribution attribution) {
        if (attribution != null) {
            String campaign = attribution.network;
        }
    }

    /**
     * Track an Adjust event with optional parameters
     * @param eventToken The event token from Adjust dashboard
     * @param parameters Optional key-value parameters
     */
    public void trackEvent(String eventToken, Map<String, String> parameters) {
        // An event arriving before READY is dropped with a warning, not queued for later.
        if (currentState != State.READY) {
            logWarning("Cannot track event - SDK not ready");
            return;
        }

        backgroundExecutor.execute(() -> {
            try {
                AdjustEvent event = new AdjustEvent(eventToken);
                if (parameters != null) {
                    // Each map entry becomes one callback parameter on the event.
                    parameters.forEach(event::addCallbackParameter);
                }
                Adjust.trackEvent(event);
                GoogleSDK.logDebug("Tracked event: " + eventToken);
            } catch (Exception e) {
                logError("Failed to track event: " + e.getMessage());
            }
        });
    }

    /**
     * Track a standard Adjust event
     * @param eventToken The event token from Adjust dashboard
     */
    public void trackEvent(String eventToken,String jsonParameters) {
        // There is no state check here. Because the executor is single-threaded, a call made while
        // INITIALIZING is parsed after the setup task, and the nested trackEvent then checks the
        // state and queues a second task to send the event.
        backgroundExecutor.execute(() -> {
            try {
                Map<String,String>parameters = new HashMap<>();
                // Null or empty JSON yields an empty map, so the event is still tracked, just
                // without parameters.
                if(jsonParameters != null && !jsonParameters.isEmpty()){
                    JSONObject params = new JSONObject(jsonParameters);
                    Iterator<String> keys = params.keys();

                    while(keys.hasNext()) {
                        String key = keys.next();
                        // getString coerces non-string values, so {"lvl":5} gives the parameter
                        // value "5".
                        String value = params.getString(key);
                        parameters.put(key, value);
                    }

                }
                trackEvent(eventToken,parameters);
            } catch (JSONException e) {
                // Malformed JSON is only logged, and no event is tracked.
                logError("Failed to parse event parameters: " + e.getMessage());
            }
        });
    }

    /**
     * Add a global parameter that will be added to all future events
     * @param key Parameter key
     * @param value Parameter value
     */
    public void addGlobalParameter(String key, String value) {
        if (currentState != State.READY) {
            logWarning("SDK not ready");
            return;
        }

        backgroundExecutor.execute(() -> {
            Adjust.addGlobalCallbackParameter(key, value);
        });
    }

    public void addGlobalParameter(String jsonParameters) {
        if (currentState != State.READY) {
            logWarning("Cannot add global parameter");
            return;
        }


        GoogleSDK.logDebug("addGlobalSessions:" + jsonParameters);

        // Unlike the JSON trackEvent, parsing happens on the caller's thread. Each key goes
        // through the two-argument form, which queues one task per key; with {"lvl":"1","vip":2}
        // that queues two tasks, with values "1" and "2". Keys queued before a failing entry stay
        // added.
        try {
            JSONObject params = new JSONObject(jsonParameters);
            Iterator<String> keys = params.keys();

            while(keys.hasNext()) {
                String key = keys.next();
                String value = params.getString(key);
                GoogleSDK.logDebug("addGlobalSessions key: " + key + ", value: " + value);
                addGlobalParameter(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            GoogleSDK.logDebug("addGlobalSessions failed: " + e.getMessage());
        }
    }

    /**
     * Remove a specific global parameter
     * @param key Parameter key to remove
     */
    public void removeGlobalParameter(String key) {
        if (currentState != State.READY) {
            logWarning("Cannot remove global parameter - SDK not ready");
            return;
        }

        backgroundExecutor.execute(() -> {
            Adjust.removeGlobalCallbackParameter(key);
        });
    }

    /**
     * Clear all global parameters
     */
    public void clearGlobalParameters() {
        if (currentState != State.READY) {
            logWarning("Cannot clear global parameters - SDK not ready");
            return;
        }

        // Removes every global callback parameter at once, on the executor, after any tasks
        // already queued.
        backgroundExecutor.execute(Adjust::removeGlobalCallbackParameters);
    }

    /**
     * 自动订阅初始化成功和失败事件
     * 内部逻辑，外部调用者无需关心
     */
    public void autoSubscribe() {

        // 订阅事件：初始化成功
        subscribe("initialization_success", data -> {
            // notifySubscribers already runs listeners on the main thread; posting again defers
            // the native call to a later turn of the main loop.
            mainHandler.post(() -> {
                GoogleSDK.call(data);
            });
        });

        // 订阅事件：初始化失败
        subscribe("initialization_failure", data -> {
            mainHandler.post(() -> {
                GoogleSDK.call(data);
            });
        });

    }

    /**
     * Subscribe to SDK events
     * @param eventType Type of event to subscribe to
     * @param listener Callback function
     */
    public void subscribe(String eventType, Consumer<String> listener) {
        // put overwrites, so only the latest listener for a type is ever called.
        eventSubscribers.put(eventType, listener);
    }

    /**
     * Unsubscribe from SDK events
     * @param eventType Type of event to unsubscribe
     */
    public void unsubscribe(String eventType) {
        // After removal, notifications of this type are silently ignored.
        eventSubscribers.remove(eventType);
    }

    private void notifySubscribers(String eventType, String result) {
        mainHandler.post(() -> {
            // The subscriber is looked up when the posted runnable runs, not when notify is
            // called, so a listener registered in between still receives the event.
            Consumer<String> subscriber = eventSubscribers.get(eventType);
            if (subscriber != null) {
                try {
                    // Listener exceptions are caught and logged so they do not escape into the
                    // main looper.
                    subscriber.accept(result);
                } catch (Exception e) {
                    logError("Subscriber error: " + e.getMessage());
                }
            }
        });
    }

    private void logWarning(String message) {
        Log.w("AdjustInfo", message);
    }

    private void logError(String message) {
        Log.e("AdjustInfo", message);
    }
}
