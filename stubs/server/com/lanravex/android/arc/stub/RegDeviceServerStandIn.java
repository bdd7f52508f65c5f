/*
 * Stand-in for the registered-device server: TCP on 127.0.0.1 at a free port, one JSON object per
 * line. "login" (deviceId, token) is checked against the devices the web stand-in registered and
 * keeps the connection; announce() sends "notice" to a logged-in device; "notices" (deviceId, token,
 * seq) answers with the notices newer than seq for that device (its own, or its cp code's).
 */
package com.lanravex.android.arc.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RegDeviceServerStandIn {

    private final RegDeviceRoutes registry;
    private final ServerSocket server;
    /** Logged-in connections by device id. */
    private final Map<String, Socket> sessions = Collections.synchronizedMap(new java.util.HashMap<>());
    /** Notices: seq, type (device_notice with deviceId, manager_notice with cpCode), title, date, content, link. */
    public final List<JSONObject> notices = Collections.synchronizedList(new ArrayList<>());

    public RegDeviceServerStandIn(RegDeviceRoutes registry) throws IOException {
        this.registry = registry;
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String hostAndPort() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    public boolean isLoggedIn(String deviceId) {
        return sessions.containsKey(deviceId);
    }

    /** Tells a logged-in device that notices are available; false when it is not connected. */
    public boolean announce(String deviceId, boolean privateNotice) {
        Socket socket = sessions.get(deviceId);
        if (socket == null) return false;
        try {
            send(socket, new JSONObject().put("cmd", "notice").put("private", privateNotice));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void stop() throws IOException {
        server.close();
        synchronized (sessions) {
            for (Socket s : sessions.values()) s.close();
        }
    }

    private void serve(Socket socket) {
        String loggedIn = null;
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject request = new JSONObject(line);
                String deviceId = request.optString("deviceId");
                JSONObject device = registry.devices.get(deviceId);
                boolean valid = device != null && device.getString("token").equals(request.optString("token"));
                String cmd = request.getString("cmd");
                JSONObject reply = new JSONObject().put("cmd", cmd).put("result", valid ? "success" : "invalid");
                if (valid && cmd.equals("login")) {
                    loggedIn = deviceId;
                    sessions.put(deviceId, s);
                } else if (valid && cmd.equals("notices")) {
                    JSONArray list = new JSONArray();
                    synchronized (notices) {
                        for (JSONObject n : notices) {
                            boolean mine = deviceId.equals(n.optString("deviceId"))
                                    || device.getString("cpCode").equals(n.optString("cpCode"));
                            if (mine && n.getLong("seq") > request.optLong("seq")) list.put(n);
                        }
                    }
                    reply.put("list", list);
                }
                send(s, reply);
            }
        } catch (Exception e) {
            // connection ended
        } finally {
            if (loggedIn != null) sessions.remove(loggedIn, socket);
        }
    }

    private static void send(Socket socket, JSONObject message) throws IOException {
        synchronized (socket) {
            socket.getOutputStream().write((message + "\n").getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
        }
    }
}
