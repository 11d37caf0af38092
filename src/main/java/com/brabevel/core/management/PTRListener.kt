package com.brabevel.core.management

/**
 * Marker for every listener that the SDK and the map widget advertise to.
 */
interface PTRListener
