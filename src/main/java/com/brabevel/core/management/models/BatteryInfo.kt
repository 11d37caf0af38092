package com.brabevel.core.management.models

/**
 * One battery reading. chargingState is the plug code: 0 unknown, 1 unplugged, 2 AC, 3 USB,
 * 4 wireless. batteryLevel is the charge as a fraction.
 */
class BatteryInfo(val chargingState: Int, val batteryLevel: Float)
