/*
 * Stand-in for the in-car navigation unit (a device that cannot be had here). A TCP server on
 * 127.0.0.1:8000 speaking the app's frame protocol: 10 02 | cmd | len | data | xor | 10 03, where
 * len is one byte for cmd 0x01-0x7F and four little-endian bytes otherwise; strings are a
 * little-endian 16-bit byte count and UTF-16LE text.
 *
 * On accept it sends its DeviceVersion frame (0xFF, "tid|model|version|mac"), answers pings and
 * pings on its own every 3 s, and answers a SendTargetRequest (0x84) with the same transID and a
 * code taken from the destination's name: "name#N" gives code N, "name#" gives no reply, any
 * other name gives 1. When told it sends a version request, a backup of a file, a recover
 * request, a capture of an image file, ACC off, its MAC and a car-link start.
 *
 * Run alone: java com.solronix.standin.NaviStandIn, then type commands on standard input
 * (version, backup FILE, recover, capture FILE, accoff, mac, carlink, quit).
 */
package com.solronix.standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NaviStandIn implements AutoCloseable {

    public static final int PORT = 8000;
    public static final int CHUNK = 4096;

    /** One frame as read off the wire. */
    public static final class Frame {
        public final int cmd;
        public final byte[] data;

        Frame(int cmd, byte[] data) {
            this.cmd = cmd;
            this.data = data;
        }

        /** A reader over the data, for its strings and little-endian numbers. */
        public Data read() {
            return new Data(data);
        }
    }

    /** Reads the protocol's fields in order. */
    public static final class Data {
        private final ByteBuffer buf;

        Data(byte[] data) {
            buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        }

        public String str() {
            byte[] b = new byte[buf.getShort() & 0xFFFF];
            buf.get(b);
            return new String(b, StandardCharsets.UTF_16LE);
        }

        public int i32() {
            return buf.getInt();
        }

        public short i16() {
            return buf.getShort();
        }

        public double f64() {
            return buf.getDouble();
        }

        public boolean bool() {
            return buf.get() != 0;
        }

        public byte[] block() {
            byte[] b = new byte[buf.getInt()];
            buf.get(b);
            return b;
        }
    }

    /** Builds a frame's data. */
    public static final class Out {
        private final ByteArrayOutputStream os = new ByteArrayOutputStream();

        public Out str(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_16LE);
            return i16(b.length).raw(b);
        }

        public Out i16(int v) {
            os.write(v & 0xFF);
            os.write((v >>> 8) & 0xFF);
            return this;
        }

        public Out i32(int v) {
            return i16(v).i16(v >>> 16);
        }

        public Out bool(boolean v) {
            os.write(v ? 1 : 0);
            return this;
        }

        public Out block(byte[] b) {
            return i32(b.length).raw(b);
        }

        public Out raw(byte[] b) {
            os.write(b, 0, b.length);
            return this;
        }

        public byte[] bytes() {
            return os.toByteArray();
        }
    }

    /** The whole frame for cmd and data. */
    public static byte[] frame(int cmd, byte[] data) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(cmd);
        if (cmd >= 0x01 && cmd <= 0x7F) {
            payload.write(data.length);
        } else {
            payload.write(new Out().i32(data.length).bytes(), 0, 4);
        }
        payload.write(data, 0, data.length);
        byte[] p = payload.toByteArray();
        byte xor = 0;
        for (byte b : p) xor ^= b;
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x10);
        f.write(0x02);
        f.write(p, 0, p.length);
        f.write(xor);
        f.write(0x10);
        f.write(0x03);
        return f.toByteArray();
    }

    /** Reads one frame; the checksum must match. */
    public static Frame readFrame(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        if (dis.readUnsignedByte() != 0x10 || dis.readUnsignedByte() != 0x02) throw new IOException("no STX");
        int cmd = dis.readUnsignedByte();
        int len;
        byte[] lenBytes;
        if (cmd >= 0x01 && cmd <= 0x7F) {
            len = dis.readUnsignedByte();
            lenBytes = new byte[] { (byte) len };
        } else {
            lenBytes = new byte[4];
            dis.readFully(lenBytes);
            len = ByteBuffer.wrap(lenBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
        byte[] data = new byte[len];
        dis.readFully(data);
        int xor = cmd;
        for (byte b : lenBytes) xor ^= b;
        for (byte b : data) xor ^= b;
        if ((byte) xor != dis.readByte()) throw new IOException("bad checksum for command " + Integer.toHexString(cmd));
        if (dis.readUnsignedByte() != 0x10 || dis.readUnsignedByte() != 0x03) throw new IOException("no ETX");
        return new Frame(cmd, data);
    }

    private final String tid;
    private final String model;
    private final String version;
    private final String mac;
    private final ServerSocket server;
    private final Thread acceptThread;
    private final Thread pingThread;
    private final List<Frame> received = new ArrayList<Frame>();
    private volatile Socket socket;
    private volatile boolean closed;
    private volatile boolean pinging = true;

    public NaviStandIn(String tid, String model, String version, String mac) throws IOException {
        this.tid = tid;
        this.model = model;
        this.version = version;
        this.mac = mac;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        acceptThread = new Thread(this::acceptLoop, "navi-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        pingThread = new Thread(this::pingLoop, "navi-ping");
        pingThread.setDaemon(true);
        pingThread.start();
    }

    /** A navi of the test model (TID 810..., version 4.5.0). */
    public NaviStandIn() throws IOException {
        this("810000001", "TEST MODEL", "4.5.0", "0011223344AA");
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket s = server.accept();
                synchronized (this) {
                    s.getOutputStream().write(frame(0xFF, new Out().str(tid + "|" + model + "|" + version + "|" + mac).bytes()));
                    socket = s;
                }
                readLoop(s);
            } catch (IOException e) {
                // the app closed the link, or this stand-in is closing: accept the next one
            }
        }
    }

    private void readLoop(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        try {
            while (true) {
                Frame f = readFrame(in);
                synchronized (received) {
                    received.add(f);
                    received.notifyAll();
                }
                answer(f);
            }
        } catch (EOFException e) {
            s.close();
        } finally {
            if (socket == s) socket = null;
        }
    }

    private void answer(Frame f) throws IOException {
        if (f.cmd == 0x10) {
            send(0x10, new byte[0]);
        } else if (f.cmd == 0x84) {
            Data d = f.read();
            String transId = d.str();
            String name = d.str();
            int hash = name.lastIndexOf('#');
            if (hash < 0) {
                send(0x85, new Out().str(transId).i16(1).bytes());
            } else if (hash < name.length() - 1) {
                send(0x85, new Out().str(transId).i16(Integer.parseInt(name.substring(hash + 1))).bytes());
            }
        }
    }

    private void pingLoop() {
        while (!closed) {
            try {
                Thread.sleep(3000);
                if (pinging && socket != null) send(0x10, new byte[0]);
            } catch (Exception e) {
                // no link now
            }
        }
    }

    /** Stops or restarts the stand-in's own pings (answers to the app's pings go on). */
    public void setPinging(boolean on) {
        pinging = on;
    }

    public synchronized void send(int cmd, byte[] data) throws IOException {
        Socket s = socket;
        if (s == null) throw new IOException("no link");
        OutputStream out = s.getOutputStream();
        out.write(frame(cmd, data));
        out.flush();
    }

    public boolean isLinked() {
        return socket != null;
    }

    /** Closes the current link; the app sees the navi go away. */
    public void dropLink() throws IOException {
        Socket s = socket;
        socket = null;
        if (s != null) s.close();
    }

    /** Waits for the next frame with this command that arrives after the call, or null. */
    public Frame await(int cmd, long timeoutMs) throws InterruptedException {
        int seen;
        synchronized (received) {
            seen = received.size();
        }
        return awaitFrom(seen, cmd, timeoutMs);
    }

    /** Waits for the first frame with this command among all frames received so far or later. */
    public Frame awaitAny(int cmd, long timeoutMs) throws InterruptedException {
        return awaitFrom(0, cmd, timeoutMs);
    }

    private Frame awaitFrom(int from, int cmd, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        synchronized (received) {
            while (true) {
                for (int i = from; i < received.size(); i++) {
                    if (received.get(i).cmd == cmd) return received.get(i);
                }
                long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    public void sendVersionRequest() throws IOException {
        send(0x82, new byte[0]);
    }

    public void sendAccOff() throws IOException {
        send(0x8B, new Out().bool(false).bytes());
    }

    public void sendMac() throws IOException {
        send(0x8D, new Out().str(mac).bytes());
    }

    public void sendCarLinkStart() throws IOException {
        send(0xAD, new byte[0]);
    }

    public void sendCapture(File image) throws IOException {
        send(0x9E, new Out().str(image.getName()).block(Files.readAllBytes(image.toPath())).bytes());
    }

    /**
     * Backs the file up to the phone, step by step as the phone answers: A0 -> A1, A2 -> A3, then
     * each A4 chunk -> A5, then A6. False when the phone refuses a step.
     */
    public boolean sendBackup(byte[] content) throws IOException, InterruptedException {
        Frame able = sendAndExpect(0xA0, new Out().str(tid).bytes(), 0xA1);
        if (able == null) return false;
        int count = (content.length + CHUNK - 1) / CHUNK;
        Frame start = sendAndExpect(0xA2, new Out().str(tid).i32(count).i32(content.length).bytes(), 0xA3);
        if (!start.read().bool()) return false;
        for (int i = 0; i < count; i++) {
            byte[] chunk = Arrays.copyOfRange(content, i * CHUNK, Math.min(content.length, (i + 1) * CHUNK));
            Data result = sendAndExpect(0xA4, new Out().i32(i).block(chunk).bytes(), 0xA5).read();
            if (result.i32() != i || !result.bool()) return false;
        }
        send(0xA6, new byte[0]);
        return true;
    }

    public boolean sendBackup(File file) throws IOException, InterruptedException {
        return sendBackup(Files.readAllBytes(file.toPath()));
    }

    /**
     * Asks the phone for its backup of this navi: A7 -> A8; then A9 -> AA chunks, each acked with
     * AB, up to the empty last one, whose ack brings AC. Returns the data, or null when refused.
     */
    public byte[] sendRecoverRequest() throws IOException, InterruptedException {
        Data response = sendAndExpect(0xA7, new Out().str(tid).bytes(), 0xA8).read();
        if (!response.bool()) return null;
        int count = response.i32();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        Frame f = sendAndExpect(0xA9, new Out().bool(true).bytes(), 0xAA);
        while (true) {
            Data chunk = f.read();
            int index = chunk.i32();
            byte[] b = chunk.block();
            data.write(b, 0, b.length);
            if (index >= count) break;
            f = sendAndExpect(0xAB, new Out().i32(index).bool(true).bytes(), 0xAA);
        }
        sendAndExpect(0xAB, new Out().i32(count).bool(true).bytes(), 0xAC);
        return data.toByteArray();
    }

    private Frame sendAndExpect(int cmd, byte[] data, int reply) throws IOException, InterruptedException {
        int seen;
        synchronized (received) {
            seen = received.size();
        }
        send(cmd, data);
        Frame f = awaitFrom(seen, reply, 10000);
        if (f == null) throw new IOException("no reply " + Integer.toHexString(reply));
        return f;
    }

    @Override
    public void close() throws IOException {
        closed = true;
        dropLink();
        server.close();
    }

    public static void main(String[] args) throws Exception {
        try (NaviStandIn navi = new NaviStandIn()) {
            System.out.println("navi stand-in on 127.0.0.1:" + PORT);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                String[] w = line.trim().split("\\s+", 2);
                try {
                    switch (w[0]) {
                        case "version": navi.sendVersionRequest(); break;
                        case "backup": System.out.println("backup " + navi.sendBackup(new File(w[1]))); break;
                        case "recover": System.out.println("recovered " + Arrays.toString(navi.sendRecoverRequest())); break;
                        case "capture": navi.sendCapture(new File(w[1])); break;
                        case "accoff": navi.sendAccOff(); break;
                        case "mac": navi.sendMac(); break;
                        case "carlink": navi.sendCarLinkStart(); break;
                        case "quit": return;
                        default: System.out.println("?");
                    }
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    }
}
