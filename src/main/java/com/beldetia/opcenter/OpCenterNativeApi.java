/*
 * Static native entry points behind the communicator: op message handling, a blocking report queue
 * with its interrupt, mission state and state snapshots, and native init and deinit.
 */
package com.beldetia.opcenter;

/**
 * Native function Java bindings
 */
public class OpCenterNativeApi
{
    public static native int handleOpMessage(String message);
    /**
     * The communicator's report thread treats a null return as the end of the queue.
     */
    public static native String getReportMessageBlock();
    public static native int interuptReportMessageQ();
    public static native int getMissionState();
    public static native String getClientStateMessage();
    public static native String getAccessoriesMessage();
    /**
     * Compared against getMissionState; only RUNNING is checked by the communicator.
     */
    public static final int MISSION_STATE_RUNNING = 0;
    public static final int MISSION_STATE_ENDED = 1;
    public static native int runMessageCallbackTesting();
    public static native int onMissionBegin();
    public static native int onMissionEnd();
    public static native int opcInit(String gameId, String pkgName);
    public static native int opcDeinit();
}
