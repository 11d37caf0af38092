package com.brabevel.core.management.models

import com.brabevel.core.util.JniAccess
import java.util.EnumMap

/**
 * What the native core is built from. Native reads the fields directly.
 */
@JniAccess
class PointrParams(
    @JvmField val certificateLocation: String,
    @JvmField val environment: PointrEnvironment,
    @JvmField val filesDirectory: String,
    @JvmField val libVersion: String,
    @JvmField val deviceModel: String,
    @JvmField val osName: String,
    @JvmField val osVersion: String,
    @JvmField val manufacturer: String,
    @JvmField val deviceId: String,
    @JvmField val licenseKeyMap: EnumMap<PointrEnvironment, String>
)
