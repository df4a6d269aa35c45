// A plain stand-in for the WebRTC Java API (org.webrtc), which has no jar that runs on the JVM.
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * One peer connection, with no network behind it. Every observer callback is posted to the main
 * looper (so a Robolectric host runs them when it idles, in order): createOffer/createAnswer report
 * a SessionDescription carrying a small audio SDP; setting the local or the remote description
 * reports success. Once both are set, CONNECT_DELAY_MS later (the time ICE takes), the observer
 * hears gathering COMPLETE and ICE CONNECTED, and the data channels open. A connection that
 * answered connects only once the other phone has its answer (as the offering side's ICE then
 * completes): the test playing the other phone says so through answerReceived().
 * After dispose() nothing more is reported.
 */
public class PeerConnection {
    public enum IceConnectionState { CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public interface Observer {
        public void onSignalingChange(SignalingState newState);
        public void onIceConnectionChange(IceConnectionState newState);
        public void onIceGatheringChange(IceGatheringState newState);
        public void onIceCandidate(IceCandidate candidate);
        public void onError();
        public void onAddStream(MediaStream stream);
        public void onRemoveStream(MediaStream stream);
        public void onDataChannel(DataChannel dataChannel);
        public void onRenegotiationNeeded();
    }

    static final long CONNECT_DELAY_MS = 1000;
    /** Connections that answered, with both descriptions set, waiting for answerReceived(). */
    private static final ArrayList<PeerConnection> ANSWERED = new ArrayList<PeerConnection>();

    /** The host's door: the other phone has the answer; the connections that answered connect. */
    public static void answerReceived() {
        ArrayList<PeerConnection> waiting;
        synchronized (ANSWERED) {
            waiting = new ArrayList<PeerConnection>(ANSWERED);
            ANSWERED.clear();
        }
        for (PeerConnection pc : waiting) {
            pc.connectLater();
        }
    }

    private final Observer observer;
    private final Handler callbacks = new Handler(Looper.getMainLooper());
    private final ArrayList<DataChannel> dataChannels = new ArrayList<DataChannel>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean connecting;
    private boolean connected;
    private boolean disposed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    private static String audioSdp(SessionDescription.Type type) {
        return "v=0\r\n"
                + "o=- 0 0 IN IP4 127.0.0.1\r\n"
                + "s=" + type.canonicalForm() + "\r\n"
                + "t=0 0\r\n"
                + "m=audio 9 RTP/SAVPF 111 103\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n"
                + "a=rtpmap:103 ISAC/16000\r\n";
    }

    private void post(final Runnable r, long delayMs) {
        callbacks.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (PeerConnection.this) {
                    if (disposed) {
                        return;
                    }
                }
                r.run();
            }
        }, delayMs);
    }

    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                SessionDescription.Type type = SessionDescription.Type.OFFER;
                sdpObserver.onCreateSuccess(new SessionDescription(type, audioSdp(type)));
            }
        }, 0);
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                SessionDescription.Type type = SessionDescription.Type.ANSWER;
                sdpObserver.onCreateSuccess(new SessionDescription(type, audioSdp(type)));
            }
        }, 0);
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (PeerConnection.this) {
                    localDescription = sdp;
                }
                sdpObserver.onSetSuccess();
                connectWhenBothSet();
            }
        }, 0);
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (PeerConnection.this) {
                    remoteDescription = sdp;
                }
                sdpObserver.onSetSuccess();
                connectWhenBothSet();
            }
        }, 0);
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    private void connectWhenBothSet() {
        synchronized (this) {
            if (connecting || localDescription == null || remoteDescription == null) {
                return;
            }
            connecting = true;
            if (localDescription.type == SessionDescription.Type.ANSWER) {
                synchronized (ANSWERED) {
                    ANSWERED.add(this);
                }
                return;
            }
        }
        connectLater();
    }

    private void connectLater() {
        post(new Runnable() {
            @Override
            public void run() {
                ArrayList<DataChannel> channels;
                synchronized (PeerConnection.this) {
                    connected = true;
                    channels = new ArrayList<DataChannel>(dataChannels);
                }
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
                observer.onIceConnectionChange(IceConnectionState.CONNECTED);
                for (DataChannel channel : channels) {
                    channel.open();
                }
            }
        }, CONNECT_DELAY_MS);
    }

    /** Taken; there is no network to try it on. */
    public boolean addIceCandidate(IceCandidate candidate) {
        return true;
    }

    /** The channel opens once the connection is connected (at once if it already is). */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        final DataChannel channel = new DataChannel(label);
        boolean open;
        synchronized (this) {
            dataChannels.add(channel);
            open = connected;
        }
        if (open) {
            post(new Runnable() {
                @Override
                public void run() {
                    channel.open();
                }
            }, 0);
        }
        return channel;
    }

    public boolean addStream(MediaStream stream, MediaConstraints constraints) {
        return true;
    }

    public void removeStream(MediaStream stream) {
    }

    public void dispose() {
        synchronized (this) {
            disposed = true;
        }
        synchronized (ANSWERED) {
            ANSWERED.remove(this);
        }
    }
}
