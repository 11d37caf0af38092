package com.brabevel.core.positioning.model;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a bounding box with latitude and longitude coordinates representing the smallest bounding rectangle.
 */
public class BoundingBox {

    /**
     * All four bounds are fixed at construction and never checked against each other, so nothing
     * ensures north is above south or that east lies east of west.
     */
    private final double northLatitude;
    private final double eastLongitude;
    private final double southLatitude;
    private final double westLongitude;

    /**
     * Constructs a new BoundingBox with the provided north latitude, east longitude, south latitude, and west longitude.
     * @param northLatitude the north latitude coordinate
     * @param eastLongitude the east longitude coordinate
     * @param southLatitude the south latitude coordinate
     * @param westLongitude the west longitude coordinate
     */
    public BoundingBox(double northLatitude, double eastLongitude, double southLatitude, double westLongitude) {
        // Values are stored as given, with no range check or normalisation of latitude or
        // longitude.
        this.northLatitude = northLatitude;
        this.eastLongitude = eastLongitude;
        this.southLatitude = southLatitude;
        this.westLongitude = westLongitude;
    }

    /**
     * The north latitude of the bounding box.
     * @return the north latitude
     */
    public double getNorthLatitude() {
        return northLatitude;
    }

    /**
     * The east longitude of the bounding box.
     * @return the east longitude
     */
    public double getEastLongitude() {
        return eastLongitude;
    }

    /**
     * The south latitude of the bounding box.
     * @return the south latitude
     */
    public double getSouthLatitude() {
        return southLatitude;
    }

    /**
     * The west longitude of the bounding box.
     * @return the west longitude
     */
    public double getWestLongitude() {
        return westLongitude;
    }

    @Override
    public @NotNull String toString() {
        // The output labels each bound by name, always in the order north, east, south, west.
        return "North Latitude: " + getNorthLatitude() +
                ", East Longitude: " + getEastLongitude() +
                ", South Latitude: " + getSouthLatitude() +
                ", West Longitude: " + getWestLongitude();
    }

}
