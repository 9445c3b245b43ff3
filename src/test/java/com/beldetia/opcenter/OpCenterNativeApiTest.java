/*
 * Tests the native client directly once the class load in setUp has brought it in. It checks that
 * init builds a client-state JSON with its strings escaped and the mission ended. It also checks
 * that a thread blocked reading the report queue is released with null both by
 * interuptReportMessageQ and by opcDeinit.
 */
package com.beldetia.opcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native part's rules, reached once OpServiceApi has loaded libxopc_client. */
@RunWith(RobolectricTestRunner.class)
public class OpCenterNativeApiTest
{
    @Before
    public void setUp() {
        // -1 is the fallback with no service connected, and the call forces OpServiceApi to load
        // first.
        assertEquals(-1, OpServiceApi.getOpServiceVersionCode());
    }

    @After
    public void tearDown() {
        // Deinit after every test so each opcInit starts from a fresh native state.
        OpCenterNativeApi.opcDeinit();
    }

    @Test
    public void initSetsTheClientStateWithEscapedStrings() throws Exception {
        // The quote and backslash only survive the JSON parse below if the native side escaped
        // them.
        assertEquals(0, OpCenterNativeApi.opcInit("game \"1\"", "pkg\\x"));
        assertEquals(OpCenterNativeApi.MISSION_STATE_ENDED, OpCenterNativeApi.getMissionState());
        JSONObject state = new JSONObject(OpCenterNativeApi.getClientStateMessage());
        assertEquals("game \"1\"", state.getString("game_id"));
        assertEquals("pkg\\x", state.getString("package_name"));
        assertEquals(OpCenterNativeApi.MISSION_STATE_ENDED, state.getInt("mission_state"));
    }

    @Test
    public void interruptAndDeinitWakeABlockedReaderWithNull() throws Exception {
        OpCenterNativeApi.opcInit("game", "pkg");
        CompletableFuture<String> reader = CompletableFuture.supplyAsync(OpCenterNativeApi::getReportMessageBlock);
        // The pause gives the reader time to block before it is woken.
        Thread.sleep(300);
        OpCenterNativeApi.interuptReportMessageQ();
        assertNull(reader.get(5, TimeUnit.SECONDS));

        OpCenterNativeApi.opcInit("game", "pkg");
        reader = CompletableFuture.supplyAsync(OpCenterNativeApi::getReportMessageBlock);
        Thread.sleep(300);
        // Deinit, not interrupt, is what wakes this second reader.
        OpCenterNativeApi.opcDeinit();
        OpCenterNativeApi.opcInit("game", "pkg");
        OpCenterNativeApi.onMissionBegin();
        // Even with a new session started and a mission begun, the reader woken by deinit still
        // receives null.
        assertNull(reader.get(5, TimeUnit.SECONDS));
    }
}
