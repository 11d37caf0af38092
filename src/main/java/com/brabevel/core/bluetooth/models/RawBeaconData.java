/*
 * Holds one beacon reading in final fields, filled only through the nested Builder because the
 * constructor is private. Callers chain setters, each returning the same Builder, then call build,
 * which copies the current values into a new instance; later setter calls leave built instances
 * unchanged.
 */
package com.brabevel.core.bluetooth.models;

import com.brabevel.core.util.JniAccess;

import java.util.Map;

@JniAccess
public class RawBeaconData {
    /**
     * Stored as short, so only -32768 through 32767 fit.
     */
    private final short major;
    private final short minor;
    private final String uuid;
    private final int rssi;
    private final Map<String, String> advertisementData;
    private final long timestamp;

    private RawBeaconData(short major, short minor, String uuid, int rssi, Map<String, String> advertisementData, long timestamp) {
        this.major = major;
        this.minor = minor;
        this.uuid = uuid;
        this.rssi = rssi;
        this.advertisementData = advertisementData;
        this.timestamp = timestamp;
    }

    public short getMajor() {
        return major;
    }

    public short getMinor() {
        return minor;
    }

    public String getUuid() {
        return uuid;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Returns the same map reference given to the Builder, not a copy.
     */
    public Map<String, String> getAdvertisementData() {
        return advertisementData;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public static final class Builder {
        private short major;
        private short minor;
        private String uuid;
        private int rssi;
        /**
         * Raw Map type; build passes it to the Map<String, String> parameter unchecked, so entry
         * types are not verified.
         */
        private Map advertisementData;
        private long timestamp;

        public Builder setMajor(short major) {
            this.major = major;

            return this;
        }

        public Builder setMinor(short minor) {
            this.minor = minor;

            return this;
        }

        public Builder setUuid(String uuid) {
            this.uuid = uuid;

            return this;
        }

        public Builder setRssi(int rssi) {
            this.rssi = rssi;

            return this;
        }

        public Builder setAdvertisementData(Map advertisementData) {
            this.advertisementData = advertisementData;

            return this;
        }

        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;

            return this;
        }

        /**
         * Setters never called leave defaults: zero for numbers, null for uuid and
         * advertisementData.
         */
        public RawBeaconData build() {
            return new RawBeaconData(major, minor, uuid, rssi, advertisementData, timestamp);
        }
    }

}
