/*
 * Sends a long string over the client's data channel on its own thread, as type 2 chunks of at
 * most 1000 characters with a 100 ms pause after each send. It stops early if peerConnection
 * becomes null or chunkedSending is cleared. In either case it then clears chunkedSending and, if
 * asked, posts code 1013.
 */
package com.midador.languagematcher;

import java.nio.ByteBuffer;

import org.webrtc.DataChannel;

class LongMessageSender implements Runnable {
    final PeerConnectionClient connection;
    final int totalLength;
    final String text;
    final boolean notifyWhenDone;

    LongMessageSender(PeerConnectionClient connection, int totalLength, String text, boolean notifyWhenDone) {
        this.connection = connection;
        this.totalLength = totalLength;
        this.text = text;
        this.notifyWhenDone = notifyWhenDone;
    }

    @Override
    public void run() {
        int startPos = 0;
        int endPos;
        int curSeq = 0;
        // The chunk count rounds up. For example, 2500 characters give 2 + 1 = 3 chunks, with
        // indices 0 to 2, and the receiver completes the message when it accepts index 2.
        int totalSeq = totalLength / 1000 +
                (totalLength % 1000 > 0? 1:0);
        // Both flags are checked before each chunk, so close() or clearing chunkedSending cuts the
        // message short, and the receiver then never sees the final index.
        while (connection.peerConnection != null && connection.chunkedSending && startPos < totalLength) {
            if (startPos + 1000 <= totalLength) {
                endPos = startPos + 1000;
            } else {
                endPos = totalLength;
            }
            String subString = text.substring(startPos, endPos);
            byte[] data = connection.encodePacket(subString, (byte) 2, (byte) curSeq, (byte) totalSeq);
            curSeq++;
            startPos += 1000;

            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            DataChannel.Buffer buffer = new DataChannel.Buffer(byteBuffer, false);
            connection.dataChannel.send(buffer);
            // An interrupt only ends the current pause; the loop carries on.
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        connection.chunkedSending = false;

        // The notification is posted even when the loop stopped early.
        if (notifyWhenDone) {
            PeerConnectionClient.notifyListener(connection, 1013, 0, null);
        }
    }
}
