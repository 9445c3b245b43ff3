package com.beldetia.aio.opservice;

/** The OpService's call into a client with a message from the OpCenter console. */
interface IOnOpCenterMessageListener {
    int onReceiveOpCenterMessage(String message);
}
