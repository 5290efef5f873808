package com.jalnevo.lib;

import com.jalnevo.entity.Photo;
import com.jalnevo.lib.ptpip.connector.PtpipConnector;
import com.jalnevo.lib.ptpip.entity.DeviceInfo;
import com.jalnevo.lib.ptpip.eventlistener.PtpipEventListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * PTP/IP initiator: the camera's operations and properties over the shared connection of
 * PtpipConnector. Creating one opens that connection when it is not open yet, so callers may
 * create one per task.
 */
public class PtpipInitiator {

    private static final int OPERATION_GET_DEVICE_INFO = 0x1001;
    private static final int OPERATION_GET_OBJECT_HANDLES = 0x1007;
    private static final int OPERATION_GET_OBJECT_INFO = 0x1008;
    private static final int OPERATION_GET_OBJECT = 0x1009;
    private static final int OPERATION_GET_THUMB = 0x100A;
    private static final int OPERATION_DELETE_OBJECT = 0x100B;
    private static final int OPERATION_INITIATE_CAPTURE = 0x100E;
    private static final int OPERATION_GET_DEVICE_PROP_VALUE = 0x1015;
    private static final int OPERATION_SET_DEVICE_PROP_VALUE = 0x1016;
    private static final int OPERATION_TERMINATE_OPEN_CAPTURE = 0x1018;
    private static final int OPERATION_INITIATE_OPEN_CAPTURE = 0x101C;

    /** DateTime, a string in DATE_TIME_FORMAT. */
    public static final int PROPERTY_DATE_TIME = 0x5011;
    /** StillCaptureMode, UINT16: 0 movie, 1 single, 3 time-lapse. */
    public static final int PROPERTY_STILL_CAPTURE_MODE = 0x5013;
    /** TimelapseNumber, UINT32: shots of a time-lapse, 0 until stopped. */
    public static final int PROPERTY_TIMELAPSE_NUMBER = 0x501A;
    /** TimelapseInterval, UINT32 milliseconds. */
    public static final int PROPERTY_TIMELAPSE_INTERVAL = 0x501B;
    /** AudioVolume, UINT32: the shutter volume. */
    public static final int PROPERTY_AUDIO_VOLUME = 0x502C;
    /** Vendor GPSInfo, a string "lat,lng,alt,yyyyMMddHHmmssZ,datum". */
    public static final int PROPERTY_GPS_INFO = 0xD801;
    /** Vendor auto power off delay, UINT8 minutes, 0 off. */
    public static final int PROPERTY_AUTO_POWER_OFF_DELAY = 0xD802;
    /** Vendor sleep delay, UINT16 seconds, 0 off. */
    public static final int PROPERTY_SLEEP_DELAY = 0xD803;
    /** Vendor Wi-Fi password of the camera's access point, a string. */
    public static final int PROPERTY_WIFI_PASSWORD = 0xD804;
    /** Vendor capture status, UINT8: 1 while a time-lapse or movie runs, else 0. */
    public static final int PROPERTY_CAPTURE_STATUS = 0xD808;

    public static final int OBJECT_FORMAT_JPEG = 0x3801;
    public static final int OBJECT_FORMAT_MOVIE = 0x300D;

    public static final String DATE_TIME_FORMAT = "yyyyMMdd'T'HHmmssZ";

    private static final int ALL_STORAGES = 0xFFFFFFFF;

    /**
     * How long initiateCapture waits for each event of the capture, in milliseconds.
     */
    private static final long CAPTURE_TIMEOUT = 30000;

    /**
     * Transaction ID of the running InitiateOpenCapture, or 0 when it was started elsewhere.
     */
    private static int openCaptureTransactionId;

    /**
     * @param socketFactory Factory of the network the camera is on
     * @param ipAddress     Camera address
     */
    public PtpipInitiator(javax.net.SocketFactory socketFactory, String ipAddress)
            throws IOException, ThetaException {
        PtpipConnector.connect(socketFactory, ipAddress);
    }

    /**
     * Closes the session and the shared connection.
     */
    public static void close() throws ThetaException {
        PtpipConnector.close();
    }

    /**
     * @param listener Listener of the event connection, or null for none
     */
    public static void setPtpipEventListener(PtpipEventListener listener) {
        PtpipConnector.setEventListener(listener);
    }

    public DeviceInfo getDeviceInfo() throws IOException, ThetaException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        PtpipConnector.transact(OPERATION_GET_DEVICE_INFO, new int[0], null, data);
        return new DeviceInfo(wrap(data.toByteArray()));
    }

    public void setTime(Date date) throws IOException, ThetaException {
        String value = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(date);
        setProperty(PROPERTY_DATE_TIME, PtpipConnector.toPtpString(value));
    }

    public short getStillCaptureMode() throws IOException, ThetaException {
        return getProperty(PROPERTY_STILL_CAPTURE_MODE).getShort();
    }

    public void setStillCaptureMode(short mode) throws IOException, ThetaException {
        setProperty(PROPERTY_STILL_CAPTURE_MODE, PtpipConnector.buffer(2).putShort(mode).array());
    }

    public short getCaptureStatus() throws IOException, ThetaException {
        return (short) (getProperty(PROPERTY_CAPTURE_STATUS).get() & 0xFF);
    }

    public int getTimeLapseNumber() throws IOException, ThetaException {
        return getProperty(PROPERTY_TIMELAPSE_NUMBER).getInt();
    }

    public void setTimeLapseNumber(int number) throws IOException, ThetaException {
        setProperty(PROPERTY_TIMELAPSE_NUMBER, PtpipConnector.buffer(4).putInt(number).array());
    }

    public int getTimeLapseInterval() throws IOException, ThetaException {
        return getProperty(PROPERTY_TIMELAPSE_INTERVAL).getInt();
    }

    public void setTimeLapseInterval(int milliseconds) throws IOException, ThetaException {
        setProperty(PROPERTY_TIMELAPSE_INTERVAL, PtpipConnector.buffer(4).putInt(milliseconds).array());
    }

    public int getShutterVolume() throws IOException, ThetaException {
        return getProperty(PROPERTY_AUDIO_VOLUME).getInt();
    }

    public void setShutterVolume(int volume) throws IOException, ThetaException {
        setProperty(PROPERTY_AUDIO_VOLUME, PtpipConnector.buffer(4).putInt(volume).array());
    }

    /**
     * @return Sleep delay in seconds, 0 for none
     */
    public int getSleepDelay() throws IOException, ThetaException {
        return getProperty(PROPERTY_SLEEP_DELAY).getShort() & 0xFFFF;
    }

    public void setSleepDelay(short seconds) throws IOException, ThetaException {
        setProperty(PROPERTY_SLEEP_DELAY, PtpipConnector.buffer(2).putShort(seconds).array());
    }

    public void setAutoPowerOffDelay(int minutes) throws IOException, ThetaException {
        setProperty(PROPERTY_AUTO_POWER_OFF_DELAY, new byte[]{(byte) minutes});
    }

    /**
     * @param gpsInfo For example "35.671190,139.764362,0.00m@20140101120000+0900,WGS84"
     */
    public void setGpsInfo(String gpsInfo) throws IOException, ThetaException {
        setProperty(PROPERTY_GPS_INFO, PtpipConnector.toPtpString(gpsInfo));
    }

    public void setWifiPassword(String password) throws IOException, ThetaException {
        setProperty(PROPERTY_WIFI_PASSWORD, PtpipConnector.toPtpString(password));
    }

    /**
     * Takes a still and waits for its ObjectAdded and CaptureComplete events.
     *
     * @return Handle of the new object
     * @throws ThetaException The capture was refused or did not complete in time
     */
    public int initiateCapture() throws IOException, ThetaException {
        PtpipConnector.clearEvents();
        int transactionId = PtpipConnector.transact(OPERATION_INITIATE_CAPTURE, new int[]{0, 0}, null, null)[0];
        int handle = 0;
        try {
            while (true) {
                int[] event = PtpipConnector.pollEvent(CAPTURE_TIMEOUT);
                if (event == null) {
                    throw new ThetaException(PtpipConnector.RESPONSE_GENERAL_ERROR, "capture did not complete");
                }
                if (event[0] == PtpipConnector.EVENT_OBJECT_ADDED) {
                    handle = event[2];
                } else if (event[0] == PtpipConnector.EVENT_CAPTURE_COMPLETE && event[1] == transactionId) {
                    return handle;
                }
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /**
     * Starts a time-lapse (mode 3) or a movie (mode 0); it runs until terminateOpenCapture.
     */
    public void initiateOpenCapture() throws IOException, ThetaException {
        openCaptureTransactionId = PtpipConnector.transact(OPERATION_INITIATE_OPEN_CAPTURE, new int[]{0, 0},
                null, null)[0];
    }

    public void terminateOpenCapture() throws IOException, ThetaException {
        PtpipConnector.transact(OPERATION_TERMINATE_OPEN_CAPTURE, new int[]{openCaptureTransactionId}, null, null);
        openCaptureTransactionId = 0;
    }

    /**
     * @return Handles of all objects of all storages
     */
    public int[] getObjectHandles() throws IOException, ThetaException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        PtpipConnector.transact(OPERATION_GET_OBJECT_HANDLES, new int[]{ALL_STORAGES, 0, 0}, null, data);
        ByteBuffer buffer = wrap(data.toByteArray());
        int[] handles = new int[buffer.getInt()];
        for (int i = 0; i < handles.length; i++) {
            handles[i] = buffer.getInt();
        }
        return handles;
    }

    /**
     * @return The ObjectInfo dataset, with the handle as photo ID
     */
    public Photo getObjectInfo(int handle) throws IOException, ThetaException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        PtpipConnector.transact(OPERATION_GET_OBJECT_INFO, new int[]{handle}, null, data);
        ByteBuffer info = wrap(data.toByteArray());
        Photo photo = new Photo();
        photo.setPhotoId(handle);
        photo.setStorageId(info.getInt());
        photo.setObjectFormat(info.getShort() & 0xFFFF);
        photo.setProtectionStatus(info.getShort() & 0xFFFF);
        photo.setObjectCompressedSize(info.getInt());
        photo.setThumbFormat(info.getShort() & 0xFFFF);
        photo.setThumbCompressedSize(info.getInt());
        photo.setThumbPixWidth(info.getInt());
        photo.setThumbPixHeight(info.getInt());
        photo.setImagePixWidth(info.getInt());
        photo.setImagePixHeight(info.getInt());
        photo.setImageBitDepth(info.getInt());
        photo.setParentObject(info.getInt());
        photo.setAssociationType(info.getShort() & 0xFFFF);
        photo.setAssociationDesc(info.getInt());
        photo.setSequenceNumber(info.getInt());
        photo.setFilename(PtpipConnector.readString(info));
        photo.setCaptureDate(PtpipConnector.readString(info));
        photo.setModificationDate(PtpipConnector.readString(info));
        photo.setKeywords(PtpipConnector.readString(info));
        return photo;
    }

    /**
     * @return The object's JPEG thumbnail
     */
    public byte[] getThumb(int handle) throws IOException, ThetaException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        PtpipConnector.transact(OPERATION_GET_THUMB, new int[]{handle}, null, data);
        return data.toByteArray();
    }

    /**
     * Writes the object's file into out.
     */
    public void getObject(int handle, OutputStream out) throws IOException, ThetaException {
        PtpipConnector.transact(OPERATION_GET_OBJECT, new int[]{handle}, null, out);
    }

    public void deleteObject(int handle) throws IOException, ThetaException {
        PtpipConnector.transact(OPERATION_DELETE_OBJECT, new int[]{handle, 0}, null, null);
    }

    private ByteBuffer getProperty(int propertyCode) throws IOException, ThetaException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        PtpipConnector.transact(OPERATION_GET_DEVICE_PROP_VALUE, new int[]{propertyCode}, null, data);
        return wrap(data.toByteArray());
    }

    private void setProperty(int propertyCode, byte[] value) throws IOException, ThetaException {
        PtpipConnector.transact(OPERATION_SET_DEVICE_PROP_VALUE, new int[]{propertyCode}, value, null);
    }

    private static ByteBuffer wrap(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }
}
