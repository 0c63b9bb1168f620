/*
 * Stand-in for the video-surveillance platform that the app talks to: its center server (port
 * 22616) and its transfer (media) server (port 22615). It is not the platform, only a small
 * loopback program that speaks the protocol as ProtocolProcessor, ClientSocket and AlgorithmClass
 * write and read it, and answers from its data files (stubs/data): users.txt, tree.xml (the device
 * tree), state.txt (online and alarm-zone state, camera parameters), sample.h264 and audio.pcm.
 *
 * Run by itself:  java stubs/java/standin/PlatformServer.java [data folder]
 * The address that the center hands out for the transfer server is the system property
 * standin.transfer (default 127.0.0.1).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PlatformServer implements Closeable {
    public static final int CENTER_PORT = 22616;
    public static final int TRANSFER_PORT = 22615;

    private static final int HEAD = 6;
    private static final int MAX_PACKET = 3072;
    private static final int VIDEO_HEAD = 23;
    private static final int AUDIO_HEAD = 27;
    private static final int VIDEO_FPS = 10;        // sample.h264 was made at 10 frames a second
    private static final int AUDIO_CHUNK = 320;     // 20 ms of 8 kHz 16-bit mono PCM
    // A network's delay before each answer: the client gets ready to take an answer only after
    // its request is sent, and an answer quicker than that is lost, which loopback alone can be.
    private static final int LATENCY_MS = 20;

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<Integer, byte[]> states = new ConcurrentHashMap<>();   // online, zone 1..4
    private final Map<Integer, byte[]> cameras = new ConcurrentHashMap<>();
    private final byte[] tree;
    private final List<byte[]> nals = new ArrayList<>();
    private final byte[] audio;
    private final byte[] transferAddress;

    private final ServerSocket center;
    private final ServerSocket transfer;
    private final Map<Socket, String> centerConnections = new ConcurrentHashMap<>();  // -> user
    private final Set<Socket> transferConnections = ConcurrentHashMap.newKeySet();
    private final List<Thread> acceptors = new ArrayList<>();
    private final AtomicInteger clientIds = new AtomicInteger(0x100);
    private final SecureRandom random = new SecureRandom();

    private final List<String> ptzCommands = new CopyOnWriteArrayList<>();
    private volatile boolean repeatKeyFrames = false;
    private final ByteArrayOutputStream talk = new ByteArrayOutputStream();

    public PlatformServer(File data) throws IOException {
        this(data, "127.0.0.1");
    }

    public PlatformServer(File data, String transferIp) throws IOException {
        for (String[] f : lines(new File(data, "users.txt"))) {
            passwords.put(f[0], f[1]);
        }
        for (String[] f : lines(new File(data, "state.txt"))) {
            byte[] state = new byte[5];
            for (int i = 0; i < 5; i++) {
                state[i] = Byte.parseByte(f[i + 1]);
            }
            states.put(Integer.parseInt(f[0]), state);
            if (f.length > 6) {
                byte[] parameters = new byte[f.length - 6];
                for (int i = 0; i < parameters.length; i++) {
                    parameters[i] = (byte) Integer.parseInt(f[i + 6], 16);
                }
                cameras.put(Integer.parseInt(f[0]), parameters);
            }
        }
        tree = Files.readAllBytes(new File(data, "tree.xml").toPath());
        audio = Files.readAllBytes(new File(data, "audio.pcm").toPath());
        // the sample's NAL units, each with its 4-byte start code
        byte[] video = Files.readAllBytes(new File(data, "sample.h264").toPath());
        int start = 0;
        for (int i = 4; i + 4 <= video.length; i++) {
            if (video[i] == 0 && video[i + 1] == 0 && video[i + 2] == 0 && video[i + 3] == 1) {
                nals.add(Arrays.copyOfRange(video, start, i));
                start = i;
            }
        }
        nals.add(Arrays.copyOfRange(video, start, video.length));
        transferAddress = InetAddress.getByName(transferIp).getAddress();

        center = listen(CENTER_PORT);
        try {
            transfer = listen(TRANSFER_PORT);
        } catch (IOException e) {
            center.close();
            throw e;
        }
        accept(center, true);
        accept(transfer, false);
    }

    public static void main(String[] args) throws Exception {
        PlatformServer server = new PlatformServer(new File(args.length > 0 ? args[0] : "stubs/data"),
                System.getProperty("standin.transfer", "127.0.0.1"));
        System.out.println("stand-in center on 127.0.0.1:" + CENTER_PORT + ", transfer on 127.0.0.1:"
                + TRANSFER_PORT + "; Ctrl-C stops it");
        Thread.currentThread().join();
        server.close();
    }

    // ---- what the tests read and do ----

    /** The zones' armed (1) or disarmed (0) state of a device. */
    public byte[] zones(int inforId) {
        return Arrays.copyOfRange(states.get(inforId), 1, 5);
    }

    /** "ptz device channel command" for each 0x85, "hd-zoom device zoomAdjust" for each 0x23 0xD4. */
    public List<String> ptzCommands() {
        return new ArrayList<>(ptzCommands);
    }

    /** The talk bytes that came from the client. */
    public synchronized byte[] talk() {
        return talk.toByteArray();
    }

    public String password(String user) {
        return passwords.get(user);
    }

    /** From now on each packet that starts a key frame goes out twice, as a network may repeat it. */
    public void repeatKeyFrames() {
        repeatKeyFrames = true;
    }

    public int transferConnections() {
        return transferConnections.size();
    }

    /** Drops every center connection, as a center that goes away. */
    public void dropCenterConnections() {
        for (Socket s : centerConnections.keySet()) {
            closeQuietly(s);
        }
    }

    @Override
    public void close() throws IOException {
        center.close();
        transfer.close();
        dropCenterConnections();
        for (Socket s : transferConnections) {
            closeQuietly(s);
        }
        // a listening socket is let go only when its blocked accept() has returned
        for (Thread acceptor : acceptors) {
            try {
                acceptor.join(2000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    // ---- center ----

    private void serveCenter(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        int clientId = clientIds.incrementAndGet();
        byte[] key = new byte[8];
        random.nextBytes(key);
        byte[] p;
        while ((p = read(in)) != null) {
            ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
            switch (p[1]) {
                case (byte) 0xD0:
                    reply(out, packet(0xD0, 12).putInt(clientId).put(key));
                    break;
                case (byte) 0x80:
                    reply(out, packet(0x80, 9).putInt(clientId).putInt(b.getInt(HEAD + 4)).put(login(s, p, key)));
                    break;
                case (byte) 0x81:
                    if (b.getShort(HEAD + 8) == 0x20) {
                        int chunk = MAX_PACKET - HEAD - 14;
                        short id = b.getShort(HEAD + 14);
                        int from = Math.min(id * chunk, tree.length);
                        int length = Math.min(chunk, tree.length - from);
                        reply(out, packet(0x81, 14 + length).putInt(clientId).putInt(b.getInt(HEAD + 4))
                                .putShort((short) 0x20).putShort(id)
                                .putShort((short) Math.max(1, (tree.length + chunk - 1) / chunk))
                                .put(tree, from, length));
                    } else if (b.getShort(HEAD + 8) == 2) {
                        String user = centerConnections.get(s);
                        if (user != null && text(p, HEAD + 14, 9).equals(passwords.get(user))) {
                            passwords.put(user, text(p, HEAD + 23, 9));
                            reply(out, packet(0x81, 10).putInt(clientId).putInt(b.getInt(HEAD + 4)).putShort((short) 2));
                        }
                    }
                    break;
                case (byte) 0x8B: {
                    int count = (p.length - HEAD - 4) / 2;
                    ByteBuffer answer = packet(0x8B, 4 + 7 * count).putInt(clientId);
                    for (int i = 0; i < count; i++) {
                        int device = b.getShort(HEAD + 4 + 2 * i) & 0xFFFF;
                        answer.putShort((short) device).put(states.getOrDefault(device, new byte[5]));
                    }
                    reply(out, answer);
                    break;
                }
                case (byte) 0x20: {
                    int device = b.getInt(HEAD);
                    byte[] state = states.computeIfAbsent(device, k -> new byte[5]);
                    System.arraycopy(p, HEAD + 8, state, 1, 4);
                    reply(out, packet(0x20, 12).putInt(device).putInt(clientId).put(state, 1, 4));
                    break;
                }
                case (byte) 0x83:
                    reply(out, packet(0x83, 13).putInt(b.getInt(HEAD)).putInt(clientId).put(p[HEAD + 8])
                            .put(transferAddress));
                    break;
                case (byte) 0x85:
                    record(String.format("ptz %d %d 0x%02X", b.getInt(HEAD), p[HEAD + 8], p[HEAD + 9] & 0xFF));
                    break;
                case (byte) 0x23:
                    if (p[15] == (byte) 0xD4) {
                        record(String.format("hd-zoom %d %d", b.getInt(10), p[34]));
                    } else if (p[15] == (byte) 0xD3) {
                        byte[] parameters = cameras.getOrDefault(b.getInt(10), new byte[21]);
                        ByteBuffer answer = packet(0x23, 34).putInt(clientId).putInt(b.getInt(10));
                        answer.put(14, (byte) 0xFF).put(15, (byte) 0xD3).position(19);
                        reply(out, answer.put(parameters, 0, 21));
                    }
                    break;
                default:    // 0x82 heartbeat and anything else: no answer
                    break;
            }
        }
    }

    /** 13 logged in, 5 wrong user or password, 6 logged in on another live connection. */
    private byte login(Socket s, byte[] p, byte[] key) throws IOException {
        String user = text(p, HEAD + 8, 8);
        String password = passwords.get(user);
        if (password == null) {
            return 5;
        }
        byte[] signed = new byte[24];
        byte[] name = user.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(name, 0, signed, 0, Math.min(8, name.length));
        System.arraycopy(key, 0, signed, 8, 8);
        byte[] pass = password.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(pass, 0, signed, 16, Math.min(8, pass.length));
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(signed);
            if (!Arrays.equals(digest, Arrays.copyOfRange(p, HEAD + 24, HEAD + 40))) {
                return 5;
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        for (Map.Entry<Socket, String> e : centerConnections.entrySet()) {
            if (e.getKey() != s && e.getValue().equals(user)) {
                return 6;
            }
        }
        centerConnections.put(s, user);
        return 13;
    }

    // ---- transfer ----

    private void serveTransfer(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        Stream stream = null;
        byte[] p;
        while ((p = read(in)) != null) {
            if (p[1] == (byte) 0x8F) {
                if (stream == null) {
                    stream = new Stream(s, out);
                }
                stream.device = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getInt(HEAD + 4);
                stream.channel = p[HEAD + 8];
                stream.video = p[HEAD + 9] == 0;
                stream.audio = p[HEAD + 10] == 0;
                reply(out, packet(0x8F, p.length - HEAD).put(p, HEAD, p.length - HEAD));
                if (!stream.isAlive()) {
                    stream.start();
                }
            } else if (p[1] == (byte) 0x38 && p.length > VIDEO_HEAD) {
                synchronized (this) {
                    talk.write(p, VIDEO_HEAD, p.length - VIDEO_HEAD);
                }
            }
        }
    }

    /** Sends the sample's video at its frame rate and the audio in 20 ms packets, by the flags. */
    private class Stream extends Thread {
        private final Socket socket;
        private final OutputStream out;
        volatile int device;
        volatile byte channel;
        volatile boolean video;
        volatile boolean audio;
        private int nal = 0;
        private int audioPosition = 0;
        private short sequence = 0;

        Stream(Socket socket, OutputStream out) {
            this.socket = socket;
            this.out = out;
            setDaemon(true);
        }

        @Override
        public void run() {
            long nextVideo = System.currentTimeMillis();
            long nextAudio = nextVideo;
            try {
                while (!socket.isClosed()) {
                    long now = System.currentTimeMillis();
                    if (!video || nextVideo < now - 1000) {
                        nextVideo = now;
                    } else if (now >= nextVideo) {
                        sendFrame();
                        nextVideo += 1000 / VIDEO_FPS;
                    }
                    if (!audio || nextAudio < now - 1000) {
                        nextAudio = now;
                    } else if (now >= nextAudio) {
                        int length = Math.min(AUDIO_CHUNK, PlatformServer.this.audio.length - audioPosition);
                        ByteBuffer b = packet(0x38, AUDIO_HEAD - HEAD + length).putInt(device).put(channel);
                        b.put(20, (byte) 'P').putShort(21, (short) (length + 4)).position(AUDIO_HEAD);
                        send(out, b.put(PlatformServer.this.audio, audioPosition, length));
                        audioPosition = (audioPosition + length) % PlatformServer.this.audio.length;
                        nextAudio += 20;
                    }
                    Thread.sleep(5);
                }
            } catch (IOException | InterruptedException e) {
                closeQuietly(socket);
            }
        }

        /** The NAL units up to the next picture; each SPS starts a new packet. */
        private void sendFrame() throws IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int type;
            do {
                byte[] unit = nals.get(nal);
                nal = (nal + 1) % nals.size();
                type = unit[4] & 0x1F;
                if (type == 7 && data.size() > 0) {
                    sendVideo(data);
                }
                for (int off = 0; off < unit.length; ) {
                    int length = Math.min(unit.length - off, MAX_PACKET - VIDEO_HEAD - data.size());
                    data.write(unit, off, length);
                    off += length;
                    if (data.size() == MAX_PACKET - VIDEO_HEAD) {
                        sendVideo(data);
                    }
                }
            } while (type != 1 && type != 5);
            if (data.size() > 0) {
                sendVideo(data);
            }
        }

        private void sendVideo(ByteArrayOutputStream data) throws IOException {
            ByteBuffer b = packet(0x39, VIDEO_HEAD - HEAD + data.size()).putInt(device).put(channel);
            b.putShort(13, sequence++).put(20, (byte) 1).putShort(21, (short) data.size()).position(VIDEO_HEAD);
            send(out, b.put(data.toByteArray()));
            if (repeatKeyFrames && (b.get(VIDEO_HEAD + 4) & 0x1F) == 7) {
                send(out, b);   // the same packet, sequence number and all
            }
            data.reset();
        }
    }

    // ---- framing ----

    /** A packet with its header written, positioned at its payload. */
    private static ByteBuffer packet(int type, int payload) {
        ByteBuffer b = ByteBuffer.allocate(HEAD + payload).order(ByteOrder.LITTLE_ENDIAN);
        return b.put((byte) 0xFF).put((byte) type).putInt(HEAD + payload);
    }

    private static void reply(OutputStream out, ByteBuffer b) throws IOException {
        try {
            Thread.sleep(LATENCY_MS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        send(out, b);
    }

    private static void send(OutputStream out, ByteBuffer b) throws IOException {
        synchronized (out) {
            out.write(b.array());
            out.flush();
        }
    }

    /** One packet, header included, or null at the end of the stream. */
    private static byte[] read(DataInputStream in) throws IOException {
        byte[] head = new byte[HEAD];
        try {
            in.readFully(head);
        } catch (IOException e) {
            return null;
        }
        int length = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(2);
        if (head[0] != (byte) 0xFF || length < HEAD || length > MAX_PACKET) {
            throw new IOException("bad packet header " + Arrays.toString(head));
        }
        byte[] p = Arrays.copyOf(head, length);
        in.readFully(p, HEAD, length - HEAD);
        return p;
    }

    private static String text(byte[] p, int offset, int length) {
        int end = offset;
        while (end < offset + length && p[end] != 0) {
            end++;
        }
        return new String(p, offset, end - offset, StandardCharsets.UTF_8);
    }

    private void record(String command) {
        System.out.println("stand-in center: " + command);
        ptzCommands.add(command);
    }

    // ---- sockets ----

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return server;
    }

    private void accept(ServerSocket server, boolean isCenter) {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s, isCenter));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        acceptors.add(acceptor);
    }

    private void serve(Socket s, boolean isCenter) {
        try {
            if (isCenter) {
                centerConnections.put(s, "");
                serveCenter(s);
            } else {
                transferConnections.add(s);
                serveTransfer(s);
            }
        } catch (IOException e) {
            System.out.println("stand-in: " + e.getMessage());
        } finally {
            centerConnections.remove(s);
            transferConnections.remove(s);
            closeQuietly(s);
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static List<String[]> lines(File file) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                result.add(line.trim().split("\\s+"));
            }
        }
        return result;
    }
}
