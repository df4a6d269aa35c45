// A plain stand-in for the WebRTC Java API (org.webrtc), which has no jar that runs on the JVM.
package org.webrtc;

/** The local audio track; enabled is false while muted. */
public class AudioTrack {
    boolean enabled = true;

    public boolean setEnabled(boolean enable) {
        this.enabled = enable;
        return true;
    }
}
