// Stand-in for the Zebra scanner control SDK: the Bluetooth scanner cannot be had here. A simulated scanner, not the vendor's code.
package com.zebra.scannercontrol;

public class DCSSDKDefs {
    public enum DCSSDK_MODE { DCSSDK_OPMODE_BT_NORMAL, DCSSDK_OPMODE_SNAPI }

    public enum DCSSDK_RESULT { DCSSDK_RESULT_SUCCESS, DCSSDK_RESULT_FAILURE }

    /** Event kinds; {@code value} is the bit used in the subscription mask. */
    public enum DCSSDK_EVENT {
        DCSSDK_EVENT_SCANNER_APPEARANCE(1),
        DCSSDK_EVENT_SCANNER_DISAPPEARANCE(2),
        DCSSDK_EVENT_SESSION_ESTABLISHMENT(4),
        DCSSDK_EVENT_SESSION_TERMINATION(8),
        DCSSDK_EVENT_BARCODE(16);

        public int value;

        DCSSDK_EVENT(int value) {
            this.value = value;
        }
    }

    public enum DCSSDK_BT_PROTOCOL { SPP_BT_SLAVE }

    public enum DCSSDK_BT_SCANNER_CONFIG { KEEP_CURRENT }
}
