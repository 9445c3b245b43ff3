package com.beldetia.aio.opservice;

import com.beldetia.aio.opservice.IOnOpCenterMessageListener;

/** The OperationCenter's OpService, bound through the action com.beldetia.aio.opservice.op_service. */
interface IOpService {
    void RegisterEventListener(String packageName, IOnOpCenterMessageListener listener);
    void UnregisterEventListener(String packageName);
    void Report(String packageName, String message);
    int GetOpServiceVersionCode();
    boolean IsOpConsoleServerConnected();
    String GetOpConsoleServerAddress();
    boolean HasBoundGameServer();
    boolean IsBoundGameServerOnline();
    String GetBoundGameServerAddress();
    String GetBoundGameServerGameID();
    String GetBoundGameServerUUID();
}
