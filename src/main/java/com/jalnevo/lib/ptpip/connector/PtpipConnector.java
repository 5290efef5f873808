/*
 * Keeps one PTP/IP link to the camera: a command connection and an event connection, both on the
 * same port, plus an open session. All of its state is static and shared by every caller.
 * connect() runs the two init handshakes and OpenSession. transact() then runs operations one at a
 * time on the command connection, under the same lock. A daemon thread reads the event connection,
 * answers probes and queues events for pollEvent(). When the event connection drops outside
 * close(), both connections are closed and the listener is told.
 */
package com.jalnevo.lib.ptpip.connector;

import android.os.Build;
import android.util.Log;

import com.jalnevo.lib.ThetaException;
import com.jalnevo.lib.ptpip.eventlistener.PtpipEventListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

/**
 * The one PTP/IP connection to the camera (CIPA DC-005): a command connection and an event
 * connection to port 15740 with an open session. It is opened once and shared by every
 * PtpipInitiator; a broken connection is closed, and the next PtpipInitiator opens a new one.
 * All packets are little-endian.
 */
public class PtpipConnector {

    public static final int PORT = 15740;

    public static final int RESPONSE_OK = 0x2001;
    public static final int RESPONSE_GENERAL_ERROR = 0x2002;
    public static final int RESPONSE_SESSION_ALREADY_OPEN = 0x201E;
    public static final int RESPONSE_DEVICE_BUSY = 0x2019;

    public static final int EVENT_OBJECT_ADDED = 0x4002;
    public static final int EVENT_CAPTURE_COMPLETE = 0x400D;

    private static final int INIT_COMMAND_REQUEST = 1;
    private static final int INIT_COMMAND_ACK = 2;
    private static final int INIT_EVENT_REQUEST = 3;
    private static final int INIT_EVENT_ACK = 4;
    private static final int INIT_FAIL = 5;
    private static final int OPERATION_REQUEST = 6;
    private static final int OPERATION_RESPONSE = 7;
    private static final int EVENT = 8;
    private static final int START_DATA = 9;
    private static final int DATA = 10;
    private static final int END_DATA = 12;
    private static final int PROBE_REQUEST = 13;
    private static final int PROBE_RESPONSE = 14;

    /**
     * Init Fail reason "busy": another initiator holds the camera.
     */
    private static final int FAIL_REJECTED_BUSY = 2;

    private static final int PROTOCOL_VERSION = 0x00010000;

    private static final int OPERATION_OPEN_SESSION = 0x1002;
    private static final int OPERATION_CLOSE_SESSION = 0x1003;

    private static final int SESSION_ID = 1;

    /**
     * Connect and read timeout of the command connection, in milliseconds.
     */
    private static final int TIMEOUT = 10000;

    private static final String TAG = "PtpipConnector";

    /**
     * Made once per class load, so every connection from this process shows the same 16-byte
     * identifier, taken from a random UUID in big-endian order.
     */
    private static final byte[] GUID = newGuid();

    /**
     * Serializes connect, close and transact, so that transaction IDs and the command streams are
     * used by one thread at a time.
     */
    private static final Object lock = new Object();

    /**
     * The socket fields are volatile because the event thread and isConnected() read them, and
     * closeSockets() clears them, without holding the lock.
     */
    private static volatile Socket commandSocket;
    private static volatile Socket eventSocket;
    /**
     * The event connection that close() closed, so its reading thread ends without a report.
     */
    private static volatile Socket closedEventSocket;
    private static DataInputStream commandIn;
    private static OutputStream commandOut;
    /**
     * Incremented before each request and reset to -1 by connect(), so IDs run 0, 1, 2 and so on
     * within a session.
     */
    private static int transactionId;
    private static volatile PtpipEventListener eventListener;
    /**
     * Unbounded; each entry is {event code, transaction ID, first parameter or 0}, added by the
     * event thread.
     */
    private static final BlockingQueue<int[]> events = new LinkedBlockingQueue<int[]>();

    private PtpipConnector() {
    }

    /**
     * @return true while the command and event connections are open
     */
    public static boolean isConnected() {
        // Reads the volatile field once so the null check and isClosed() apply to the same socket.
        Socket command = commandSocket;
        return command != null && !command.isClosed() && eventSocket != null;
    }

    /**
     * Opens both connections and the session unless they are open already.
     */
    public static void connect(SocketFactory socketFactory, String host) throws IOException, ThetaException {
        synchronized (lock) {
            if (isConnected()) {
                return;
            }
            // Marks the old event socket as closed on purpose, so its reading thread ends without
            // closing the new connection or calling the listener.
            closedEventSocket = eventSocket;
            closeSockets();
            Socket command = null;
            Socket event = null;
            try {
                command = open(socketFactory, host);
                DataInputStream in = new DataInputStream(command.getInputStream());
                OutputStream out = command.getOutputStream();
                // The initiator name is sent as UTF-16LE with a terminating zero; "Pixel" gives 6
                // characters, 12 bytes.
                byte[] name = (Build.MODEL + "\0").getBytes(StandardCharsets.UTF_16LE);
                // The Init Command Request payload is the 16-byte GUID, the name, then the 4-byte
                // protocol version.
                ByteBuffer request = buffer(16 + name.length + 4);
                request.put(GUID).put(name).putInt(PROTOCOL_VERSION);
                writePacket(out, INIT_COMMAND_REQUEST, request.array());
                // The first int of the ack is the connection number, which the event connection
                // must send back in its own init request.
                int connectionNumber = readInitAck(in, INIT_COMMAND_ACK).getInt();

                event = open(socketFactory, host);
                // No read timeout here: events can be minutes apart, and a timeout would end the
                // event thread as if the connection had dropped.
                event.setSoTimeout(0);
                DataInputStream eventIn = new DataInputStream(event.getInputStream());
                writePacket(event.getOutputStream(), INIT_EVENT_REQUEST, buffer(4).putInt(connectionNumber).array());
                readInitAck(eventIn, INIT_EVENT_ACK);

                // The fields are set only after both handshakes succeed, so a failed attempt
                // leaves isConnected() false.
                commandIn = in;
                commandOut = out;
                commandSocket = command;
                eventSocket = event;
                // Drops events from an earlier connection before the new thread starts adding to
                // the queue.
                events.clear();
                startEventThread(event, eventIn);
            } catch (IOException | ThetaException e) {
                // Only the local sockets need closing; the fields are still null from
                // closeSockets() above.
                closeQuietly(command);
                closeQuietly(event);
                throw e;
            }
            // The session's first transaction has ID 0.
            transactionId = -1;
            try {
                // SessionAlreadyOpen counts as success; any other refusal closes both connections
                // and is rethrown.
                transact(OPERATION_OPEN_SESSION, new int[]{SESSION_ID}, null, null);
            } catch (ThetaException e) {
                if (e.getStatus() != RESPONSE_SESSION_ALREADY_OPEN) {
                    closedEventSocket = eventSocket;
                    closeSockets();
                    throw e;
                }
            }
        }
    }

    /**
     * Closes the session and both connections. The connections are closed even when the camera
     * refuses CloseSession, which is then thrown.
     */
    public static void close() throws ThetaException {
        synchronized (lock) {
            try {
                if (isConnected()) {
                    // CloseSession is sent only while connected. A broken connection is only
                    // logged; a refusal is thrown after the finally block has closed the sockets.
                    transact(OPERATION_CLOSE_SESSION, new int[0], null, null);
                }
            } catch (IOException e) {
                Log.d(TAG, "CloseSession failed", e);
            } finally {
                closedEventSocket = eventSocket;
                closeSockets();
            }
        }
    }

    public static void setEventListener(PtpipEventListener listener) {
        eventListener = listener;
    }

    /**
     * Runs one operation: the request, the data-out phase when dataOut is given, the data-in
     * phase into dataIn (discarded when null), and the response.
     *
     * @return Transaction ID followed by the response parameters
     * @throws ThetaException The response code is not OK
     * @throws IOException    The connection broke; it is closed then
     */
    public static int[] transact(int operationCode, int[] params, byte[] dataOut, OutputStream dataIn)
            throws IOException, ThetaException {
        synchronized (lock) {
            if (commandSocket == null) {
                throw new IOException("not connected");
            }
            // The ID is used up even if the write below fails.
            int id = ++transactionId;
            try {
                // Payload: data-phase flag (1 none, 2 data-out), 2-byte operation code, 4-byte
                // transaction ID, then 4 bytes per parameter; two parameters give 18 bytes.
                ByteBuffer request = buffer(10 + params.length * 4);
                request.putInt(dataOut != null ? 2 : 1).putShort((short) operationCode).putInt(id);
                for (int param : params) {
                    request.putInt(param);
                }
                writePacket(commandOut, OPERATION_REQUEST, request.array());
                if (dataOut != null) {
                    // Start Data carries the ID and the 8-byte total length; the whole data then
                    // goes in one End Data packet that begins with the ID.
                    writePacket(commandOut, START_DATA, buffer(12).putInt(id).putLong(dataOut.length).array());
                    ByteBuffer data = buffer(4 + dataOut.length);
                    data.putInt(id).put(dataOut);
                    writePacket(commandOut, END_DATA, data.array());
                }
                // Start Data and any other packet types fall through and are skipped until the
                // Operation Response arrives.
                while (true) {
                    ByteBuffer packet = readPacket(commandIn);
                    int type = packet.getInt();
                    if (type == DATA || type == END_DATA) {
                        // Skips the transaction ID that leads each data packet.
                        packet.getInt();
                        if (dataIn != null) {
                            dataIn.write(packet.array(), packet.position(), packet.remaining());
                        }
                    } else if (type == OPERATION_RESPONSE) {
                        // After the code and the skipped transaction ID, the rest is parameters; 8
                        // remaining bytes give a result of length 3.
                        int code = packet.getShort() & 0xFFFF;
                        packet.getInt();
                        int[] result = new int[1 + packet.remaining() / 4];
                        result[0] = id;
                        for (int i = 1; i < result.length; i++) {
                            result[i] = packet.getInt();
                        }
                        if (code != RESPONSE_OK) {
                            // The response parameters are dropped on failure; only the code
                            // travels in the exception.
                            throw new ThetaException(code, String.format("operation 0x%04X: response 0x%04X",
                                    operationCode, code));
                        }
                        return result;
                    }
                }
            } catch (IOException e) {
                // Closes both connections. The event thread then sees its socket closed and, since
                // close() did not mark it, tells the listener.
                closeSockets();
                throw e;
            }
        }
    }

    /**
     * Forgets the events received so far, before an operation whose events are awaited.
     */
    public static void clearEvents() {
        events.clear();
    }

    /**
     * @return The next event as {code, transaction ID, parameter 1}, or null after the timeout
     */
    public static int[] pollEvent(long timeoutMillis) throws InterruptedException {
        // Blocks up to timeoutMillis for the next event.
        return events.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Reads a PTP string: a count of UTF-16 characters including the terminating zero, then the
     * characters. A count of 0 is the empty string.
     */
    public static String readString(ByteBuffer data) {
        // The count is an unsigned byte and includes the terminator; "AB" is count 3, read as two
        // chars plus a skipped zero. Characters follow the buffer's byte order.
        int count = data.get() & 0xFF;
        if (count == 0) {
            return "";
        }
        char[] chars = new char[count - 1];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = data.getChar();
        }
        data.getChar();
        return new String(chars);
    }

    /**
     * Encodes a PTP string (see readString).
     */
    public static byte[] toPtpString(String value) {
        if (value.isEmpty()) {
            return new byte[1];
        }
        // One count byte, then the characters and the zero terminator, which allocate() already
        // filled in; "AB" gives 7 bytes.
        ByteBuffer data = buffer(1 + (value.length() + 1) * 2);
        data.put((byte) (value.length() + 1));
        for (int i = 0; i < value.length(); i++) {
            data.putChar(value.charAt(i));
        }
        return data.array();
    }

    /**
     * Every packet field is little-endian, so every buffer this class builds uses that order.
     */
    public static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static Socket open(SocketFactory socketFactory, String host) throws IOException {
        Socket socket = socketFactory.createSocket();
        try {
            // A 10-second limit each for connecting and for each read. TCP_NODELAY sends the small
            // packets at once instead of holding them back.
            socket.connect(new InetSocketAddress(host, PORT), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            socket.setTcpNoDelay(true);
        } catch (IOException e) {
            closeQuietly(socket);
            throw e;
        }
        return socket;
    }

    private static ByteBuffer readInitAck(DataInputStream in, int ackType) throws IOException, ThetaException {
        ByteBuffer packet = readPacket(in);
        int type = packet.getInt();
        if (type == INIT_FAIL) {
            // A missing reason reads as 0. Reason 2 maps to Device Busy and any other reason to
            // General Error, so callers can tell a held camera from other refusals.
            int reason = packet.remaining() >= 4 ? packet.getInt() : 0;
            throw new ThetaException(reason == FAIL_REJECTED_BUSY ? RESPONSE_DEVICE_BUSY : RESPONSE_GENERAL_ERROR,
                    "PTP/IP initialization refused: " + reason);
        }
        // Any packet other than the expected ack or Init Fail means a protocol mix-up and is
        // treated as a broken connection.
        if (type != ackType) {
            throw new IOException("unexpected packet type " + type);
        }
        return packet;
    }

    /**
     * Reads one packet; the returned buffer starts at the packet type.
     */
    private static ByteBuffer readPacket(DataInputStream in) throws IOException {
        byte[] header = new byte[4];
        in.readFully(header);
        // The length counts the whole packet, its own 4 bytes included; under 8 there would be no
        // type. A length of 12 reads 8 more bytes: the type and 4 bytes of payload.
        int length = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (length < 8) {
            throw new IOException("bad packet length " + length);
        }
        byte[] packet = new byte[length - 4];
        in.readFully(packet);
        return ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void writePacket(OutputStream out, int type, byte[] payload) throws IOException {
        ByteBuffer header = buffer(8);
        header.putInt(8 + payload.length).putInt(type);
        // Header and payload go out in one write followed by a flush.
        ByteArrayOutputStream packet = new ByteArrayOutputStream(8 + payload.length);
        packet.write(header.array());
        packet.write(payload);
        out.write(packet.toByteArray());
        out.flush();
    }

    /**
     * Reads the event connection until it closes. A drop that close() did not cause closes the
     * command connection too and tells the listener.
     */
    private static void startEventThread(final Socket socket, final DataInputStream in) {
        // The loop ends only through an IOException, which includes the socket being closed. A
        // Probe Request gets an empty Probe Response.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        ByteBuffer packet = readPacket(in);
                        int type = packet.getInt();
                        if (type == PROBE_REQUEST) {
                            writePacket(socket.getOutputStream(), PROBE_RESPONSE, new byte[0]);
                        } else if (type == EVENT) {
                            int code = packet.getShort() & 0xFFFF;
                            int id = packet.getInt();
                            // An event with no parameter is recorded with 0 as its parameter.
                            events.add(new int[]{code, id, packet.remaining() >= 4 ? packet.getInt() : 0});
                        }
                    }
                } catch (IOException e) {
                    // A socket that connect() or close() marked ends quietly; any other drop
                    // closes everything, without the lock, and calls the listener on this thread.
                    if (socket != closedEventSocket) {
                        Log.d(TAG, "event connection dropped", e);
                        closeSockets();
                        PtpipEventListener listener = eventListener;
                        if (listener != null) {
                            listener.onEventListenerInterrupted();
                        }
                    }
                }
            }
        }, "PtpipEventListener");
        // A daemon thread, so a blocked read never keeps the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeSockets() {
        Socket command = commandSocket;
        Socket event = eventSocket;
        // The fields are cleared before closing, so isConnected() turns false and transact()
        // refuses new work at once.
        commandSocket = null;
        eventSocket = null;
        closeQuietly(command);
        closeQuietly(event);
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.d(TAG, "close failed", e);
            }
        }
    }

    private static byte[] newGuid() {
        UUID uuid = UUID.randomUUID();
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
    }
}
