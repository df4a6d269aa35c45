// A plain stand-in for the WebRTC Java API (org.webrtc), which has no jar that runs on the JVM.
package org.webrtc;

/** Told how creating or setting a SessionDescription went. */
public interface SdpObserver {
    public void onCreateSuccess(SessionDescription sdp);
    public void onSetSuccess();
    public void onCreateFailure(String error);
    public void onSetFailure(String error);
}
