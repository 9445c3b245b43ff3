// Stand-in for the OperationCenter's OpService, the bound service of another app that talks to the
// OpCenter console and the game servers. That service commands other machines and is not rebuilt:
// this one keeps the clients' listeners, records their reports, answers its getters from fields
// that its caller sets, and lets its caller send a console message to a client.
package com.beldetia.aio.opservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.RemoteException;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowPackageManager;

public class OpServiceStandIn extends IOpService.Stub
{
    public static final String ACTION = "com.beldetia.aio.opservice.op_service";

    public int versionCode;
    public boolean consoleServerConnected;
    public String consoleServerAddress = "";
    public boolean hasBoundGameServer;
    public boolean boundGameServerOnline;
    public String boundGameServerAddress = "";
    public String boundGameServerGameId = "";
    public String boundGameServerUuid = "";

    private final Map<String, IOnOpCenterMessageListener> mListeners = new ConcurrentHashMap<>();
    private final BlockingQueue<String> mReports = new LinkedBlockingQueue<>();

    /** Makes the stand-in the one service that answers ACTION, and the binder bindService hands out. */
    public static OpServiceStandIn install(Context context) {
        OpServiceStandIn service = new OpServiceStandIn();
        ComponentName component = new ComponentName("com.beldetia.aio.opservice", "com.beldetia.aio.opservice.OpService");
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.addServiceIfNotPresent(component);
        packageManager.addIntentFilterForService(component, new IntentFilter(ACTION));
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(component, service);
        return service;
    }

    /** The console's message to a client: its listener's answer, -1 when it has none. */
    public int send(String packageName, String message) throws RemoteException {
        IOnOpCenterMessageListener listener = mListeners.get(packageName);
        return listener == null ? -1 : listener.onReceiveOpCenterMessage(message);
    }

    /** The oldest report not yet taken, waiting up to timeoutMillis for one; null when none came. */
    public String nextReport(long timeoutMillis) throws InterruptedException {
        return mReports.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    @Override public void RegisterEventListener(String packageName, IOnOpCenterMessageListener listener) { mListeners.put(packageName, listener); }
    @Override public void UnregisterEventListener(String packageName) { mListeners.remove(packageName); }
    @Override public void Report(String packageName, String message) { mReports.add(message); }
    @Override public int GetOpServiceVersionCode() { return versionCode; }
    @Override public boolean IsOpConsoleServerConnected() { return consoleServerConnected; }
    @Override public String GetOpConsoleServerAddress() { return consoleServerAddress; }
    @Override public boolean HasBoundGameServer() { return hasBoundGameServer; }
    @Override public boolean IsBoundGameServerOnline() { return boundGameServerOnline; }
    @Override public String GetBoundGameServerAddress() { return boundGameServerAddress; }
    @Override public String GetBoundGameServerGameID() { return boundGameServerGameId; }
    @Override public String GetBoundGameServerUUID() { return boundGameServerUuid; }
}
