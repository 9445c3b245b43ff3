/*
 * Process-wide entry point for a client. createDefault sets up native state and builds one shared
 * instance whose client-mode communicator binds to the op service, and releaseDefault tears both
 * down. Each static query reads the shared communicator's current binder and forwards one call. It
 * returns -1, false or an empty string when there is no instance, no connection yet, or the remote
 * call fails.
 */
package com.beldetia.opcenter;

import android.content.Context;
import android.os.RemoteException;

import com.beldetia.aio.opservice.IOpService;

public class OpServiceApi
{
    static {
        // Loaded once, at class initialization, before createDefault can reach opcInit.
        System.loadLibrary("xopc_client");
    }

    Context mContext = null;
    OpCenterCommunicator mOpcCommunicator;
    private static OpServiceApi sSharedInstance = null;

    /**
     * Starts the communicator at once. Binding completes asynchronously, so the queries below fall
     * back to their defaults until onServiceConnected has run.
     */
    public OpServiceApi(Context context) {
        mContext = context;
        if (mOpcCommunicator == null) {
            mOpcCommunicator = new OpCenterCommunicator(context, true);
        }
        mOpcCommunicator.Start();
    }

    /**
     * Later calls return the existing instance and ignore the new context and game id. opcInit
     * runs before the communicator starts, so native setup precedes the report thread's first
     * blocking read.
     */
    public static OpServiceApi createDefault(Context pContext, String pGameId) {
        if (sSharedInstance != null) {
            return sSharedInstance;
        }
        OpCenterNativeApi.opcInit(pGameId, pContext.getPackageName());
        sSharedInstance = new OpServiceApi(pContext);
        return sSharedInstance;
    }

    /**
     * Stop runs first, interrupting the native report queue and unbinding. The shared instance is
     * then dropped and opcDeinit runs last. Calling this again after release does nothing.
     */
    public static void releaseDefault() {
        if (sSharedInstance == null) {
            return;
        }
        sSharedInstance.mOpcCommunicator.Stop();
        sSharedInstance = null;
        OpCenterNativeApi.opcDeinit();
    }

    public static int getOpServiceVersionCode() {
        if (sSharedInstance == null || sSharedInstance.mOpcCommunicator == null) {
            return -1;
        }
        // The binder is read into a local once, so a concurrent Stop clearing the field cannot
        // make the null check and the call see different values.
        IOpService opservice = sSharedInstance.mOpcCommunicator.GetOpService();
        try {
            if (opservice == null) {
                return -1;
            }
            return opservice.GetOpServiceVersionCode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * A false result cannot tell a missing binding apart from a service that reports no console
     * connection.
     */
    public static boolean isOpConsoleServerConnected() {
        if (sSharedInstance == null || sSharedInstance.mOpcCommunicator == null) {
            return false;
        }
        IOpService opservice = sSharedInstance.mOpcCommunicator.GetOpService();
        try {
            if (opservice == null) {
                return false;
            }
            return opservice.IsOpConsoleServerConnected();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * An empty result stands for no instance, no binding or a remote failure, so it cannot be told
     * apart from an empty address returned by the service.
     */
    public static String getOpConsoleServerAddress() {
        if (sSharedInstance == null || sSharedInstance.mOpcCommunicator == null) {
            return "";
        }
        IOpService opservice = sSharedInstance.mOpcCommunicator.GetOpService();
        try {
            if (opservice == null) {
                return "";
            }
            return opservice.GetOpConsoleServerAddress();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Uses the same fallback as the other queries: false when there is no instance, no binder yet,
     * or a RemoteException.
     */
    public static boolean hasBoundGameServer() {
        if (sSharedInstance == null || sSharedInstance.mOpcCommunicator == null) {
            return false;
        }
        IOpService opservice = sSharedInstance.mOpcCommunicator.GetOpService();
        try {
            if (opservice == null) {
                return false;
            }
            return opservice.HasBoundGameServer();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isBoundGameServerOnline() {
        if (sSharedInstance == null || sSharedInstance.mOpcCommunicator == null) {
            return false;
        }
        IOpService opservice = sSharedInstance.mOpcCommunicator.GetOpService();
        try {
            if (opservice == null) {
                return false;
            }
            return opservice.IsBoundGameServerOnline();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns an empty string on every failure path, as getOpConsoleServerAddress does.
     */
    public static String getBoundGameServerAddress() {
        if (sSharedInstance == null || sSharedInstance.mOpcCommunicator == null) {
            return "";
        }
        IOpService opservice = sSharedInstance.mOpcCommunicator.GetOpService();
        try {
            if (opservice == null) {
                return "";
            }
            return opservice.GetBoundGameServerAddress();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getBoundGameServerGameID() {
        if (sSharedInstance == null || sSharedInstance.mOpcCommunicator == null) {
            return "";
        }
        IOpService opservice = sSharedInstance.mOpcCommunicator.GetOpService();
        try {
            if (opservice == null) {
                return "";
            }
            return opservice.GetBoundGameServerGameID();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Follows the same pattern; an empty string means the value could not be fetched or the
     * service returned it empty.
     */
    public static String getBoundGameServerUUID() {
        if (sSharedInstance == null || sSharedInstance.mOpcCommunicator == null) {
            return "";
        }
        IOpService opservice = sSharedInstance.mOpcCommunicator.GetOpService();
        try {
            if (opservice == null) {
                return "";
            }
            return opservice.GetBoundGameServerUUID();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }
}
