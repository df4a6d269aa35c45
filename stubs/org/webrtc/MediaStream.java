// A plain stand-in for the WebRTC Java API (org.webrtc), which has no jar that runs on the JVM.
package org.webrtc;

import java.util.LinkedList;

/** A local stream holding the audio tracks added to it. */
public class MediaStream {
    final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public void dispose() {
        audioTracks.clear();
    }
}
