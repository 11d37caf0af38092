package com.brabevel.core.management.models

import java.util.EnumMap

/**
 * The licence keys handed to the native core, one per environment.
 */
class LicenseKeyMap(val licenseKeyMap: EnumMap<PointrEnvironment, String>)
