// Stand-in for the Zebra scanner control SDK: the Bluetooth scanner cannot be had here. A simulated scanner, not the vendor's code.
package com.zebra.scannercontrol;

import android.content.Context;

import java.util.ArrayList;
import java.util.function.Consumer;

import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_EVENT;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT;

/** SDK side: works on the state held by {@link SimulatedScanner}. Events are delivered on the calling thread. */
public class SDKHandler {
    private final Context context;
    private volatile IDcsSdkApiDelegate delegate;
    private volatile int events;
    volatile boolean detection;

    public SDKHandler(Context context) {
        this.context = context;
        SimulatedScanner.register(this);
    }

    /**
     * This stub always returns a fixed text, where the real SDK reports its own version string.
     */
    public String dcssdkGetVersion() {
        return "simulated";
    }

    /**
     * This stub only rejects a null mode and otherwise ignores it, where the real SDK switches the
     * scanner's operational mode.
     */
    public DCSSDK_RESULT dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE mode) {
        return mode == null ? DCSSDK_RESULT.DCSSDK_RESULT_FAILURE : DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public void dcssdkSetDelegate(IDcsSdkApiDelegate delegate) {
        this.delegate = delegate;
        SimulatedScanner.register(this);
    }

    public DCSSDK_RESULT dcssdkSubsribeForEvents(int mask) {
        events |= mask;
        SimulatedScanner.register(this);
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public DCSSDK_RESULT dcssdkUnsubsribeForEvents(int mask) {
        events &= ~mask;
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public DCSSDK_RESULT dcssdkEnableAvailableScannersDetection(boolean enable) {
        detection = enable;
        SimulatedScanner.register(this);
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /** Appends the present scanners that are not active. */
    public DCSSDK_RESULT dcssdkGetAvailableScannersList(ArrayList<DCSScannerInfo> list) {
        return SimulatedScanner.fill(list, false);
    }

    /** Appends the present scanners that are active. */
    public DCSSDK_RESULT dcssdkGetActiveScannersList(ArrayList<DCSScannerInfo> list) {
        return SimulatedScanner.fill(list, true);
    }

    /** Opens the one session on a present scanner; a session open on another scanner is ended first. */
    public DCSSDK_RESULT dcssdkEstablishCommunicationSession(int scannerId) {
        final DCSScannerInfo info;
        final SDKHandler oldOwner;
        final int oldId;
        synchronized (SimulatedScanner.class) {
            info = SimulatedScanner.scanners.get(scannerId);
            if (info == null)
                return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
            oldOwner = SimulatedScanner.sessionOwner;
            oldId = SimulatedScanner.sessionId;
            SimulatedScanner.sessionId = scannerId;
            SimulatedScanner.sessionOwner = this;
            SimulatedScanner.handlers.add(this);
        }
        if (oldOwner != null && oldId != scannerId)
            oldOwner.send(DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION, d -> d.dcssdkEventCommunicationSessionTerminated(oldId));
        send(DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT, d -> d.dcssdkEventCommunicationSessionEstablished(info));
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public DCSSDK_RESULT dcssdkTerminateCommunicationSession(int scannerId) {
        SDKHandler owner = SimulatedScanner.endSession(scannerId);
        if (owner == null)
            return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        owner.send(DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION, d -> d.dcssdkEventCommunicationSessionTerminated(scannerId));
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public DCSSDK_RESULT dcssdkEnableAutomaticSessionReestablishment(boolean enable, int scannerId) {
        synchronized (SimulatedScanner.class) {
            SimulatedScanner.reestablish.put(scannerId, enable);
        }
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /** Ends this handler's session without events, drops its subscriptions and stops its delivery. */
    public DCSSDK_RESULT dcssdkClose() {
        synchronized (SimulatedScanner.class) {
            if (SimulatedScanner.sessionOwner == this)
                SimulatedScanner.endSession(SimulatedScanner.sessionId);
            SimulatedScanner.handlers.remove(this);
        }
        events = 0;
        detection = false;
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /**
     * The returned view draws this stub's own bit pattern of protocol, config and address bytes,
     * not a pairing barcode that a real scanner could read.
     */
    public BarCodeView dcssdkGetPairingBarcode(DCSSDKDefs.DCSSDK_BT_PROTOCOL protocol,
            DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG config, String address) {
        String hex = address == null ? "" : address.replace(":", "");
        byte[] mac;
        if (hex.matches("([0-9A-Fa-f]{2})+")) {
            mac = new byte[hex.length() / 2];
            for (int i = 0; i < mac.length; i++)
                mac[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        } else {
            mac = hex.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
        byte[] data = new byte[mac.length + 2];
        data[0] = (byte) protocol.ordinal();
        data[1] = (byte) config.ordinal();
        System.arraycopy(mac, 0, data, 2, mac.length);
        return new BarCodeView(context, data);
    }

    /** Hands the event to the delegate if one is set and the event is subscribed. */
    boolean send(DCSSDK_EVENT event, Consumer<IDcsSdkApiDelegate> call) {
        IDcsSdkApiDelegate d = delegate;
        if (d == null || (events & event.value) == 0)
            return false;
        call.accept(d);
        return true;
    }
}
