package com.beldetia.opcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.beldetia.aio.opservice.OpServiceStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpCenterCommunicatorTest
{
    @Test
    public void nonClientReportsStateAndAccessoriesThenStops() throws Exception {
        // OpServiceApi's static initializer loads the native part, as OpCenterNativeApi requires.
        assertEquals(-1, OpServiceApi.getOpServiceVersionCode());
        Context context = RuntimeEnvironment.getApplication();
        OpServiceStandIn service = OpServiceStandIn.install(context);
        OpCenterCommunicator communicator = new OpCenterCommunicator(context);
        communicator.Start();
        shadowOf(Looper.getMainLooper()).idle();
        // Reports arrive in order, each within five seconds, so the state report comes before the
        // accessories report.
        assertEquals("client_state", new JSONObject(service.nextReport(5000)).getString("type"));
        assertEquals(0, new JSONObject(service.nextReport(5000)).getJSONArray("accessories").length());
        communicator.report("hello");
        assertEquals("hello", service.nextReport(5000));
        communicator.Stop();
        assertEquals(-1, service.send(context.getPackageName(), "{\"type\":\"QueryState\"}"));
        assertNull(service.nextReport(300));
        // An empty list means Stop also unbound from the service.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
