// A plain stand-in for the WebRTC Java API (org.webrtc), which has no jar that runs on the JVM.
package org.webrtc;

/** One ICE candidate: the media id, the m-line index and the candidate line. */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
