package com.beldetia.opcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.beldetia.aio.opservice.OpServiceStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OpServiceApiTest
{
    static final String BEGIN = "{\"type\":\"begin_mission\"}";
    static final String END = "{\"type\":\"end_mission\"}";

    Context context;
    String pkg;
    OpServiceStandIn service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        pkg = context.getPackageName();
        // Checking the fallbacks here also proves the previous test's releaseDefault restored
        // them.
        assertFallbacks();
    }

    @After
    public void tearDown() {
        // Clears the single default instance so the next test can create its own.
        OpServiceApi.releaseDefault();
    }

    OpServiceApi connect() throws Exception {
        service = OpServiceStandIn.install(context);
        OpServiceApi api = OpServiceApi.createDefault(context, "game-1");
        shadowOf(Looper.getMainLooper()).idle();
        // Connecting reports the initial state, with the mission ended; reading it here leaves
        // later reports for the test itself.
        assertEquals(OpCenterNativeApi.MISSION_STATE_ENDED, nextMissionState());
        return api;
    }

    int nextMissionState() throws Exception {
        // Waits up to five seconds; if no report arrives, the parse of the missing text fails the
        // test.
        JSONObject report = new JSONObject(service.nextReport(5000));
        assertEquals("client_state", report.getString("type"));
        return report.getInt("mission_state");
    }

    /**
     * Values the getters give with no service connected: -1, false or an empty string.
     */
    static void assertFallbacks() {
        assertEquals(-1, OpServiceApi.getOpServiceVersionCode());
        assertFalse(OpServiceApi.isOpConsoleServerConnected());
        assertEquals("", OpServiceApi.getOpConsoleServerAddress());
        assertFalse(OpServiceApi.hasBoundGameServer());
        assertFalse(OpServiceApi.isBoundGameServerOnline());
        assertEquals("", OpServiceApi.getBoundGameServerAddress());
        assertEquals("", OpServiceApi.getBoundGameServerGameID());
        assertEquals("", OpServiceApi.getBoundGameServerUUID());
    }

    @Test
    public void connectRegistersReportsStateAndKeepsOneInstance() throws Exception {
        OpServiceApi api = connect();
        // QueryState is answered with 0 and sends the current state again.
        assertEquals(0, service.send(pkg, "{\"type\":\"QueryState\"}"));
        assertEquals(OpCenterNativeApi.MISSION_STATE_ENDED, nextMissionState());
        // A second createDefault returns the existing instance and ignores the new game id, as the
        // check on game-1 that follows shows.
        assertSame(api, OpServiceApi.createDefault(context, "game-2"));
        assertTrue(OpCenterNativeApi.getClientStateMessage().contains("\"game_id\":\"game-1\""));
    }

    @Test
    public void releaseUnregistersStopsReportsAndFallsBack() throws Exception {
        connect();
        OpServiceApi.releaseDefault();
        // -1 shows the listener was removed when the instance was released.
        assertEquals(-1, service.send(pkg, BEGIN));
        assertEquals(-1, OpCenterNativeApi.onMissionBegin());
        assertNull(service.nextReport(300));
        assertFallbacks();
    }

    @Test
    public void gettersAnswerFromTheService() throws Exception {
        connect();
        // The fields are set only after connecting, yet the getters still return them, so each
        // getter asks the service on every call rather than at connect.
        service.versionCode = 12;
        service.consoleServerConnected = true;
        service.consoleServerAddress = "console:9300";
        service.hasBoundGameServer = true;
        service.boundGameServerOnline = true;
        service.boundGameServerAddress = "game:7777";
        service.boundGameServerGameId = "game-1";
        service.boundGameServerUuid = "uuid-1";
        assertEquals(12, OpServiceApi.getOpServiceVersionCode());
        assertTrue(OpServiceApi.isOpConsoleServerConnected());
        assertEquals("console:9300", OpServiceApi.getOpConsoleServerAddress());
        assertTrue(OpServiceApi.hasBoundGameServer());
        assertTrue(OpServiceApi.isBoundGameServerOnline());
        assertEquals("game:7777", OpServiceApi.getBoundGameServerAddress());
        assertEquals("game-1", OpServiceApi.getBoundGameServerGameID());
        assertEquals("uuid-1", OpServiceApi.getBoundGameServerUUID());
    }

    @Test
    public void noServiceInstalledLogsAndFallsBack() {
        // Without install() no service answers the bind, so the communicator logs "No service
        // exists" and the getters keep their fallbacks.
        OpServiceApi.createDefault(context, "game-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag(OpCenterCommunicator.TAG).stream().anyMatch(log -> log.msg.equals("No service exists")));
        assertFallbacks();
    }

    @Test
    public void consoleMessagesBeginAndEndTheMission() throws Exception {
        connect();
        assertEquals(0, service.send(pkg, BEGIN));
        assertEquals(OpCenterNativeApi.MISSION_STATE_RUNNING, nextMissionState());
        assertEquals(OpCenterNativeApi.MISSION_STATE_RUNNING, OpCenterNativeApi.getMissionState());
        // A begin while running only re-reports.
        assertEquals(0, service.send(pkg, BEGIN));
        assertEquals(OpCenterNativeApi.MISSION_STATE_RUNNING, nextMissionState());
        assertEquals(0, service.send(pkg, END));
        assertEquals(OpCenterNativeApi.MISSION_STATE_ENDED, nextMissionState());
        // A null message, unparseable text, a JSON object with no type and an unknown type are
        // each refused with -1.
        for (String message : new String[] {null, "not json", "{}", "{\"type\":\"other\"}"}) {
            assertEquals(-1, service.send(pkg, message));
        }
        // None of the refused messages sent a report.
        assertNull(service.nextReport(300));
    }

    @Test
    public void gameMissionBeginAndEndAreReported() throws Exception {
        connect();
        // Both calls return before any report is read, and the two reports queue in call order:
        // running, then ended.
        assertEquals(0, OpCenterNativeApi.onMissionBegin());
        assertEquals(0, OpCenterNativeApi.onMissionEnd());
        assertEquals(OpCenterNativeApi.MISSION_STATE_RUNNING, nextMissionState());
        assertEquals(OpCenterNativeApi.MISSION_STATE_ENDED, nextMissionState());
    }

    @Test
    public void messageCallbackSelfTestReportsBothStates() throws Exception {
        connect();
        // The self-test drives a begin and an end through the message path and reports both
        // states.
        assertEquals(0, OpCenterNativeApi.runMessageCallbackTesting());
        assertEquals(OpCenterNativeApi.MISSION_STATE_RUNNING, nextMissionState());
        assertEquals(OpCenterNativeApi.MISSION_STATE_ENDED, nextMissionState());
    }
}
