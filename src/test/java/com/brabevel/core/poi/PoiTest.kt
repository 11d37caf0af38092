/*
 * Checks how the POI manager filters, sorts and searches the site's POIs by site, building, level,
 * type and name, and that reloading a site's data notifies its listeners. Both tests start a
 * running core from TestCore and look POIs up by identifier. The reset after each test keeps a
 * position set by moveTo out of the next one, which matters because the position-sorted query's
 * first result depends on it.
 */
package com.brabevel.core.poi

import com.brabevel.TestCore
import com.brabevel.core.management.PoiManager
import com.brabevel.core.management.models.Site
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PoiTest {
    @After
    fun tearDown() = TestCore.reset()

    @Test
    fun poisAreQueriedByPlaceTypeNameAndIdentifier() {
        val pointr = TestCore.running()
        val pois = pointr.poiManager!!
        val site = pointr.siteManager!!.getSite(1)!!
        val north = pointr.siteManager!!.getBuilding(10)!!
        // The expected name lists here are in alphabetical order.
        assertEquals(14, pois.getPois(site)!!.poiList.size)
        assertEquals(listOf("Coffee Corner", "Roof Terrace Cafe"), pois.getPois(north, listOf("cafe"))!!.poiList.map { it.name })
        assertEquals(listOf("Meeting Room Ada", "Meeting Room Grace", "Toilets"), pois.getPois(north.levels[1])!!.poiList.map { it.name })
        // The lowercase query still matches three POIs named Toilets, so the expected count relies
        // on a case-insensitive match.
        assertEquals(3, pois.getPoisWithName(site, "toilets")!!.poiList.size)
        val coffee = TestCore.poi(pointr, "poi-coffee")
        assertEquals("Mo-Fr 07:30-17:00; Sa 09:00-13:00", coffee.extraData["Opening Times"])
        assertEquals(north.levels[0], coffee.location.level)
        // Every type present on the site, sorted and listed once even though several POIs share a
        // type.
        assertEquals(listOf("cafe", "entrance", "info-desk", "lecture-hall", "library", "meeting-room", "shop", "toilet"), pois.getAllPoiTypes(site))
        // The true flag makes the order depend on the position: before any move the coffee POI
        // comes first, and after moving to the south hall entrance the Canteen does.
        assertEquals(coffee, pois.getPois(site, listOf("cafe"), true)!!.poiList.first())
        TestCore.moveTo(pointr, TestCore.poi(pointr, "poi-sh-entrance"))
        assertEquals("Canteen", pois.getPois(site, listOf("cafe"), true)!!.poiList.first().name)
    }

    @Test
    fun searchRanksNamesBeforeKeywordsAndGroupsByName() {
        val pointr = TestCore.running()
        val pois = pointr.poiManager!!
        val site = pointr.siteManager!!.getSite(1)!!
        // Name matches rank before keyword matches, so the Canteen, which matches only on a
        // keyword, comes last.
        assertEquals(listOf("Coffee Corner", "Roof Terrace Cafe", "Canteen"), pois.searchPois(site, "coffee").poiList.map { it.name })
        // Each word works as a prefix and both must match; only Meeting Room Ada matches "meet"
        // and "proj".
        assertEquals(listOf("Meeting Room Ada"), pois.searchPois(site, "meet proj").poiList.map { it.name })
        // Three POIs with the same name come back as a single group of three.
        assertEquals(listOf(3), pois.searchPois(site, "toil").poiGroupList.map { it.poiList.size })
        // A building query only searches that building's POIs.
        assertEquals(listOf("Book Shop"), pois.searchPois(pointr.siteManager!!.getBuilding(20)!!, "books").poiList.map { it.name })
        // An empty query with a type filter returns every POI of that type; filtering on building
        // 20 checks that the Canteen is among them.
        assertEquals(listOf("Canteen"), pois.searchPois(site, "", listOf("cafe")).poiList.filter { it.location.building?.internalIdentifier == 20 }.map { it.name })
        var changed: Site? = null
        pois.addListener(object : PoiManager.Listener {
            override fun onPoiManagerChangedPoisForSite(site: Site) { changed = site }
        })
        pointr.dataManager!!.loadDataForSite(site)
        pointr.dataManager!!.waitUntilDone()
        assertEquals(site, changed)
    }
}
