// A plain stand-in for the WebRTC Java API (org.webrtc), which has no jar that runs on the JVM.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A data channel with no network behind it. It is CONNECTING until its PeerConnection connects,
 * then OPEN (the observer hears onStateChange), and CLOSED after close().
 *
 * The tests' door (a test plays the other phone):
 * - SENT holds, in order, a copy of the bytes of every buffer the app sent on any open channel;
 *   the test reads (and may clear) it.
 * - deliver(bytes) hands bytes to the observer of the channel opened last and still open, as if
 *   the other phone had sent them; it runs onMessage on the caller's thread and returns false
 *   when no channel is open (or none has an observer).
 */
public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        public void onStateChange();
        public void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSED }

    /** The host's door: what the app sent. */
    public static final List<byte[]> SENT = Collections.synchronizedList(new ArrayList<byte[]>());
    private static DataChannel openChannel;

    /** The host's door: bytes from the other phone to the open channel's observer. */
    public static boolean deliver(byte[] bytes) {
        DataChannel channel;
        Observer target;
        synchronized (DataChannel.class) {
            channel = openChannel;
        }
        if (channel == null) {
            return false;
        }
        synchronized (channel) {
            target = channel.state == State.OPEN ? channel.observer : null;
        }
        if (target == null) {
            return false;
        }
        target.onMessage(new Buffer(ByteBuffer.wrap(bytes.clone()), false));
        return true;
    }

    private final String label;
    private Observer observer;
    private State state = State.CONNECTING;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public synchronized void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public synchronized State state() {
        return state;
    }

    /** Keeps a copy in SENT; false unless OPEN. */
    public boolean send(Buffer buffer) {
        synchronized (this) {
            if (state != State.OPEN) {
                return false;
            }
        }
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        SENT.add(bytes);
        return true;
    }

    void open() {
        Observer target;
        synchronized (this) {
            if (state != State.CONNECTING) {
                return;
            }
            state = State.OPEN;
            target = observer;
        }
        synchronized (DataChannel.class) {
            openChannel = this;
        }
        if (target != null) {
            target.onStateChange();
        }
    }

    public void close() {
        synchronized (this) {
            state = State.CLOSED;
        }
        synchronized (DataChannel.class) {
            if (openChannel == this) {
                openChannel = null;
            }
        }
    }

    public synchronized void dispose() {
        observer = null;
    }
}
