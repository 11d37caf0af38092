package com.brabevel.core.geometry

/**
 * Possible geometry types.
 */
enum class GeometryType {

    /**
     * A latitude / longitude point.
     */
    Point,

    /**
     * A polygon that may or may not contain holes.
     */
    Polygon,

    /**
     * A collection of polygons.
     */
    MultiPolygon,

    /**
     * A circle that is defined by a center [GeoPoint] and a radius.
     */
    Circle
}
