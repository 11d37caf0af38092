/*
 * Checks that site data arrives only after the licence check opens, in a fixed order of listener
 * events. It also checks that sites, buildings, levels and beacons resolve by string and numeric
 * identifiers. The data listener appends to a shared event list that the test reads after
 * waitUntilDone.
 */
package com.brabevel.core.site

import com.brabevel.TestCore
import com.brabevel.core.management.DataManager
import com.brabevel.core.management.models.DataType
import com.brabevel.core.management.models.ErrorMessage
import com.brabevel.core.management.models.Site
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.core.NativeCore
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SiteDataTest {
    @After
    fun tearDown() = TestCore.reset()

    /**
     * Thread-safe, because the listener is called while the data manager works, and the test
     * thread reads the list only after waiting.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val dataListener = object : DataManager.Listener {
        override fun onDataManagerStartDataManagementForSite(site: Site, isOnlineData: Boolean) { events += "start ${site.internalIdentifier}" }
        override fun onDataManagerCompleteAllForSite(site: Site, isSuccessful: Boolean, isOnlineData: Boolean, errors: List<ErrorMessage>?) { events += "complete $isSuccessful" }
        override fun onDataManagerBeginProcessingDataForSite(site: Site, dataType: DataType?, isOnlineData: Boolean) { events += "begin $dataType" }
        // End events are not recorded, so the expected list holds only the begin entries.
        override fun onDataManagerEndProcessingDataForSite(site: Site, dataType: DataType?, isOnlineData: Boolean, isSuccessful: Boolean, errors: List<ErrorMessage>?) {}
        override fun onDataManagerReadyForSite(site: Site) { events += "ready ${site.title}" }
    }

    @Test
    fun siteDataLoadsOnlyBehindTheLicenceCheck() {
        val pointr = TestCore.with()
        pointr.start()
        pointr.dataManager!!.addListener(dataListener)
        // Site 1's POI data must still be missing after 0.2 seconds, since the licence check has
        // not begun.
        assertFalse(pointr.waitUntil(setOf(1), setOf(DataType.POI), 0.2))
        NativeCore.beginBehindLicenceCheckForTest()
        assertTrue(pointr.waitUntil(setOf(1), setOf(DataType.POI, DataType.GRAPH), 5.0))
        val dataManager = pointr.dataManager!!
        // waitUntil returns once POI and GRAPH are in, but the run may continue, so the test waits
        // for it to finish before checking isRunning.
        dataManager.waitUntilDone()
        assertFalse(dataManager.isRunning())
        val site = pointr.siteManager!!.getSite(1)!!
        assertTrue(dataManager.isSiteContentReady(site))
        // Drops the events of the first load so that only the reload is compared.
        events.clear()
        dataManager.loadDataForSite(site)
        dataManager.waitUntilDone()
        // The expected order is start, then one begin per DataType in declaration order, then a
        // successful complete, then ready with the site title.
        assertEquals(listOf("start 1") + DataType.values().map { "begin $it" } + listOf("complete true", "ready Example Campus"), events)
    }

    @Test
    fun sitesBuildingsAndBeaconsAreLookedUp() {
        val pointr = TestCore.running()
        val sites = pointr.siteManager!!
        val site = sites.sites.single()
        assertEquals(site, sites.getSite("example-campus"))
        assertEquals(listOf("North Hall", "South Hall", "Campus Grounds"), site.buildings.map { it.displayableTitle })
        val north = sites.getBuilding("north-hall")!!
        // The same building comes back by its string identifier and by its numeric one, 10.
        assertEquals(north, sites.getBuilding(10))
        assertEquals(listOf("Ground Floor", "First Floor", "Second Floor"), north.levels.map { it.title })
        assertEquals(north.levels[0], north.defaultLevel)
        assertEquals(site, north.site)
        // The outdoor building is reached directly, with internal identifier 30.
        assertEquals(30, sites.outdoorBuilding!!.internalIdentifier)
        assertNull(sites.getBuilding(99))
        // Arguments 1, 10, 1 give exactly one beacon, and its location is on North Hall's second
        // level.
        val beacon = sites.getMappedBeacons(1, 10, 1)!!.single()
        assertEquals(north.levels[1], beacon.location.level)
        // A lookup with no mapped beacons gives null, not an empty list.
        assertNull(sites.getMappedBeacons(1, 30, 0))
        var changes = 0
        sites.addListener(object : SiteManager.Listener {
            override fun onSiteManagerDataChanged() { changes++ }
        })
        pointr.dataManager!!.loadDataForSite(site)
        pointr.dataManager!!.waitUntilDone()
        // A reload tells the site listener exactly once, not once per data type.
        assertEquals(1, changes)
    }
}
