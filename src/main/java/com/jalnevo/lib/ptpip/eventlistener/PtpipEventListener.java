package com.jalnevo.lib.ptpip.eventlistener;

/**
 * Receives what arrives on the PTP/IP event connection. The callback comes on the event reading
 * thread, not the UI thread.
 */
public abstract class PtpipEventListener {

    /**
     * The event connection dropped; the camera connection is closed by then.
     */
    public abstract void onEventListenerInterrupted();
}
