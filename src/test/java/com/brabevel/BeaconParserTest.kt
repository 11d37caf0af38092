/*
 * Checks BeaconParser.parseBeacon against iBeacon frames that frame builds byte by byte: the
 * dashed UUID, the major and minor read as signed 16-bit values, and the optional measured-power
 * byte. It also checks that parseBeacon returns null when the header starts too far in or the
 * frame is cut short. Every frame carries the same UUID, so only the prefix and the numbers vary.
 */
package com.brabevel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BeaconParserTest {

    /** An iBeacon frame: [prefix] 4C 00 02 15, 16 bytes of UUID, major, minor, measured power. */
    private fun frame(prefix: Int, major: Int, minor: Int, power: Int?): ByteArray {
        val uuid = "E2C56DB5DFFB48D2B060D0F5A71096E0".chunked(2).map { it.toInt(16).toByte() }
        val bytes = List(prefix) { 0x02.toByte() } + listOf(0x4C, 0x00, 0x02, 0x15).map { it.toByte() } + uuid +
            listOf(major shr 8, major and 0xFF, minor shr 8, minor and 0xFF).map { it.toByte() } +
            listOfNotNull(power?.toByte())
        return bytes.toByteArray()
    }

    @Test
    fun parsesAnIBeaconFrame() {
        // The frame has 2 filler bytes before the header and is 26 bytes long.
        val parsed = BeaconParser.parseBeacon(frame(2, 0x0102, 0xFFFE, 0xC5))!!
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", parsed["kPTRUuidKey"])
        assertEquals(258.toShort(), parsed["kPTRMajorKey"])
        // 0xFFFE is written as the bytes FF FE, which read as a signed short give -2. Power 0xC5
        // (197) as a byte is -59, and it comes back as an Int.
        assertEquals((-2).toShort(), parsed["kPTRMinorKey"])
        assertEquals(-59, parsed["kMeasuredPower"])
    }

    @Test
    fun rejectsFramesWithoutHeaderOrTooShort() {
        // With the header starting at offset 6, parseBeacon returns null.
        assertNull(BeaconParser.parseBeacon(frame(6, 1, 1, -59)))
        // frame(0, 1, 1, null) is 24 bytes. copyOf(23) drops the minor's low byte, and that frame
        // is rejected, while the full 24 bytes below still parse.
        assertNull(BeaconParser.parseBeacon(frame(0, 1, 1, null).copyOf(23)))
        val withoutPower = BeaconParser.parseBeacon(frame(0, 1, 1, null))!!
        assertFalse(withoutPower.containsKey("kMeasuredPower"))
    }
}
