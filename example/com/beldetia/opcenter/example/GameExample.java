package com.beldetia.opcenter.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.beldetia.aio.opservice.OpServiceStandIn;
import com.beldetia.opcenter.OpCenterNativeApi;
import com.beldetia.opcenter.OpServiceApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The library as a game uses it, against the OpService stand-in, under Robolectric as the Android
 * host. Run with: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample
{
    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to standard output so the library's log lines appear
        // alongside the printed results.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        OpServiceStandIn service = OpServiceStandIn.install(context);
        service.versionCode = 7;
        service.consoleServerConnected = true;
        service.consoleServerAddress = "console.example:9300";
        service.hasBoundGameServer = true;
        service.boundGameServerOnline = true;
        service.boundGameServerAddress = "gameserver.example:7777";
        service.boundGameServerGameId = "example-game";
        service.boundGameServerUuid = "0f5e2c1a-7d3b-4e8a-9c61-2b4d8f0a9e37";

        OpServiceApi.createDefault(context, "example-game");
        // Runs the work queued on the main looper, such as the service connection, before any
        // report is read.
        shadowOf(Looper.getMainLooper()).idle();
        printReports(service);
        System.out.println("getOpServiceVersionCode: " + OpServiceApi.getOpServiceVersionCode());
        System.out.println("isOpConsoleServerConnected: " + OpServiceApi.isOpConsoleServerConnected());
        System.out.println("getOpConsoleServerAddress: " + OpServiceApi.getOpConsoleServerAddress());
        System.out.println("hasBoundGameServer: " + OpServiceApi.hasBoundGameServer());
        System.out.println("isBoundGameServerOnline: " + OpServiceApi.isBoundGameServerOnline());
        System.out.println("getBoundGameServerAddress: " + OpServiceApi.getBoundGameServerAddress());
        System.out.println("getBoundGameServerGameID: " + OpServiceApi.getBoundGameServerGameID());
        System.out.println("getBoundGameServerUUID: " + OpServiceApi.getBoundGameServerUUID());

        // The repeated begin_mission shows the answer while a mission is already running, and "not
        // json" shows the answer to unparseable input.
        String[] messages = {"{\"type\":\"QueryState\"}", "{\"type\":\"begin_mission\"}",
                "{\"type\":\"begin_mission\"}", "{\"type\":\"end_mission\"}", "not json"};
        for (String message : messages) {
            // send returns the client listener's answer, or -1 when no listener is registered for
            // this package.
            System.out.println("console sends " + message + ": " + service.send(context.getPackageName(), message));
            printReports(service);
        }
        System.out.println("onMissionBegin: " + OpCenterNativeApi.onMissionBegin());
        printReports(service);
        System.out.println("onMissionEnd: " + OpCenterNativeApi.onMissionEnd());
        printReports(service);
        // Expected to report a running state and then an ended state.
        System.out.println("runMessageCallbackTesting: " + OpCenterNativeApi.runMessageCallbackTesting());
        printReports(service);

        OpServiceApi.releaseDefault();
        // After the release this prints the -1 fallback rather than the 7 set above.
        System.out.println("after releaseDefault, getOpServiceVersionCode: " + OpServiceApi.getOpServiceVersionCode());
    }

    /**
     * Each call waits up to 500 ms per report and stops at the first empty wait, so every call
     * takes at least 500 ms.
     */
    private static void printReports(OpServiceStandIn service) throws InterruptedException {
        for (String report = service.nextReport(500); report != null; report = service.nextReport(500)) {
            System.out.println("OpService received: " + report);
        }
    }
}
