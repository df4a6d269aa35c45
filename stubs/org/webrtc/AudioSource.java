// A plain stand-in for the WebRTC Java API (org.webrtc), which has no jar that runs on the JVM.
package org.webrtc;

/** The microphone source an AudioTrack is made from. The stand-in captures nothing. */
public class AudioSource {
    public void dispose() {
    }
}
