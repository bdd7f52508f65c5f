/*
 * Stand-in for the relay server with the viewer's side of a session: TCP on 127.0.0.1 at a free
 * port, speaking the app's PacketCodec. The viewer waits for a device under a session id (waitFor);
 * the device's control connection registers with it and gets a ViewerSession, through which a test
 * sends the viewer's commands (chat, file send and fetch, media, screen block, pen, process list,
 * disconnect) and reads what the device sends back. File and media connections register with the
 * connect id the viewer's command named; anything else is refused.
 */
package com.lanravex.android.arc.stub;

import com.lanravex.android.arc.core.message.PacketCodec;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class RelayStandIn {

    /** One command as read from the device's control connection. */
    public static class Command {
        public final int command;
        public final byte[] payload;

        Command(int command, byte[] payload) {
            this.command = command;
            this.payload = payload;
        }

        public String text() {
            return new String(payload, StandardCharsets.UTF_8);
        }
    }

    /** A device connection after its registration packet. */
    static class Link {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(socket.getInputStream());
            this.out = socket.getOutputStream();
        }
    }

    private static final long WAIT_SECONDS = 10;

    private final ServerSocket server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> waiting = ConcurrentHashMap.newKeySet();
    private final Map<String, BlockingQueue<ViewerSession>> sessions = new ConcurrentHashMap<>();
    private final Map<String, SynchronousQueue<Link>> expectedLinks = new ConcurrentHashMap<>();

    public RelayStandIn() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        executor.execute(this::acceptLoop);
    }

    public String host() {
        return "127.0.0.1";
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The viewer waits for a device under sessionId (a dashed GUID). */
    public void waitFor(String sessionId) {
        waiting.add(key(sessionId));
    }

    /** The session the device registered under sessionId, or null after the wait. */
    public ViewerSession awaitSession(String sessionId) throws InterruptedException {
        return queueFor(key(sessionId)).poll(WAIT_SECONDS, TimeUnit.SECONDS);
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignore) {
        }
        executor.shutdownNow();
    }

    private BlockingQueue<ViewerSession> queueFor(String key) {
        return sessions.computeIfAbsent(key, k -> new LinkedBlockingQueue<>());
    }

    private static String key(String guid) {
        return guid.replace("-", "").toUpperCase();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                executor.execute(() -> register(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void register(Socket socket) {
        try {
            Link link = new Link(socket);
            byte[] head = new byte[PacketCodec.SHORT_HEADER_SIZE];
            link.in.readFully(head);
            PacketCodec.ShortHeader header = PacketCodec.parseShortHeader(head);
            byte[] uid = new byte[header.size];
            link.in.readFully(uid);
            String id = new String(PacketCodec.reorderBytes(uid), StandardCharsets.US_ASCII);
            boolean ok;
            if (header.command == PacketCodec.REGISTER_CONTROL) {
                ok = waiting.contains(id);
            } else {
                ok = expectedLinks.containsKey(id);
            }
            writeShort(link.out, header.command, (byte) (ok ? PacketCodec.RESULT_OK : 1));
            if (!ok) {
                socket.close();
            } else if (header.command == PacketCodec.REGISTER_CONTROL) {
                socket.setSoTimeout(0);
                queueFor(id).add(new ViewerSession(link));
            } else {
                expectedLinks.get(id).offer(link, WAIT_SECONDS, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    static void writeShort(OutputStream out, byte command, byte result) throws IOException {
        byte[] bytes = new byte[PacketCodec.SHORT_HEADER_SIZE + 1];
        bytes[PacketCodec.SHORT_HEADER_SIZE] = result;
        PacketCodec.writeCommand(null, bytes, bytes.length, command);
        out.write(bytes);
        out.flush();
    }

    static void writeLong(OutputStream out, int command, byte[] payload) throws IOException {
        byte[] bytes = new byte[PacketCodec.LONG_HEADER_SIZE + payload.length];
        System.arraycopy(payload, 0, bytes, PacketCodec.LONG_HEADER_SIZE, payload.length);
        PacketCodec.writeHeader(null, bytes, bytes.length, command);
        out.write(bytes);
        out.flush();
    }

    static Command readLong(DataInputStream in) throws IOException {
        byte[] head = new byte[PacketCodec.LONG_HEADER_SIZE];
        in.readFully(head);
        PacketCodec.LongHeader header = PacketCodec.parseLongHeader(head);
        byte[] payload = new byte[header.size];
        in.readFully(payload);
        return new Command(header.command, payload);
    }

    /** File transfer information: inherit, upload, compress, then the 0x208-byte name field. */
    static byte[] fileInfo(String name) {
        ByteBuffer bb = ByteBuffer.allocate(3 + 0x208);
        bb.put((byte) 0).put((byte) 1).put((byte) 0);
        bb.put(name.getBytes(StandardCharsets.UTF_8));
        return bb.array();
    }

    /** The viewer's side of one registered control connection. */
    public class ViewerSession {
        private final Link link;
        private final BlockingQueue<Command> received = new LinkedBlockingQueue<>();
        private volatile boolean ended;

        ViewerSession(Link link) {
            this.link = link;
            executor.execute(this::readLoop);
        }

        private void readLoop() {
            try {
                for (;;) {
                    received.add(readLong(link.in));
                }
            } catch (IOException e) {
                ended = true;
            }
        }

        /** The next command the device sent, or null after the wait. */
        public Command next() throws InterruptedException {
            return received.poll(WAIT_SECONDS, TimeUnit.SECONDS);
        }

        /** True once the device closed its control connection. */
        public boolean isEnded() {
            return ended;
        }

        public synchronized void send(int command, byte[] payload) throws IOException {
            writeLong(link.out, command, payload);
        }

        public void chat(String text) throws IOException {
            send(PacketCodec.CHAT, text.getBytes(StandardCharsets.UTF_8));
        }

        public void screenBlock(boolean on) throws IOException {
            send(PacketCodec.SCREEN_BLOCK, new byte[] { (byte) (on ? 1 : 0) });
        }

        public void pen(int penType, int lineWidth, int color, int erase) throws IOException {
            send(PacketCodec.PEN, ByteBuffer.allocate(16).putInt(penType).putInt(lineWidth).putInt(color).putInt(erase).array());
        }

        public void processList(int sortBy) throws IOException {
            send(PacketCodec.PROCESS_LIST, ByteBuffer.allocate(4).putInt(sortBy).array());
        }

        public void disconnect() throws IOException {
            send(PacketCodec.DISCONNECT, new byte[0]);
        }

        /** Sends a command naming a new connect id (and a path) and waits for that connection. */
        private Link openLink(int command, String path) throws Exception {
            String connectId = UUID.randomUUID().toString().toUpperCase();
            SynchronousQueue<Link> queue = new SynchronousQueue<>();
            expectedLinks.put(key(connectId), queue);
            try {
                send(command, (connectId + (path == null ? "" : path)).getBytes(StandardCharsets.UTF_8));
                Link link = queue.poll(WAIT_SECONDS, TimeUnit.SECONDS);
                if (link == null) {
                    throw new IOException("the device did not open connection " + connectId);
                }
                return link;
            } finally {
                expectedLinks.remove(key(connectId));
            }
        }

        /**
         * The viewer sends a file to savePath on the device. True when the device accepted and the
         * bytes went out; false when it refused (closed without answering).
         */
        public Future<Boolean> sendFile(String savePath, String name, byte[] content) {
            return executor.submit(() -> {
                Link link = openLink(PacketCodec.FILE_RECEIVE, savePath);
                try {
                    if (!agreed(link, name)) {
                        return false;
                    }
                    link.out.write(content);
                    return true;
                } finally {
                    link.socket.close();
                }
            });
        }

        /** Offers the file info and, once the device answers (accepted), confirms with an empty reply. */
        private boolean agreed(Link link, String name) throws IOException {
            byte[] info = fileInfo(name);
            writeLong(link.out, PacketCodec.FILE_TRANSFER_INFO, info);
            try {
                readLong(link.in);
            } catch (IOException refused) {
                return false;
            }
            writeLong(link.out, PacketCodec.FILE_TRANSFER_INFO, new byte[0]);
            return true;
        }

        /** The viewer fetches name from sourceDir on the device: its bytes, or null when refused. */
        public Future<byte[]> fetchFile(String sourceDir, String name) {
            return executor.submit(() -> {
                Link link = openLink(PacketCodec.FILE_SEND, sourceDir);
                try {
                    if (!agreed(link, name)) {
                        return null;
                    }
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    InputStream in = link.in;
                    byte[] chunk = new byte[8192];
                    for (int n; (n = in.read(chunk)) != -1;) {
                        data.write(chunk, 0, n);
                    }
                    return data.toByteArray();
                } finally {
                    link.socket.close();
                }
            });
        }

        /**
         * The viewer opens a media stream of inputType (1 audio, 2 voice): after the device's 'c' it
         * gets the type; the socket then carries the stream until the caller closes it.
         */
        public Future<Socket> openMedia(byte inputType) {
            return executor.submit(() -> {
                Link link = openLink(PacketCodec.MEDIA, null);
                if (link.in.read() != 'c') {
                    link.socket.close();
                    throw new IOException("the device did not answer 'c'");
                }
                link.out.write(inputType);
                link.out.flush();
                return link.socket;
            });
        }

        public void close() throws IOException {
            link.socket.close();
        }
    }
}
