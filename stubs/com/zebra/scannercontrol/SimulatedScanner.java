// Stand-in for the Zebra scanner control SDK: the Bluetooth scanner cannot be had here. A simulated scanner, not the vendor's code.
package com.zebra.scannercontrol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_EVENT;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT;

/**
 * Device side, for tests and the example only: the scanners present, the one open session and the
 * re-establishment flags, shared by every {@link SDKHandler}. Call {@link #reset()} before building the plug-in.
 */
public final class SimulatedScanner {
    static final Map<Integer, DCSScannerInfo> scanners = new LinkedHashMap<>();
    static final Set<SDKHandler> handlers = new LinkedHashSet<>();
    static final Map<Integer, Boolean> reestablish = new HashMap<>();
    static int sessionId = -1;
    static SDKHandler sessionOwner;

    private SimulatedScanner() {
    }

    /** No scanners, no session, no flags, and no handler registered. */
    public static synchronized void reset() {
        scanners.clear();
        handlers.clear();
        reestablish.clear();
        sessionId = -1;
        sessionOwner = null;
    }

    /** A scanner comes into range (replacing one with the same id); detecting handlers get the appearance event. */
    public static void addScanner(int id, String name, boolean active) {
        DCSScannerInfo info = new DCSScannerInfo(id, name, active);
        List<SDKHandler> targets;
        synchronized (SimulatedScanner.class) {
            scanners.put(id, info);
            targets = new ArrayList<>(handlers);
        }
        for (SDKHandler h : targets)
            if (h.detection)
                h.send(DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE, d -> d.dcssdkEventScannerAppeared(info));
    }

    /** A scanner goes away: its session ends, then detecting handlers get the disappearance event. */
    public static boolean removeScanner(int id) {
        SDKHandler owner;
        List<SDKHandler> targets;
        synchronized (SimulatedScanner.class) {
            if (scanners.remove(id) == null)
                return false;
            owner = endSession(id);
            targets = new ArrayList<>(handlers);
        }
        if (owner != null)
            owner.send(DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION, d -> d.dcssdkEventCommunicationSessionTerminated(id));
        for (SDKHandler h : targets)
            if (h.detection)
                h.send(DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE, d -> d.dcssdkEventScannerDisappeared(id));
        return true;
    }

    /** The scanner reads a barcode; true if it reached a delegate (open session, barcode events subscribed). */
    public static boolean scan(int id, String data, int type) {
        return scan(id, data.getBytes(StandardCharsets.UTF_8), type);
    }

    public static boolean scan(int id, byte[] data, int type) {
        SDKHandler owner;
        synchronized (SimulatedScanner.class) {
            if (!scanners.containsKey(id) || sessionId != id || sessionOwner == null)
                return false;
            owner = sessionOwner;
        }
        return owner.send(DCSSDK_EVENT.DCSSDK_EVENT_BARCODE, d -> d.dcssdkEventBarcode(data.clone(), type, id));
    }

    /** Id of the scanner with the open session, or -1. */
    public static synchronized int getSessionScannerId() {
        return sessionId;
    }

    public static synchronized boolean isAutoReestablishEnabled(int id) {
        return Boolean.TRUE.equals(reestablish.get(id));
    }

    static synchronized void register(SDKHandler handler) {
        handlers.add(handler);
    }

    static synchronized DCSSDK_RESULT fill(List<DCSScannerInfo> list, boolean active) {
        if (list == null)
            return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        for (DCSScannerInfo info : scanners.values())
            if (info.isActive() == active)
                list.add(info);
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /** Closes the session if it is open on that id and returns its owner, else null. */
    static synchronized SDKHandler endSession(int id) {
        if (id < 0 || sessionId != id)
            return null;
        SDKHandler owner = sessionOwner;
        sessionId = -1;
        sessionOwner = null;
        return owner;
    }
}
