package com.jalnevo.lib.ptpip.entity;

import com.jalnevo.lib.ptpip.connector.PtpipConnector;

import java.nio.ByteBuffer;

/**
 * The DeviceInfo dataset of GetDeviceInfo. Only the strings at its end are kept; the lists of
 * supported operations, events, properties and formats are skipped.
 */
public class DeviceInfo {

    private final String model;
    private final String deviceVersion;
    private final String serialNumber;

    /**
     * @param data Dataset in little-endian order
     */
    public DeviceInfo(ByteBuffer data) {
        data.getShort(); // StandardVersion
        data.getInt(); // VendorExtensionID
        data.getShort(); // VendorExtensionVersion
        PtpipConnector.readString(data); // VendorExtensionDesc
        data.getShort(); // FunctionalMode
        for (int i = 0; i < 5; i++) {
            // OperationsSupported, EventsSupported, DevicePropertiesSupported, CaptureFormats,
            // ImageFormats: each a UINT16 array with a UINT32 count
            int count = data.getInt();
            data.position(data.position() + count * 2);
        }
        PtpipConnector.readString(data); // Manufacturer
        model = PtpipConnector.readString(data);
        deviceVersion = PtpipConnector.readString(data);
        serialNumber = PtpipConnector.readString(data);
    }

    public String getModel() {
        return model;
    }

    /**
     * @return Firmware version, for example "01.42"
     */
    public String getDeviceVersion() {
        return deviceVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
