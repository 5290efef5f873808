/*
 * Stand-in: the 360-degree camera (a device). A PTP/IP responder (CIPA DC-005) on
 * 127.0.0.1:15740 with command and event connections, answering from its own state: device
 * info, properties (clock, capture mode and status, time-lapse, volume, sleep, auto power off,
 * GPS, Wi-Fi password), stored objects (generated equirectangular JPEGs with an Exif thumbnail,
 * short movies), captures with their ObjectAdded/CaptureComplete events, and Device Busy while a
 * capture runs. Plus the camera's HTTP API on 127.0.0.1:80 (GET /osc/info, POST
 * /osc/commands/execute with camera.closeSession). Runs in a plain JVM as well.
 */
package standin;

import com.jalnevo.lib.PtpipInitiator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CameraStandIn {

    private static final String HOST = "127.0.0.1";
    private static final int PTPIP_PORT = 15740;
    private static final int HTTP_PORT = 80;

    private static final String MANUFACTURER = "Jalnevo Optics";
    public static final String MODEL = "Jalnevo Sphere S1";
    public static final String SERIAL_NUMBER = "00012345";
    public static final String DEVICE_VERSION = "01.42";

    private static final int STORAGE_ID = 0x00010001;
    private static final int IMAGE_WIDTH = 256;
    private static final int IMAGE_HEIGHT = 128;

    private static final int THUMB_FORMAT_JFIF = 0x3808;

    private static final int OK = 0x2001;
    private static final int GENERAL_ERROR = 0x2002;
    private static final int SESSION_NOT_OPEN = 0x2003;
    private static final int OPERATION_NOT_SUPPORTED = 0x2005;
    private static final int INVALID_OBJECT_HANDLE = 0x2009;
    private static final int DEVICE_PROP_NOT_SUPPORTED = 0x200A;
    private static final int CAPTURE_ALREADY_TERMINATED = 0x2018;
    private static final int DEVICE_BUSY = 0x2019;
    private static final int INVALID_DEVICE_PROP_VALUE = 0x201C;
    private static final int SESSION_ALREADY_OPEN = 0x201E;

    private static final int EVENT_OBJECT_ADDED = 0x4002;
    private static final int EVENT_CAPTURE_COMPLETE = 0x400D;

    private static final int TYPE_STRING = 0xFFFF;
    private static final int TYPE_UINT8 = 2;
    private static final int TYPE_UINT16 = 4;
    private static final int TYPE_UINT32 = 6;

    /**
     * Most frames a time-lapse leaves when it stops.
     */
    private static final int MAX_TIMELAPSE_FRAMES = 10;

    /**
     * System property holding a Runnable that stops the servers, so a copy of this class in
     * another class loader (another Robolectric sandbox) can take the ports over.
     */
    private static final String STOP_KEY = "standin.CameraStandIn.stop";

    private static ServerSocket ptpServer;
    private static HttpServer httpServer;
    private static Runnable stopper;

    private static final Map<Integer, Integer> propertyTypes = new HashMap<Integer, Integer>();
    private static final Map<Integer, Object> properties = new HashMap<Integer, Object>();
    private static final Map<Integer, StoredObject> objects = new LinkedHashMap<Integer, StoredObject>();
    private static final List<Socket> connections = new ArrayList<Socket>();
    private static final Map<Integer, OutputStream> eventStreams = new HashMap<Integer, OutputStream>();
    private static int nextHandle;
    private static int nextFileNumber;
    private static int nextConnectionNumber = 1;
    private static Date clock;
    private static boolean busy;
    private static String deviceVersion;
    /** Transaction ID of the running InitiateOpenCapture, or -1 when no capture runs. */
    private static int openCaptureTransactionId;
    private static long openCaptureStart;
    /** Set by dropDuringNextGetObject. */
    private static boolean dropOnGetObject;

    static {
        propertyTypes.put(PtpipInitiator.PROPERTY_DATE_TIME, TYPE_STRING);
        propertyTypes.put(PtpipInitiator.PROPERTY_STILL_CAPTURE_MODE, TYPE_UINT16);
        propertyTypes.put(PtpipInitiator.PROPERTY_TIMELAPSE_NUMBER, TYPE_UINT32);
        propertyTypes.put(PtpipInitiator.PROPERTY_TIMELAPSE_INTERVAL, TYPE_UINT32);
        propertyTypes.put(PtpipInitiator.PROPERTY_AUDIO_VOLUME, TYPE_UINT32);
        propertyTypes.put(PtpipInitiator.PROPERTY_GPS_INFO, TYPE_STRING);
        propertyTypes.put(PtpipInitiator.PROPERTY_AUTO_POWER_OFF_DELAY, TYPE_UINT8);
        propertyTypes.put(PtpipInitiator.PROPERTY_SLEEP_DELAY, TYPE_UINT16);
        propertyTypes.put(PtpipInitiator.PROPERTY_WIFI_PASSWORD, TYPE_STRING);
        propertyTypes.put(PtpipInitiator.PROPERTY_CAPTURE_STATUS, TYPE_UINT8);
        reset();
    }

    /**
     * One file on the camera.
     */
    private static final class StoredObject {
        final String name;
        final int format;
        final byte[] data;
        final byte[] thumbnail;
        final String date;

        StoredObject(String name, int format, byte[] data, byte[] thumbnail, String date) {
            this.name = name;
            this.format = format;
            this.data = data;
            this.thumbnail = thumbnail;
            this.date = date;
        }
    }

    private CameraStandIn() {
    }

    /**
     * Starts both servers once. A copy of this class in another class loader that holds the
     * ports is stopped first; a port that another process holds is waited for, up to 3 minutes.
     */
    public static synchronized void start() {
        if (ptpServer != null) {
            return;
        }
        Object other = System.getProperties().get(STOP_KEY);
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        for (int attempt = 0; ; attempt++) {
            try {
                InetAddress loopback = InetAddress.getByName(HOST);
                ServerSocket server = new ServerSocket();
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(loopback, PTPIP_PORT));
                try {
                    httpServer = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
                } catch (IOException e) {
                    server.close();
                    throw e;
                }
                ptpServer = server;
                break;
            } catch (IOException e) {
                if (attempt >= 720) {
                    throw new IllegalStateException("camera stand-in cannot bind its ports", e);
                }
                pause(250);
            }
        }
        httpServer.createContext("/osc/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleHttp(exchange);
            }
        });
        httpServer.setExecutor(Executors.newCachedThreadPool(daemonThreads("camera-http")));
        httpServer.start();
        final ServerSocket server = ptpServer;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        Thread connection = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "camera-ptpip");
                        connection.setDaemon(true);
                        connection.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "camera-ptpip-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        stopper = new Runnable() {
            @Override
            public void run() {
                stop();
            }
        };
        System.getProperties().put(STOP_KEY, stopper);
    }

    /**
     * Stops both servers and drops every connection.
     */
    private static synchronized void stop() {
        if (ptpServer == null) {
            return;
        }
        try {
            ptpServer.close();
        } catch (IOException e) {
            // already closed
        }
        httpServer.stop(0);
        ptpServer = null;
        httpServer = null;
        dropConnections();
        if (System.getProperties().get(STOP_KEY) == stopper) {
            System.getProperties().remove(STOP_KEY);
        }
    }

    /**
     * Back to a fresh camera: default properties, three stored photos, clock never set, no
     * capture running, not busy; open connections are dropped.
     */
    public static synchronized void reset() {
        dropConnections();
        properties.clear();
        properties.put(PtpipInitiator.PROPERTY_DATE_TIME, "");
        properties.put(PtpipInitiator.PROPERTY_STILL_CAPTURE_MODE, 1L);
        properties.put(PtpipInitiator.PROPERTY_TIMELAPSE_NUMBER, 0L);
        properties.put(PtpipInitiator.PROPERTY_TIMELAPSE_INTERVAL, 8000L);
        properties.put(PtpipInitiator.PROPERTY_AUDIO_VOLUME, 50L);
        properties.put(PtpipInitiator.PROPERTY_GPS_INFO, "");
        properties.put(PtpipInitiator.PROPERTY_AUTO_POWER_OFF_DELAY, 10L);
        properties.put(PtpipInitiator.PROPERTY_SLEEP_DELAY, 300L);
        properties.put(PtpipInitiator.PROPERTY_WIFI_PASSWORD, SERIAL_NUMBER);
        properties.put(PtpipInitiator.PROPERTY_CAPTURE_STATUS, 0L);
        objects.clear();
        nextHandle = 1;
        nextFileNumber = 1;
        clock = null;
        busy = false;
        deviceVersion = DEVICE_VERSION;
        openCaptureTransactionId = -1;
        dropOnGetObject = false;
        for (int i = 0; i < 3; i++) {
            addPhoto();
        }
    }

    /**
     * @return The time the camera's clock was last set to, or null
     */
    public static synchronized Date getClock() {
        return clock;
    }

    /**
     * @return The property's value: a Long for numbers, a String for strings; null if unknown
     */
    public static synchronized Object getProperty(int code) {
        return properties.get(code);
    }

    /**
     * Sets a property as the camera itself would (no checks): a Number or a String.
     */
    public static synchronized void setProperty(int code, Object value) {
        properties.put(code, value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value);
    }

    /**
     * @return The stored files' names, oldest first
     */
    public static synchronized List<String> getObjectNames() {
        List<String> names = new ArrayList<String>();
        for (StoredObject object : objects.values()) {
            names.add(object.name);
        }
        return names;
    }

    /**
     * @return The bytes of the stored file of that name, or null
     */
    public static synchronized byte[] getObjectData(String name) {
        for (StoredObject object : objects.values()) {
            if (object.name.equals(name)) {
                return object.data;
            }
        }
        return null;
    }

    /**
     * Stores one more generated photo, as a shot would.
     *
     * @return Its handle
     */
    private static int addPhoto() {
        int number = nextFileNumber++;
        try {
            byte[] data = StandInJpeg.jpeg(IMAGE_WIDTH, IMAGE_HEIGHT, number, MANUFACTURER, MODEL);
            byte[] thumbnail = StandInJpeg.thumbnail(IMAGE_WIDTH / 4, IMAGE_HEIGHT / 4, number);
            return store(new StoredObject(fileName(number, "JPG"), PtpipInitiator.OBJECT_FORMAT_JPEG, data,
                    thumbnail, now()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * While busy, every operation but the session ones and GetDeviceInfo answers Device Busy.
     */
    public static synchronized void setBusy(boolean value) {
        busy = value;
    }

    /**
     * @return true while a time-lapse or a movie runs
     */
    public static synchronized boolean isCapturing() {
        return openCaptureTransactionId >= 0;
    }

    /**
     * The firmware version that GetDeviceInfo reports.
     */
    public static synchronized void setDeviceVersion(String version) {
        deviceVersion = version;
    }

    /**
     * Drops every PTP/IP connection, as when the camera goes out of range.
     */
    public static synchronized void dropConnections() {
        for (Socket socket : connections) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        connections.clear();
        eventStreams.clear();
    }

    /**
     * The camera goes out of range during the next GetObject: every PTP/IP connection drops
     * before the file is sent.
     */
    public static synchronized void dropDuringNextGetObject() {
        dropOnGetObject = true;
    }

    private static void serve(Socket socket) {
        synchronized (CameraStandIn.class) {
            connections.add(socket);
        }
        try {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            ByteBuffer init = readPacket(in);
            int type = init.getInt();
            if (type == 1) {
                int connectionNumber;
                synchronized (CameraStandIn.class) {
                    connectionNumber = nextConnectionNumber++;
                }
                byte[] name = (MODEL + "\0").getBytes(StandardCharsets.UTF_16LE);
                ByteBuffer ack = le(4 + 16 + name.length + 4);
                ack.putInt(connectionNumber).put(new byte[16]).put(name).putInt(0x00010000);
                writePacket(out, 2, ack.array());
                serveCommands(connectionNumber, in, out);
            } else {
                // Any first packet other than an Init Command Request is treated as an Init Event
                // Request without checking its type. The connection number it carries is used
                // unchecked, so an unknown number is still acknowledged. PTP/IP defines an Init
                // Fail packet for requests the responder refuses.
                int connectionNumber = init.getInt();
                synchronized (CameraStandIn.class) {
                    eventStreams.put(connectionNumber, out);
                }
                writePacket(out, 4, new byte[0]);
                // Nothing more is expected from the initiator; read until it closes.
                while (in.read() != -1) {
                    continue;
                }
            }
        } catch (IOException e) {
            // the initiator or dropConnections closed it
        } finally {
            synchronized (CameraStandIn.class) {
                connections.remove(socket);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static void serveCommands(int connectionNumber, DataInputStream in, OutputStream out) throws IOException {
        boolean sessionOpen = false;
        while (true) {
            ByteBuffer request = readPacket(in);
            // Only Operation Request packets are handled here. Every other type, Probe Request and
            // Cancel included, is dropped without an answer, whereas PTP/IP answers a Probe
            // Request with a Probe Response. Transaction IDs are never checked either, though PTP
            // defines an Invalid TransactionID response.
            if (request.getInt() != 6) {
                continue;
            }
            int dataPhase = request.getInt();
            int code = request.getShort() & 0xFFFF;
            int transactionId = request.getInt();
            int[] params = new int[request.remaining() / 4];
            for (int i = 0; i < params.length; i++) {
                params[i] = request.getInt();
            }
            byte[] dataOut = dataPhase == 2 ? readData(in) : null;
            Reply reply = new Reply();
            if (code == 0x1002) {
                if (sessionOpen) {
                    reply.code = SESSION_ALREADY_OPEN;
                } else {
                    sessionOpen = true;
                }
            } else if (code == 0x1003) {
                // CloseSession answers OK even when no session is open. In PTP only GetDeviceInfo
                // and OpenSession run outside a session, so CloseSession there gets Session Not
                // Open.
                sessionOpen = false;
            } else if (code != 0x1001 && !sessionOpen) {
                reply.code = SESSION_NOT_OPEN;
            } else {
                synchronized (CameraStandIn.class) {
                    operate(code, transactionId, params, dataOut, reply);
                }
            }
            if (reply.data != null) {
                writePacket(out, 9, le(12).putInt(transactionId).putLong(reply.data.length).array());
                int offset = 0;
                do {
                    int size = Math.min(65536, reply.data.length - offset);
                    boolean last = offset + size == reply.data.length;
                    ByteBuffer data = le(4 + size);
                    data.putInt(transactionId).put(reply.data, offset, size);
                    writePacket(out, last ? 12 : 10, data.array());
                    offset += size;
                } while (offset < reply.data.length);
            }
            writePacket(out, 7, le(6).putShort((short) reply.code).putInt(transactionId).array());
            if (!reply.events.isEmpty()) {
                OutputStream events;
                synchronized (CameraStandIn.class) {
                    events = eventStreams.get(connectionNumber);
                }
                if (events != null) {
                    for (int[] event : reply.events) {
                        ByteBuffer packet = le(10).putShort((short) event[0]).putInt(event[1]).putInt(event[2]);
                        synchronized (events) {
                            writePacket(events, 8, packet.array());
                        }
                    }
                }
            }
        }
    }

    /**
     * The outcome of one operation: response code, data-in phase and events to send after it.
     */
    private static final class Reply {
        int code = OK;
        byte[] data;
        final List<int[]> events = new ArrayList<int[]>();
    }

    private static void operate(int code, int transactionId, int[] params, byte[] dataOut, Reply reply) {
        boolean capturing = openCaptureTransactionId >= 0;
        if (busy && code != 0x1001) {
            reply.code = DEVICE_BUSY;
            return;
        }
        StoredObject object = params.length > 0 ? objects.get(params[0]) : null;
        if (code == 0x1009 && dropOnGetObject) {
            dropOnGetObject = false;
            dropConnections();
            return;
        }
        switch (code) {
            case 0x1001:
                reply.data = deviceInfo();
                break;
            case 0x1007:
                ByteArrayOutputStream handles = new ByteArrayOutputStream();
                // The StorageID, ObjectFormatCode and association parameters are ignored and every
                // stored object is listed. PTP narrows the list to the storage, format and
                // association given.
                for (int handle : objects.keySet()) {
                    handles.write(le(4).putInt(handle).array(), 0, 4);
                }
                ByteBuffer list = le(4 + handles.size()).putInt(objects.size()).put(handles.toByteArray());
                reply.data = list.array();
                break;
            case 0x1008:
            case 0x1009:
            case 0x100A:
                if (object == null) {
                    reply.code = INVALID_OBJECT_HANDLE;
                } else {
                    reply.data = code == 0x1008 ? objectInfo(object) : code == 0x1009 ? object.data : object.thumbnail;
                }
                break;
            case 0x100B:
                // DeleteObject accepts only one existing handle. 0xFFFFFFFF, which PTP defines as
                // deleting all objects, matches no entry and answers Invalid ObjectHandle here.
                // The format parameter is ignored.
                if (capturing) {
                    reply.code = DEVICE_BUSY;
                } else if (object == null) {
                    reply.code = INVALID_OBJECT_HANDLE;
                } else {
                    objects.remove(params[0]);
                }
                break;
            case 0x100E:
                if (capturing) {
                    reply.code = DEVICE_BUSY;
                } else {
                    // The StorageID and ObjectFormatCode parameters of InitiateCapture are ignored
                    // here. PTP uses them to choose where the capture is stored and in what
                    // format.
                    reply.events.add(new int[]{EVENT_OBJECT_ADDED, 0, addPhoto()});
                    reply.events.add(new int[]{EVENT_CAPTURE_COMPLETE, transactionId, 0});
                }
                break;
            case 0x101C:
                long mode = (Long) properties.get(PtpipInitiator.PROPERTY_STILL_CAPTURE_MODE);
                if (capturing) {
                    reply.code = DEVICE_BUSY;
                } else if (mode != 0 && mode != 3) {
                    // Open capture is a time-lapse or a movie only.
                    reply.code = GENERAL_ERROR;
                } else {
                    openCaptureTransactionId = transactionId;
                    openCaptureStart = System.nanoTime();
                    properties.put(PtpipInitiator.PROPERTY_CAPTURE_STATUS, 1L);
                }
                break;
            case 0x1018:
                if (!capturing) {
                    reply.code = CAPTURE_ALREADY_TERMINATED;
                } else {
                    terminateOpenCapture(reply);
                }
                break;
            case 0x1015:
                Object value = params.length > 0 ? properties.get(params[0]) : null;
                if (value == null) {
                    reply.code = DEVICE_PROP_NOT_SUPPORTED;
                } else {
                    reply.data = encode(propertyTypes.get(params[0]), value);
                }
                break;
            case 0x1016:
                if (params.length == 0 || !properties.containsKey(params[0]) || dataOut == null) {
                    reply.code = DEVICE_PROP_NOT_SUPPORTED;
                } else if (capturing) {
                    reply.code = DEVICE_BUSY;
                } else {
                    reply.code = setFromInitiator(params[0], dataOut);
                }
                break;
            default:
                reply.code = OPERATION_NOT_SUPPORTED;
                break;
        }
    }

    /**
     * A time-lapse leaves one photo per interval run (at least one, at most the time-lapse
     * number and MAX_TIMELAPSE_FRAMES); a movie leaves one short MP4.
     */
    private static void terminateOpenCapture(Reply reply) {
        long mode = (Long) properties.get(PtpipInitiator.PROPERTY_STILL_CAPTURE_MODE);
        if (mode == 3) {
            long interval = Math.max(1, (Long) properties.get(PtpipInitiator.PROPERTY_TIMELAPSE_INTERVAL));
            long number = (Long) properties.get(PtpipInitiator.PROPERTY_TIMELAPSE_NUMBER);
            long frames = 1 + (System.nanoTime() - openCaptureStart) / 1000000 / interval;
            frames = Math.min(frames, number == 0 ? MAX_TIMELAPSE_FRAMES : Math.min(number, MAX_TIMELAPSE_FRAMES));
            for (int i = 0; i < frames; i++) {
                reply.events.add(new int[]{EVENT_OBJECT_ADDED, 0, addPhoto()});
            }
        } else {
            int number = nextFileNumber++;
            try {
                byte[] thumbnail = StandInJpeg.thumbnail(IMAGE_WIDTH / 4, IMAGE_HEIGHT / 4, number);
                int handle = store(new StoredObject(fileName(number, "MP4"), PtpipInitiator.OBJECT_FORMAT_MOVIE,
                        movie(), thumbnail, now()));
                reply.events.add(new int[]{EVENT_OBJECT_ADDED, 0, handle});
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        reply.events.add(new int[]{EVENT_CAPTURE_COMPLETE, openCaptureTransactionId, 0});
        openCaptureTransactionId = -1;
        properties.put(PtpipInitiator.PROPERTY_CAPTURE_STATUS, 0L);
    }

    private static int setFromInitiator(int code, byte[] dataOut) {
        ByteBuffer data = ByteBuffer.wrap(dataOut).order(ByteOrder.LITTLE_ENDIAN);
        int type = propertyTypes.get(code);
        Object value;
        try {
            if (type == TYPE_STRING) {
                value = readString(data);
            } else if (type == TYPE_UINT8) {
                value = (long) (data.get() & 0xFF);
            } else if (type == TYPE_UINT16) {
                value = (long) (data.getShort() & 0xFFFF);
            } else {
                value = data.getInt() & 0xFFFFFFFFL;
            }
        } catch (RuntimeException e) {
            return INVALID_DEVICE_PROP_VALUE;
        }
        if (code == PtpipInitiator.PROPERTY_DATE_TIME) {
            try {
                clock = new SimpleDateFormat(PtpipInitiator.DATE_TIME_FORMAT, Locale.US).parse((String) value);
            } catch (ParseException e) {
                return INVALID_DEVICE_PROP_VALUE;
            }
        } else if (code == PtpipInitiator.PROPERTY_WIFI_PASSWORD) {
            int length = ((String) value).length();
            if (length < 8 || length > 63) {
                return INVALID_DEVICE_PROP_VALUE;
            }
        }
        // Apart from the clock and the Wi-Fi password, any value of the right width is stored as
        // sent. PTP responders answer Invalid DeviceProp Value for a value outside the property's
        // allowed range or list.
        properties.put(code, value);
        return OK;
    }

    private static byte[] deviceInfo() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, le(8).putShort((short) 100).putInt(0).putShort((short) 0).array());
        write(out, toPtpString(""));
        write(out, le(2).putShort((short) 0).array());
        write(out, uint16Array(0x1001, 0x1002, 0x1003, 0x1007, 0x1008, 0x1009, 0x100A, 0x100B, 0x100E,
                0x1015, 0x1016, 0x1018, 0x101C));
        write(out, uint16Array(EVENT_OBJECT_ADDED, EVENT_CAPTURE_COMPLETE));
        Integer[] codes = propertyTypes.keySet().toArray(new Integer[0]);
        int[] propertyCodes = new int[codes.length];
        for (int i = 0; i < codes.length; i++) {
            propertyCodes[i] = codes[i];
        }
        write(out, uint16Array(propertyCodes));
        write(out, uint16Array(PtpipInitiator.OBJECT_FORMAT_JPEG));
        write(out, uint16Array(PtpipInitiator.OBJECT_FORMAT_JPEG, PtpipInitiator.OBJECT_FORMAT_MOVIE));
        write(out, toPtpString(MANUFACTURER));
        write(out, toPtpString(MODEL));
        write(out, toPtpString(deviceVersion));
        write(out, toPtpString(SERIAL_NUMBER));
        return out.toByteArray();
    }

    private static byte[] objectInfo(StoredObject object) {
        boolean photo = object.format == PtpipInitiator.OBJECT_FORMAT_JPEG;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer fixed = le(52);
        fixed.putInt(STORAGE_ID).putShort((short) object.format).putShort((short) 0).putInt(object.data.length);
        fixed.putShort((short) THUMB_FORMAT_JFIF).putInt(object.thumbnail.length);
        fixed.putInt(IMAGE_WIDTH / 4).putInt(IMAGE_HEIGHT / 4).putInt(IMAGE_WIDTH).putInt(IMAGE_HEIGHT);
        fixed.putInt(photo ? 24 : 0).putInt(0).putShort((short) 0).putInt(0).putInt(0);
        write(out, fixed.array());
        write(out, toPtpString(object.name));
        write(out, toPtpString(object.date));
        write(out, toPtpString(object.date));
        write(out, toPtpString(""));
        return out.toByteArray();
    }

    private static void handleHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        int status = 200;
        String body;
        if ("/osc/info".equals(path) && "GET".equals(method)) {
            // Only manufacturer and model are returned. The Open Spherical Camera API's info also
            // carries fields such as serialNumber, firmwareVersion, endpoints and api.
            body = "{\"manufacturer\":\"" + MANUFACTURER + "\",\"model\":\"" + MODEL + "\"}";
        } else if ("/osc/commands/execute".equals(path) && "POST".equals(method)) {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String name = jsonString(request, "name");
            // camera.closeSession is answered done without reading any sessionId. In the Open
            // Spherical Camera API this command takes a sessionId parameter and answers an error
            // when it is missing or unknown.
            if ("camera.closeSession".equals(name)) {
                body = "{\"name\":\"camera.closeSession\",\"state\":\"done\"}";
            } else {
                status = 400;
                body = "{\"name\":\"" + (name == null ? "" : name) + "\",\"state\":\"error\",\"error\":"
                        + "{\"code\":\"unknownCommand\",\"message\":\"Command not supported\"}}";
            }
        } else {
            status = 404;
            body = "{\"error\":{\"code\":\"notFound\",\"message\":\"" + path + "\"}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String jsonString(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int store(StoredObject object) {
        int handle = nextHandle++;
        objects.put(handle, object);
        return handle;
    }

    private static String fileName(int number, String extension) {
        return String.format(Locale.US, "R%07d.%s", 10000 + number, extension);
    }

    /**
     * @return The camera's time, from its clock when set, as a PTP date string
     */
    private static String now() {
        return new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(clock != null ? clock : new Date());
    }

    /**
     * @return A short MP4: an ftyp box and a small mdat box
     */
    private static byte[] movie() {
        ByteBuffer movie = ByteBuffer.allocate(24 + 16).order(ByteOrder.BIG_ENDIAN);
        movie.putInt(24).put("ftyp".getBytes(StandardCharsets.US_ASCII)).put("isom".getBytes(StandardCharsets.US_ASCII));
        movie.putInt(0x200).put("isommp41".getBytes(StandardCharsets.US_ASCII));
        movie.putInt(16).put("mdat".getBytes(StandardCharsets.US_ASCII)).putLong(0);
        return movie.array();
    }

    private static byte[] encode(int type, Object value) {
        if (type == TYPE_STRING) {
            return toPtpString((String) value);
        }
        long number = (Long) value;
        if (type == TYPE_UINT8) {
            return new byte[]{(byte) number};
        } else if (type == TYPE_UINT16) {
            return le(2).putShort((short) number).array();
        }
        return le(4).putInt((int) number).array();
    }

    private static byte[] uint16Array(int... values) {
        ByteBuffer array = le(4 + values.length * 2).putInt(values.length);
        for (int value : values) {
            array.putShort((short) value);
        }
        return array.array();
    }

    private static byte[] toPtpString(String value) {
        if (value.isEmpty()) {
            return new byte[1];
        }
        // There is no length check. A value of 255 or more characters overflows the one-byte
        // count; for example, 255 characters give a count of 256, which is written as 0. PTP caps
        // strings at 255 characters including the terminator.
        ByteBuffer data = le(1 + (value.length() + 1) * 2).put((byte) (value.length() + 1));
        for (int i = 0; i < value.length(); i++) {
            data.putChar(value.charAt(i));
        }
        return data.array();
    }

    private static String readString(ByteBuffer data) {
        int count = data.get() & 0xFF;
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < count - 1; i++) {
            value.append(data.getChar());
        }
        return value.toString();
    }

    private static byte[] readData(DataInputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (true) {
            ByteBuffer packet = readPacket(in);
            int type = packet.getInt();
            if (type == 10 || type == 12) {
                packet.getInt();
                data.write(packet.array(), packet.position(), packet.remaining());
                if (type == 12) {
                    return data.toByteArray();
                }
            }
        }
    }

    private static ByteBuffer readPacket(DataInputStream in) throws IOException {
        byte[] header = new byte[4];
        in.readFully(header);
        int length = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (length < 8) {
            throw new IOException("bad packet length " + length);
        }
        byte[] packet = new byte[length - 4];
        in.readFully(packet);
        return ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void writePacket(OutputStream out, int type, byte[] payload) throws IOException {
        ByteBuffer packet = le(8 + payload.length);
        packet.putInt(8 + payload.length).putInt(type).put(payload);
        out.write(packet.array());
        out.flush();
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static java.util.concurrent.ThreadFactory daemonThreads(final String name) {
        return new java.util.concurrent.ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
