/*
 * Receives data channel messages for one PeerConnectionClient, decodes each with decodePacket and
 * passes text to the client's listener as code 1010. Type 1 packets are delivered at once. Type 2
 * chunks are reassembled in the client's receiveBuffer, with lastSeq holding the last accepted
 * index, and must arrive in order starting from index 0.
 */
package com.midador.languagematcher;

import android.util.Log;

import org.webrtc.DataChannel;

class DataChannelObserver implements DataChannel.Observer {
    final PeerConnectionClient connection;

    DataChannelObserver(PeerConnectionClient connection) {
        this.connection = connection;
    }

    @Override
    public void onStateChange() {
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        // The array is sized by the buffer's capacity, and all of it is read for decoding.
        byte[] packet = new byte[buffer.data.capacity()];
        buffer.data.get(packet);
        MessageHeader header;
        try {
            header = this.connection.decodePacket(packet);
        } catch (RuntimeException e) {
            Log.w("RtcPc", "dropping malformed data channel message", e);
            return;
        }

        if (header.typeCode == 1) {
            PeerConnectionClient.notifyListener(this.connection, 1010, 0, header.text);
            return;
        }
        // Index 0 always starts a new message, discarding any half-built one.
        if (header.seqNo == 0) {
            this.connection.receiveBuffer.setLength(0);
            this.connection.lastSeq = -1;
        }
        // A gap or repeat resets the state and drops this chunk. For example, after index 1 is
        // accepted, lastSeq is 1, so only index 2 passes.
        if (this.connection.lastSeq + 1 != header.seqNo) {
            Log.w("RtcPc", "wrong mtu sequence number : " + header.seqNo);
            this.connection.lastSeq = -1;
            this.connection.receiveBuffer.setLength(0);
            return;
        }
        this.connection.lastSeq = header.seqNo;
        this.connection.receiveBuffer.append(header.text);

        // seqNo is the chunk index and seqCount the chunk count. A 3-chunk message
        // completes at index 2.
        if (header.seqNo + 1 == header.seqCount) {
            PeerConnectionClient.notifyListener(this.connection, 1010, 0, this.connection.receiveBuffer.toString());
            // The state is reset so that the next message must start again at index 0.
            this.connection.lastSeq = -1;
            this.connection.receiveBuffer.setLength(0);
        }
    }
}
