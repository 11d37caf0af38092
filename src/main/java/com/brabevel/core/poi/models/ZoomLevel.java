/*
 * Three zoom levels, each carrying its lowercase name, with lookup by ordinal position.
 */
package com.brabevel.core.poi.models;

public enum ZoomLevel {
    out("out"),
    mid("mid"),
    in("in");

    private final String zoomLevel;

    ZoomLevel(String zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public static ZoomLevel fromOrdinal(int n) {
        for (ZoomLevel zoomLevel: ZoomLevel.values()) {
            if (zoomLevel.ordinal() == n) {
                return zoomLevel;
            }
        }
        // Any ordinal outside 0 to 2, including negatives, falls back to out.
        return out;
    }

    public String getName() {
        return this.zoomLevel;
    }
}
