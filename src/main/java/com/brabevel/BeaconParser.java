/*
 * Parses a BLE scan record as an iBeacon advertisement and returns its fields in a map keyed by
 * string constants. It returns null when no header appears in the first six positions or when the
 * record is too short for the 24-byte block of header, UUID, major and minor. Measured power and a
 * later block of name, firmware, battery and tx power are added only when the record reaches that
 * far. Each missing part is logged instead of failing the parse.
 */
package com.brabevel;

import androidx.annotation.Nullable;

import com.brabevel.core.nativecore.wrappers.Plog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BeaconParser {

    @Nullable
    public static Map parseBeacon(byte[] scanRecord) {

        boolean iBeaconHeaderFound = false;

        HashMap parsedValues = new HashMap<>();

        int startByte;

        // Search the first bytes for the iBeacon header (0x4C 0x00 0x02 0x15)
        for (startByte = 0; startByte <= 5 && startByte + 3 < scanRecord.length; startByte++) {
            // The bound startByte + 3 < length keeps the four reads in range, and the break leaves
            // startByte at the header's first byte.
            if ((scanRecord[startByte] & 0xff) == 0x4c &&
                    (scanRecord[startByte + 1] & 0xff) == 0 &&
                    (scanRecord[startByte + 2] & 0xff) == 2 &&
                    (scanRecord[startByte + 3] & 0xff) == 21) {
                iBeaconHeaderFound = true;
                break;
            }
        }

        if (!iBeaconHeaderFound) {
            return null;
        }

        // Header (4) + UUID (16) + major (2) + minor (2) = 24 bytes from startByte, so a header at
        // position 2 needs a record of at least 26 bytes.
        if (startByte + 24 > scanRecord.length) {
            Plog.w("Scan record is too short to contain an iBeacon payload");
            return null;
        }

        int beaconPayloadStartIndex = startByte;

        short major;
        short minor;
        byte[] uuid;

        // These are big-endian 16-bit values, and the short cast makes anything from 0x8000 up
        // negative: bytes 0x01 0x02 give 258, but 0xFF 0xFF gives -1.
        major = (short) (((scanRecord[beaconPayloadStartIndex + 20] & 0xff) << 8) | (scanRecord[beaconPayloadStartIndex + 21] & 0xff));
        minor = (short) (((scanRecord[beaconPayloadStartIndex + 22] & 0xff) << 8) | (scanRecord[beaconPayloadStartIndex + 23] & 0xff));

        // extract the 16 bytes following the header as beaconUUID
        uuid = new byte[16];
        System.arraycopy(scanRecord, 4 + beaconPayloadStartIndex, uuid, 0, 16);

        final String beaconUUID = toHex(uuid);

        parsedValues.put("kPTRMajorKey", major);
        parsedValues.put("kPTRMinorKey", minor);

        // Format the UUID as an uppercase 8-4-4-4-12 string
        parsedValues.put("kPTRUuidKey", (
                beaconUUID.substring(0, 8) +
                        "-" +
                        beaconUUID.substring(8, 12) +
                        "-" +
                        beaconUUID.substring(12, 16) +
                        "-" +
                        beaconUUID.substring(16, 20) +
                        "-" +
                        beaconUUID.substring(20, 32)).toUpperCase());

        if (beaconPayloadStartIndex + 24 < scanRecord.length) {
            // The byte is read as signed, so 0xC5 becomes -59.
            int measuredPower = scanRecord[beaconPayloadStartIndex + 24];
            parsedValues.put("kMeasuredPower", measuredPower);
        } else {
            Plog.w("Can't extract the measured power value for beacon");
        }

        // copyOfRange pads with zeros past the end of the record, so this window is always 32
        // bytes, even for a record exactly 30 long; shorter records get an empty array.
        byte[] maintenanceData = scanRecord.length >= 30 ? Arrays.copyOfRange(scanRecord, 30, 62) : new byte[0];
        // The first window byte plus 3 gives the tx power position, e.g. 5 gives index 8; an empty
        // window or a byte of -4 or less yields an index that the check below rejects.
        int txPowerIndex = maintenanceData.length > 0 ? maintenanceData[0] + 3 : -1;

        if (txPowerIndex < 0 || txPowerIndex >= maintenanceData.length) {
            Plog.w("Packet layout does not match expected layout. Cannot get maintenance data for this beacon");
        } else {
            String txPower = Integer.toString(maintenanceData[txPowerIndex]);

            // From here maintenanceData is the 8 bytes at window positions 21 to 28, which are
            // scanRecord indices 51 to 58.
            maintenanceData = Arrays.copyOfRange(maintenanceData, 21, 29);
            byte[] uniqueName = Arrays.copyOfRange(maintenanceData, 0, 4);
            byte[] firmware = Arrays.copyOfRange(maintenanceData, 4, 6);
            byte[] battery = Arrays.copyOfRange(maintenanceData, 6, 7);

            // Fields that are all zero, including zero padding past the record end, are left out
            // of the map.
            if (!isAllZero(uniqueName)) {
                parsedValues.put("kPTRUniqueNameKey", new String(uniqueName, StandardCharsets.UTF_8));
            }

            if (!isAllZero(firmware)) {
                parsedValues.put("kPTRFirmwareKey", new String(firmware, StandardCharsets.UTF_8));
            }

            if (!isAllZero(battery)) {
                // The battery byte is stored as its two-digit hex string only when that hex reads
                // as 0 to 100, e.g. 0x32 gives "32", which parses to 50 and is kept.
                String batteryHex = toHex(battery);
                try {
                    int batteryInt = Integer.parseInt(batteryHex, 16);
                    if (batteryInt <= 100 && batteryInt >= 0) {
                        parsedValues.put("kPTRBatteryKey", batteryHex);
                    }
                } catch (NumberFormatException ex) {
                    Plog.w("Could not convert battery: " + batteryHex);
                }
            }

            parsedValues.put("kPTRTxPowerKey", txPower);
        }
        return parsedValues;
    }

    /**
     * Returns true for an empty array, since the loop never runs.
     */
    public static boolean isAllZero(byte[] array) {
        for (byte b : array) {
            if (b != 0)
                return false;
        }
        return true;
    }

    private final static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Writes two lowercase digits per byte, high nibble first, e.g. {0x0A, 0xFF} gives "0aff";
     * masking with 0xFF keeps negative bytes from indexing out of range.
     */
    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            chars[j * 2] = HEX_DIGITS[v >>> 4];
            chars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(chars);
    }

}
