/*
 * Stand-in for the external core's UDP port on the device (UDP on 127.0.0.1, free port): it answers
 * the app's "ISRUNNING" question with "RUNNING" while its session runs, else "STOPPED".
 */
package com.lanravex.android.arc.stub;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class CoreUdpStandIn {

    private final DatagramSocket socket;
    /** Whether the core runs a session. */
    public volatile boolean running;

    public CoreUdpStandIn() throws Exception {
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "CoreUdpStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[256];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String question = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
                String answer = question.equals("ISRUNNING") ? (running ? "RUNNING" : "STOPPED") : "UNKNOWN";
                byte[] data = answer.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            } catch (Exception e) {
                // closed
            }
        }
    }
}
