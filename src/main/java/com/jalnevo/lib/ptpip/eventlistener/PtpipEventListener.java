package com.jalnevo.lib.ptpip.eventlistener;

/**
 * Receives what arrives on the PTP/IP event connection. The callbacks come on the event reading
 * thread, not the UI thread. Every callback is empty here, so subclasses override only the ones
 * they need.
 */
public abstract class PtpipEventListener {

    /**
     * The event connection dropped; the camera connection is closed by then.
     */
    public void onEventListenerInterrupted() {
    }

    /**
     * ObjectAdded: the camera stored a new object.
     *
     * @param handle Object handle of the new object
     */
    public void onObjectAdded(int handle) {
    }

    /**
     * CaptureComplete: the capture started by the given transaction has finished.
     *
     * @param transactionId Transaction ID of InitiateCapture or InitiateOpenCapture
     */
    public void onCaptureComplete(int transactionId) {
    }
}
