package com.jalnevo.entity;

import android.util.Log;

import com.jalnevo.ThetaApplicationException;

/**
 * Check for whether if THETA has specified firm version.
 */
public class FirmVersion {
    //Minimum firm versions for features.
    private static final String FIRMVERSION_0121 = "01.21";
    private static final String FIRMVERSION_0131 = "01.31";

    //Firmware version number block count.
    private static final int FIRMVERSION_BLOCK_COUNT = 2;

    //Firmware version number separator.
    private static final String FIRMVERSION_SEPARATOR = "\\.";

    private static final String MODEL_M15 = "RICOH THETA m15";

    private String model;
    private String firmVersion;

    /**
     * Firm version given.
     *
     * @param model Model.
     * @param firmVersion Firm version.
     */
    public FirmVersion(final String model, final String firmVersion) {
        this.model = model;
        this.firmVersion = firmVersion;
    }

    /**
     * Whether if capture settings can be set by firm version.
     * Firm versions under 01.21 does not support.
     * @return true if capture setting is supported by given firm version.
     * false if capture setting is not supported by given firm version.
     * @throws ThetaApplicationException Firm version format is invalid.
     */
    public boolean canSetCaptureSettings() throws ThetaApplicationException {
        // For example, "01.20" is under "01.21" so this returns false, while "01.21" itself
        // returns true.
        return !isFirmUnder(FIRMVERSION_0121);
    }

    /**
     * Whether if the WiFi password of THETA can be changed.
     * M15 can change password from initial firm version.
     * For other model, firm versions under 01.31 does not support.
     * @return true if the WiFi password of THETA can be changed.
     * false if the WiFi password of THETA cannot be changed.
     * @throws ThetaApplicationException Firm version format is invalid.
     */
    public boolean canChangeWifiPassword() throws ThetaApplicationException {
        // Model match is exact and case-sensitive. Any other model string needs firm version 01.31
        // or later.
        return MODEL_M15.equals(model) || !isFirmUnder(FIRMVERSION_0131);
    }

    /**
     * Whether if THETA firm version is under the given firm version.
     * @param comparedFirmVersion Firm version to compare
     * @return true if THETA firm version is under the given firm version.
     * false if THETA firm version is not under the given firm version.
     * @throws ThetaApplicationException Firm version format is invalid.
     */
    private boolean isFirmUnder(final String comparedFirmVersion) throws ThetaApplicationException {
        boolean ret = false;

        // Throws NullPointerException if firmVersion is null. Splitting on a regex dot turns
        // "01.21" into ["01", "21"].
        String[] firmVersionValues = this.firmVersion.split(FIRMVERSION_SEPARATOR);
        String[] comparedFirmVersionValues = comparedFirmVersion.split(FIRMVERSION_SEPARATOR);

        // Exactly two blocks are required. "01.21.1" or "0121" is rejected instead of being partly
        // compared.
        if (FIRMVERSION_BLOCK_COUNT != firmVersionValues.length
            || FIRMVERSION_BLOCK_COUNT != comparedFirmVersionValues.length) {
            //THETA version format is invalid.
            throw new ThetaApplicationException("Version format is invalid");
        }

        // Blocks compare as numbers, not text. "1.31" equals "01.31", and "01.4" is under "01.31"
        // because 4 < 31.
        for (int i = 0; FIRMVERSION_BLOCK_COUNT > i; i++) {
            try {
                int firmVersion = Integer.parseInt(firmVersionValues[i]);
                int comparedVersion = Integer.parseInt(comparedFirmVersionValues[i]);
                if (firmVersion == comparedVersion) {
                    //Firm version whether under or not can not be determined.
                    //Check the next block.
                    continue;
                }

                // The first differing block decides the result. Equal versions leave ret false,
                // meaning not under.
                if ((firmVersion < comparedVersion)) {
                    //THETA firm version is lower than the given version.
                    ret = true;
                    break;
                } else {
                    //THETA firm version is higher than the given version.
                    break;
                }
            } catch (NumberFormatException e) {
                // A non-numeric block such as "01.2a" ends here and is rethrown as
                // ThetaApplicationException.
                Log.e("FirmVersion", "Failed to parse firmverion.", e);
                throw new ThetaApplicationException(e);
            }
        }

        return ret;
    }
}
