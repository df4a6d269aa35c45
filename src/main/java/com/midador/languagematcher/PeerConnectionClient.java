/*
 * Wraps one WebRTC peer connection carrying a local audio stream and an optional data channel, and
 * reports events as Messages to a MessageListener, with the connection id in arg2.
 * createConnection must run before offers, remote descriptions, direct candidate adds, sends or
 * removeLocalStream, because those use peerConnection without checking it. Text travels in packets
 * framed by encodePacket and read by decodePacket. Strings over 1000 characters go to
 * LongMessageSender while chunkedSending is set, and DataChannelObserver rebuilds them using
 * receiveBuffer and lastSeq. Remote SDP is rewritten to list ISAC/16000 first.
 */
package com.midador.languagematcher;

import android.os.Message;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import com.midador.core.AppUtils;
import com.midador.core.MessageListener;

public class PeerConnectionClient {
    /**
     * Null before createConnection and after close(); LongMessageSender stops as soon as it sees
     * null here.
     */
    PeerConnection peerConnection;
    /**
     * Created only when createConnection is asked for one; sendText sends nothing while it is
     * null.
     */
    DataChannel dataChannel;
    private MediaStream localStream;
    private AudioTrack audioTrack;
    private AudioSource audioSource;
    private boolean initialized;
    /**
     * Set while a chunked send runs. LongMessageSender checks it before each chunk and clears it
     * when it ends.
     */
    boolean chunkedSending;
    private final PeerObserver peerObserver = new PeerObserver(this);
    final SessionDescriptionObserver sdpObserver = new SessionDescriptionObserver(this);
    /**
     * Remote candidates queue here while the list is non-null; once it is null, they go straight
     * to peerConnection.
     */
    LinkedList pendingCandidates = new LinkedList();
    /**
     * Reassembly state written only by DataChannelObserver. A lastSeq of -1 means no chunk has
     * been accepted, so index 0 is the next one expected.
     */
    StringBuilder receiveBuffer = new StringBuilder();
    byte lastSeq = -1;
    BTRtcActivity activity;
    /**
     * Copied into arg2 of every posted message; the tasks that create clients pass 1 and 2.
     */
    private int connectionId;
    String sessionHandle;
    boolean initiator;
    private MessageListener messageSink;
    MediaConstraints sdpConstraints;

    public PeerConnectionClient(BTRtcActivity activity, int connectionId, String sessionHandle, boolean initiator, MessageListener messageSink) {
        this.activity = activity;
        this.connectionId = connectionId;
        this.sessionHandle = sessionHandle;
        this.initiator = initiator;
        this.messageSink = messageSink;
        this.sdpConstraints = new MediaConstraints();
        // Used by createOffer, so the offer asks to receive audio.
        this.sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
    }

    public void createOffer() {
        this.peerConnection.createOffer(this.sdpObserver, this.sdpConstraints);
    }

    /**
     * Moves the ISAC/16000 payload type to the front of the m=audio line's format list and leaves
     * all other lines as they are. If the m=audio line or an ISAC/16000 rtpmap is missing, the
     * input is returned unchanged. For example, "m=audio 9 RTP/SAVPF 111 103 104" with
     * "a=rtpmap:103 ISAC/16000" becomes "m=audio 9 RTP/SAVPF 103 111 104".
     */
    static String preferIsacCodec(String sdpDescription) {
        String[] lines = sdpDescription.split("\r\n");

        int mLineIndex = -1;
        String isac16kRtpMap = null;
        Pattern isac16kPattern = Pattern.compile("^a=rtpmap:(\\d+) ISAC/16000[\r]?$");

        // Scanning stops as soon as both the m=audio line and an ISAC/16000 payload type have been
        // found.
        for (int i = 0; i < lines.length && (mLineIndex == -1 || isac16kRtpMap == null); i++) {
            if (lines[i].startsWith("m=audio ")) {
                mLineIndex = i;
            } else {
                Matcher isac16kMatcher = isac16kPattern.matcher(lines[i]);
                if (isac16kMatcher.matches()) {
                    isac16kRtpMap = isac16kMatcher.group(1);
                }
            }
        }

        if (mLineIndex == -1 || isac16kRtpMap == null) {
            return sdpDescription;
        }

        String[] origMLineParts = lines[mLineIndex].split(" ");
        StringBuilder newMLine = new StringBuilder();

        // The first three fields (media, port and protocol) are kept, then the ISAC type is
        // written, followed by the remaining payload types from index 3 on with the ISAC one
        // skipped.
        newMLine.append(origMLineParts[0]).append(" ");
        newMLine.append(origMLineParts[1]).append(" ");
        newMLine.append(origMLineParts[2]).append(" ");
        newMLine.append(isac16kRtpMap);

        for (int i = 3; i < origMLineParts.length; i++) {
            if (origMLineParts[i].equals(isac16kRtpMap)) {
                continue;
            }
            newMLine.append(" ").append(origMLineParts[i]);
        }

        lines[mLineIndex] = newMLine.toString();
        StringBuilder newSdpDescription = new StringBuilder();
        // CRLF is appended after every line. Since split drops trailing empty strings, an input
        // that already ended in CRLF does not get a doubled one.
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }
        return newSdpDescription.toString();
    }

    /**
     * Puts the code in what, len in arg1 and the connection id in arg2; nothing is sent when no
     * listener was given.
     */
    private void postMessage(int code, int len, Object obj) {
        if (this.messageSink != null) {
            Message msg = new Message();
            msg.what = code;
            msg.arg1 = len;
            msg.arg2 = this.connectionId;
            msg.obj = obj;
            this.messageSink.onMessage(msg);
        }
    }

    // Lets the data channel observer and the chunk sender reach postMessage.
    static void notifyListener(PeerConnectionClient client, int code, int len, Object obj) {
        client.postMessage(code, len, obj);
    }

    /**
     * Reads the layout written by encodePacket: a type byte, then for type 2 the index and count
     * bytes, then a 2-byte length and that many bytes of text, decoded with the platform charset.
     * Any read or length problem surfaces as a RuntimeException, which DataChannelObserver catches
     * before dropping the packet.
     */
    public MessageHeader decodePacket(byte[] packet) {
        InputStream iStream = new ByteArrayInputStream(packet);
        MessageHeader header = new MessageHeader();
        try {
            header.typeCode = (byte) iStream.read();
            if (header.typeCode == 2) {
                header.seqNo = (byte) iStream.read();
                header.seqCount = (byte) iStream.read();
            }
            int contentLength = AppUtils.bytesToShort(readFully(iStream, 2));
            // Rejects negative lengths and lengths larger than the bytes left. For example, a
            // 10-byte type 1 packet has 7 bytes left after its 3 header bytes, so any length above
            // 7 is refused here.
            if (contentLength < 0 || contentLength > iStream.available()) {
                throw new IllegalArgumentException("invalid content length : " + contentLength);
            }
            byte[] bVal = readFully(iStream, contentLength);
            header.text = new String(bVal);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return header;
    }

    // Dispose of the peer connection and the audio source, and close the data channel.
    public void close() {
        if (this.peerConnection != null) {
            // Each reference is nulled after disposal, so a second close() skips it, and
            // LongMessageSender's loop sees the null peerConnection and stops.
            this.peerConnection.dispose();
            this.peerConnection = null;
        }
        if (this.audioSource != null) {
            this.audioSource.dispose();
            this.audioSource = null;
        }
        if (this.dataChannel != null) {
            this.dataChannel.close();
            this.dataChannel.dispose();
            this.dataChannel = null;
        }
    }

    /**
     * Queues the candidate while pendingCandidates is non-null; otherwise it is added to
     * peerConnection at once, which must exist by then.
     */
    public void addRemoteIceCandidate(String sdpMid, int sdpMLineIndex, String candidate) {
        IceCandidate remoteIceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, candidate);
        if (this.pendingCandidates != null) {
            this.pendingCandidates.add(remoteIceCandidate);
        } else {
            this.peerConnection.addIceCandidate(remoteIceCandidate);
        }
    }

    public void setRemoteDescription(String typeStr, String remoteDesc) {
        // typeStr must be a canonical SDP type string that fromCanonicalForm accepts; the outcome
        // is reported to sdpObserver.
        SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(typeStr), preferIsacCodec(remoteDesc));
        this.peerConnection.setRemoteDescription(this.sdpObserver, sdp);
    }

    /**
     * Builds the peer connection from the factory with the given ICE servers and constraints,
     * optionally adds an RTP data channel, then attaches a local stream with one audio track. opts
     * must hold ConstraintPair items, and null means there are none.
     */
    public void createConnection(PeerConnectionFactory factory, LinkedList servers, ArrayList opts, boolean includeDataChannel) {
        MediaConstraints constraints = new MediaConstraints();
        if (opts != null) {
            Iterator i = opts.iterator();
            while (i.hasNext()) {
                ConstraintPair pair = (ConstraintPair) i.next();
                constraints.optional.add(new MediaConstraints.KeyValuePair(pair.key, pair.value));
            }
        }

        if (includeDataChannel) {
            // Added to the same constraints passed to createPeerConnection below, so it applies
            // only to a connection created with it.
            constraints.optional.add(new MediaConstraints.KeyValuePair("RtpDataChannels", "true"));
        }

        this.peerConnection = factory.createPeerConnection(servers, constraints, this.peerObserver);

        if (includeDataChannel) {
            this.dataChannel = this.peerConnection.createDataChannel("dcLabel", new DataChannel.Init());
            // AppUtils.require checks that the channel reports the label it was created with.
            AppUtils.require("dcLabel".equals(this.dataChannel.label()), "Unexpected label corruption?");
            this.dataChannel.registerObserver(new DataChannelObserver(this));
        }

        this.localStream = factory.createLocalMediaStream("ARDAMS");
        MediaConstraints audioConstraints = new MediaConstraints();
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("audio", "true"));
        this.audioSource = factory.createAudioSource(audioConstraints);
        this.audioTrack = factory.createAudioTrack("ARDAMSa0", this.audioSource);
        this.localStream.addTrack(this.audioTrack);
        this.peerConnection.addStream(this.localStream, new MediaConstraints());

        // Set only after every step above has returned, so isInitialized stays false if any of
        // them throws.
        this.initialized = true;
    }

    public void setAudioEnabled(boolean enabled) {
        if (this.audioTrack != null) {
            this.audioTrack.setEnabled(enabled);
        }
    }


    /**
     * Sends only while the data channel exists and is OPEN, and returns true once the text is sent
     * or handed off. Up to 1000 characters go as one type 1 packet; longer text goes to a
     * background LongMessageSender. With needNotify, code 1013 is posted right after the single
     * packet, or by the sender thread when it finishes.
     */
    public boolean sendText(String s, boolean needNotify) {
        boolean sent = false;
        if (this.dataChannel != null) {
            DataChannel.State state = this.dataChannel.state();
            if (state == DataChannel.State.OPEN) {
                int length = s.length();
                if (length <= 1000) {
                    byte[] data = encodePacket(s, (byte) 1, (byte) 0, (byte) 0);
                    ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                    DataChannel.Buffer buffer = new DataChannel.Buffer(byteBuffer, false);
                    this.dataChannel.send(buffer);

                    if (needNotify) {
                        postMessage(1013,0,null);
                    }
                } else {
                    // Set before the thread starts, so the sender's loop condition holds on its
                    // first check.
                    this.chunkedSending = true;
                    Thread chunkedThread = new Thread(new LongMessageSender(this,length, s, needNotify));
                    chunkedThread.start();
                }
                sent = true;
            } else {
                Log.w("RtcPc", "data channel state : " + state);
            }
        }
        return sent;
    }

    /**
     * Loops because InputStream.read may return fewer bytes than requested. The end of the stream
     * before size bytes throws, and a size of 0 returns an empty array after one zero-length read.
     */
    public byte[] readFully(InputStream in, int size) {
        byte[] ret = new byte[size];
        int offset = 0;
        int remaining = size;

        try {
            while (true) {
                int bytesRead = in.read(ret, offset, remaining);
                if (bytesRead == -1) {
                    throw new RuntimeException("wrong reading!!!");
                }
                offset += bytesRead;
                if (offset == size) {
                    return ret;
                }
                remaining = size - offset;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    //header
    //char typeCode : 1byte (1->raw text, 2->mtu)
    //char seqNo : 1byte (current seq no, mtu only)
    //char seqCount : 1byte (seq count, mtu only)
    //short content_len : 2 byte
    //chunk content
    public byte[] encodePacket(String content, byte typeCode, byte seqNo, byte seqCount) {
        ByteArrayOutputStream bArr = new ByteArrayOutputStream();
        byte[] contentBytes = content.getBytes();
        // The length field counts bytes in the platform charset, not characters, and is cast to 16
        // bits.
        short length = (short) contentBytes.length;

        try {
            bArr.write(typeCode);
            if (typeCode == 2) {
                bArr.write(seqNo);
                bArr.write(seqCount);
            }
            // shortToBytes must produce exactly 2 bytes to match the 2-byte read in decodePacket.
            bArr.write(AppUtils.shortToBytes(length));
            bArr.write(contentBytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return bArr.size() > 0 ? bArr.toByteArray() : null;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Detaches and disposes the local stream. peerConnection must still be present whenever a
     * local stream is.
     */
    public void removeLocalStream() {
        if (this.localStream != null) {
            this.peerConnection.removeStream(this.localStream);
            this.localStream.dispose();
            this.localStream = null;
        }
    }

    public boolean hasLocalStream() {
        return this.localStream != null;
    }
}
