/*
 * Checks that KeyValueStore round-trips strings, longs, doubles, booleans and a data-class object
 * on an SDK that was built but never started. It also checks the answers for a deleted key and for
 * a key that now holds a different type.
 */
package com.brabevel.core.db

import com.brabevel.TestCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyValueStoreTest {
    @After
    fun tearDown() = TestCore.reset()

    /**
     * Being a data class gives field-wise equality, so the object read back can be compared with a
     * fresh instance.
     */
    data class Favourite(val poiId: String, val visits: Int)

    @Test
    fun typedValuesAndObjectsAreStoredWhileOff() {
        val store = TestCore.with().keyValueStore
        store.putString("name", "Ada")
        store.putLong("count", 42L)
        store.putDouble("ratio", 0.25)
        store.putBoolean("seen", true)
        store.putObject("favourite", Favourite("poi-coffee", 3), Favourite::class.java)
        assertEquals("Ada", store.getString("name"))
        assertEquals(42L, store.getLong("count"))
        assertEquals(0.25, store.getDouble("ratio"), 0.0)
        assertTrue(store.getBoolean("seen"))
        assertEquals(Favourite("poi-coffee", 3), store.getObject("favourite", Favourite::class.java))
        store.deleteValue("name")
        assertNull(store.getString("name"))
        // A deleted key reads as null for strings and as INVALID_LONG for longs; neither read
        // throws.
        assertEquals(KeyValueStore.INVALID_LONG, store.getLong("name"))
        // After "count" is overwritten with a string, getLong answers INVALID_LONG, so a type
        // mismatch reads the same as an absent value.
        store.putString("count", "many")
        assertEquals(KeyValueStore.INVALID_LONG, store.getLong("count"))
    }
}
