package com.midanor.tracerplus.plugin.device;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alien.rfid.SimulatedAlienReader;
import com.uk.tsl.rfid.asciiprotocol.device.SimulatedTslReader;
import com.zebra.rfid.api3.SimulatedRfidReader;
import com.zebra.scannercontrol.SimulatedScanner;

import de.microsensys.functions.SimulatedMicroSensysReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Loads the plug-in into the real Cordova under Robolectric, as the app does: MainActivity is
 * created, the web view is initialized with the plug-in's entry (loaded at start-up, as plugin.xml
 * asks), then the activity starts and resumes. Calls go through PluginManager.exec, and every
 * result that would reach JavaScript is recorded.
 */
public class CordovaHost {
    public static final String SERVICE = "PTS_Device";
    public static final long TIMEOUT_MS = 5000;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaInterfaceImpl cordova;
    public final Recorder webView;
    public final String msgCallbackId;
    private int nextCallbackId = 0;

    /** Records what would reach JavaScript, with the callback id it is for. */
    public static class Recorder extends CordovaWebViewImpl {
        public final List<String> ids = Collections.synchronizedList(new ArrayList<>());
        public final List<PluginResult> results = Collections.synchronizedList(new ArrayList<>());

        Recorder(SystemWebViewEngine engine) {
            super(engine);
        }

        @Override
        public void sendPluginResult(PluginResult result, String callbackId) {
            synchronized (results) {
                ids.add(callbackId);
                results.add(result);
            }
        }
    }

    public CordovaHost() {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        cordova = new CordovaInterfaceImpl(activity);
        CordovaPreferences prefs = new CordovaPreferences();
        webView = new Recorder(new SystemWebViewEngine(activity, prefs));
        List<PluginEntry> entries = new ArrayList<>();
        entries.add(new PluginEntry(SERVICE, PTS_DevicePlugin.class.getName(), true));
        webView.init(cordova, entries, prefs);
        controller.start().postCreate(null).resume();
        msgCallbackId = exec("registerMsgCallback");
    }

    /** Clears every simulated device; call it before a test builds its host. */
    public static void resetSimulatedDevices() {
        SimulatedRfidReader.reset();
        SimulatedScanner.reset();
        SimulatedTslReader.reset();
        SimulatedAlienReader.reset();
        SimulatedMicroSensysReader.reset();
    }

    public PTS_Device device() {
        return ((PTS_DevicePlugin) webView.getPluginManager().getPlugin(SERVICE)).getDevice();
    }

    /** Calls an action as the JavaScript bridge does; returns the callback id. */
    public String exec(String action, Object... args) {
        String id = SERVICE + (++nextCallbackId);
        webView.getPluginManager().exec(SERVICE, action, id, new JSONArray(List.of(args)).toString());
        return id;
    }

    /** The first result for the callback, waiting for it while the main looper runs. */
    public PluginResult result(String callbackId) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            synchronized (webView.results) {
                int i = webView.ids.indexOf(callbackId);
                if (i >= 0)
                    return webView.results.get(i);
            }
            pause(10);
        }
        throw new AssertionError("no result for " + callbackId);
    }

    /** Runs an action and returns its reply's message. */
    public String call(String action, Object... args) {
        return result(exec(action, args)).getMessage();
    }

    /** Each event object sent on the message callback so far; an array's objects one by one. */
    public List<JSONObject> events() {
        List<JSONObject> events = new ArrayList<>();
        synchronized (webView.results) {
            for (int i = 0; i < webView.ids.size(); i++) {
                PluginResult result = webView.results.get(i);
                if (!msgCallbackId.equals(webView.ids.get(i)) || result.getStatus() != PluginResult.Status.OK.ordinal())
                    continue;
                try {
                    String message = result.getMessage();
                    if (message.startsWith("[")) {
                        JSONArray array = new JSONArray(message);
                        for (int j = 0; j < array.length(); j++)
                            events.add(array.getJSONObject(j));
                    } else {
                        events.add(new JSONObject(message));
                    }
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        return events;
    }

    public List<JSONObject> events(String eventType) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject event : events())
            if (eventType.equals(event.optString(PTS_Device.JSON_PROP_EVENT)))
                events.add(event);
        return events;
    }

    /** Waits for an event of the type that passes the test, running the main looper meanwhile. */
    public JSONObject awaitEvent(String eventType, Predicate<JSONObject> test) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            for (JSONObject event : events(eventType))
                if (test.test(event))
                    return event;
            pause(10);
        }
        throw new AssertionError("no " + eventType + " event came; events: " + events());
    }

    public JSONObject awaitEvent(String eventType) {
        return awaitEvent(eventType, e -> true);
    }

    public void clearEvents() {
        synchronized (webView.results) {
            for (int i = webView.ids.size() - 1; i >= 0; i--) {
                if (msgCallbackId.equals(webView.ids.get(i))) {
                    webView.ids.remove(i);
                    webView.results.remove(i);
                }
            }
        }
    }

    /** Lets background work run for a while, running the main looper meanwhile. */
    public void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    public void close() {
        controller.pause().stop().destroy();
    }
}
