/*
 * Connects the app to an external op service through Android service binding and relays messages
 * both ways. Start finds the service by intent action and binds to it; once connected, it
 * registers the listener and pushes the current state. In client mode, Start also launches a
 * thread that drains native report messages into report. Incoming messages arrive through
 * mOpMsgListener, which answers some types itself and hands the rest to native code. Stop undoes
 * Start under the same lock, and mIsStarted gates the start and stop paths and the report loop.
 */
package com.beldetia.opcenter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.beldetia.aio.opservice.IOnOpCenterMessageListener;
import com.beldetia.aio.opservice.IOpService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class for communication with OperationCenter
 */
public class OpCenterCommunicator
{
    /**
     * Defaults to non-client mode, so no report thread is started and accessory data is reported
     * along with mission state when the service connects.
     */
    public OpCenterCommunicator(Context context) {
        this(context, false);
    }

    public OpCenterCommunicator(Context context, boolean isClient) {
        mContext = context;
        mIsClient = isClient;
    }

    static final String TAG = "xim-opc";
    Context mContext;
    boolean mIsClient = false;
    Thread mReportMsgThread = null;
    /**
     * Kept so that Stop can unbind the same connection object that bindService received.
     */
    ServiceConnection mServiceConnection = null;
    /**
     * Calling Start more than once has no further effect. The unlocked check is a fast path, and
     * the check inside the lock keeps two callers from both binding. mIsStarted becomes true even
     * when no service is found, so a later Start does not retry the lookup.
     */
    public void Start() {
        if (mIsStarted)
            return;
        synchronized (this) {
            if (mIsStarted)
                return;
            mIsStarted = true;
            Intent serviceIntent = null;
            Intent actionIntent = new Intent("com.beldetia.aio.opservice.op_service");
            PackageManager pm = mContext.getPackageManager();
            List<ResolveInfo> resolvedServices = pm.queryIntentServices(actionIntent, 0);
            // Binding happens only when exactly one service answers the action. Zero or several
            // matches log an error and leave mOpService null, so report calls are only logged.
            if (resolvedServices != null && resolvedServices.size() == 1) {
                final ResolveInfo resolveInfo = resolvedServices.get(0);
                final String packageName = resolveInfo.serviceInfo.packageName;
                final String className = resolveInfo.serviceInfo.name;
                ComponentName component = new ComponentName(packageName, className);
                serviceIntent = new Intent(actionIntent);
                serviceIntent.setComponent(component);
            } else {
                Log.e(TAG, "No service exists");
            }
            // create binder
            if(serviceIntent != null) {
                mContext.bindService(serviceIntent, mServiceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        Log.i(TAG, "OpService connected");
                        mOpService = IOpService.Stub.asInterface(service);
                        try {
                            // The listener is registered under this app's package name, the same
                            // key Stop uses to unregister it. The state is pushed right after, so
                            // the service starts with a current snapshot.
                            mOpService.RegisterEventListener(mContext.getPackageName(), mOpMsgListener);
                            OpCenterCommunicator.this.reportState();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        Log.w(TAG, "OpService disconnected");
                        mOpService = null;
                    }
                }, Context.BIND_AUTO_CREATE);
            }

            // The report thread starts even if no service was bound, and report then drops its
            // messages.
            if(mIsClient) {
                mReportMsgThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each pass blocks in native code for one message. A null return, which
                        // follows the interuptReportMessageQ call in Stop, ends the loop.
                        while (mIsStarted) {
                            String reportMsg = OpCenterNativeApi.getReportMessageBlock();
                            if (reportMsg == null)
                                break;
                            report(reportMsg);
                        }
                    }
                });
                mReportMsgThread.start();
            }
        }
    }
    /**
     * Volatile because it is read outside the lock, by the Start and Stop fast paths and by the
     * report thread.
     */
    volatile boolean mIsStarted = false;
    IOpService mOpService;
    Object mOpServiceLock = new Object ();
    static final String MESSAGE_TYPE_BEGIN_MISSION = "begin_mission";
    static final String MESSAGE_TYPE_END_MISSION = "end_mission";
    static final String MESSAGE_TYPE_GET_STATE = "QueryState";

    private void reportMissionState() {
        report(OpCenterNativeApi.getClientStateMessage());
    }
    /**
     * Mission state is always sent; accessory data is sent only when not in client mode.
     */
    private void reportState() {
        reportMissionState();
        if(!mIsClient) {
            report(OpCenterNativeApi.getAccessoriesMessage());
        }
    }
    /**
     * With no connected service the message is only logged. A RemoteException is logged and
     * swallowed, so callers never see delivery failures.
     */
    public void report(String message) {
        Log.i("xim-java", "Report: " + message);
        try {
            if(mOpService != null)
                mOpService.Report(mContext.getPackageName(), message);
        } catch (RemoteException e) {
            Log.e(TAG, "Report Mission State remote exception");
            e.printStackTrace();
        }
    }
    public void Stop() {
        if(!mIsStarted) {
            return;
        }
        synchronized (this) {
            if(!mIsStarted) {
                return;
            }
            // Cleared before the native queue is interrupted, so the report thread sees false when
            // it wakes and does not block again.
            mIsStarted = false;
            OpCenterNativeApi.interuptReportMessageQ();
            try {
                IOpService opService = mOpService;
                if (opService != null)
                    opService.UnregisterEventListener(mContext.getPackageName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Unbinding calls no onServiceDisconnected, so the binder is cleared here.
            if (mServiceConnection != null) {
                mContext.unbindService(mServiceConnection);
                mServiceConnection = null;
                mOpService = null;
            }
            // The thread is not joined; it ends by itself once the interrupted queue returns null.
            mReportMsgThread = null;
        }
    }

    public IOpService GetOpService() { return mOpService; }

    IOnOpCenterMessageListener mOpMsgListener = new IOnOpCenterMessageListener.Stub() {
        @Override
        public int onReceiveOpCenterMessage(String message) throws RemoteException {
            if(message == null) {
                Log.e(TAG, "Opc message is null");
                return -1;
            }
            int ret = -1;
            boolean isHandled = false;
            try {
                JSONObject jobj = new JSONObject(message);
                if (!jobj.has("type"))
                    return -1;
                String type = jobj.getString("type");
                if (type.equals(MESSAGE_TYPE_GET_STATE)) {
                    isHandled = true;
                    ret = 0;
                    OpCenterCommunicator.this.reportMissionState();
                } else if (type.equals(MESSAGE_TYPE_BEGIN_MISSION)) {
                    if (OpCenterNativeApi.getMissionState() == OpCenterNativeApi.MISSION_STATE_RUNNING) {
                        Log.i(TAG, "Mission already in running");
                        isHandled = true;
                        ret = 0;
                        OpCenterCommunicator.this.reportMissionState();
                    }
                }
                if(!isHandled) {
                    ret = OpCenterNativeApi.handleOpMessage(message);
                }
            } catch (JSONException e) {
                Log.e(TAG, "parse opc message json exception");
                e.printStackTrace();
                return -1;
            }
            return ret;
        }
    };
};
