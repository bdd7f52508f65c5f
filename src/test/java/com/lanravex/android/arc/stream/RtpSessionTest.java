/*
 * Plain JUnit test of the RTP session classes over loopback UDP. One session receives and feeds a
 * queue through its listener, and a second session sends to the port the receiver's socket bound.
 * The queue must see each accepted packet once and in order, nothing for dropped input, and
 * exactly one socket error after shutdown.
 */
package com.lanravex.android.arc.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.rtp.IoErrorEvent;
import app.rtp.PacketEvent;
import app.rtp.RtpListener;
import app.rtp.RtpPacket;
import app.rtp.RtpSession;
import app.rtp.SessionFactory;
import app.rtp.SocketErrorEvent;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RtpSessionTest {

    /**
     * The sequence goes into the third and fourth bytes, high byte first; the last byte, 42, is
     * the payload the test reads back.
     */
    private static RtpPacket packet(int sequence) {
        byte[] bytes = { (byte) 0x80, 97, (byte) (sequence >> 8), (byte) sequence, 0, 0, 0, 1, 0, 0, 0, 2, 42 };
        return new RtpPacket(bytes, bytes.length);
    }

    @Test
    public void packetReachesListenerOnceAndOlderSequenceIsDropped() throws Exception {
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        SessionFactory factory = new SessionFactory("127.0.0.1");
        RtpSession receiver = factory.createSession(0, "127.0.0.1", 9);
        receiver.addRtpListener(new RtpListener() {
            public void onPacket(PacketEvent event) { events.add(event.getPacket()); }
            public void onSocketError(SocketErrorEvent event) { events.add(event); }
            public void onIoError(IoErrorEvent event) { events.add(event); }
        });
        receiver.startReceiving();
        RtpSession sender = factory.createSession(0, "127.0.0.1", receiver.getSocket().getLocalPort());

        // a first packet numbered 0, the numbers wrapping past 65535, and a datagram too short for a header
        for (int sequence : new int[] { 0, 30000, 60000, 59999 }) sender.sendRtpPacket(packet(sequence));
        // Four bytes sent straight from the socket bypass sendRtpPacket; the next event must still
        // be packet 10, so this datagram produces none.
        sender.getSocket().send(new DatagramPacket(new byte[4], 4, InetAddress.getLoopbackAddress(), receiver.getSocket().getLocalPort()));
        // 10 counts as newer than 60000 because the numbers wrap: 60000 + 5546 = 65546, which is
        // 10 modulo 65536.
        sender.sendRtpPacket(packet(10));
        RtpPacket first = (RtpPacket) events.poll(5, TimeUnit.SECONDS);
        assertEquals(0, first.getSequenceNumber());
        assertEquals(42, first.getPayload()[0]);
        for (int sequence : new int[] { 30000, 60000, 10 })
            assertEquals(sequence, ((RtpPacket) events.poll(5, TimeUnit.SECONDS)).getSequenceNumber());

        receiver.shutdown();
        // Shutdown must yield one SocketErrorEvent, and the short poll after it proves that
        // nothing else follows.
        assertNotNull((SocketErrorEvent) events.poll(5, TimeUnit.SECONDS));
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        sender.shutdown();
    }
}
