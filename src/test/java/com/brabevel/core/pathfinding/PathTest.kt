/*
 * Checks route calculation and path sessions on the site that TestCore.running() starts, looking
 * POIs up by identifier through TestCore.poi. Each test builds its own running core and the @After
 * hook resets it, so no test sees another's mode or listeners. The first test checks a route's
 * destination, last level, direction sequence and travel time. The second switches PathFindingMode
 * on one path manager to see which portals a route may use. The third drives a session by moving
 * the position, records its listener events, then reloads site data and expects the graph manager
 * to report a change.
 */
package com.brabevel.core.pathfinding

import com.brabevel.TestCore
import com.brabevel.core.graph.GraphManager
import com.brabevel.core.management.models.Site
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.model.PathDirectionType
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.pathfinding.session.PathSessionListener
import com.brabevel.core.pathfinding.session.PathSessionState
import com.brabevel.core.poi.models.PoiContainer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PathTest {
    /**
     * Runs after every test, so the next TestCore.running() starts from a reset core whatever
     * mode, position or listeners this test left.
     */
    @After
    fun tearDown() = TestCore.reset()

    @Test
    fun pathLeadsAcrossBuildingsAndLevelsWithDirections() {
        val pointr = TestCore.running()
        val library = TestCore.poi(pointr, "poi-library")
        // The route starts at the bookshop and has a single candidate destination; the double bang
        // makes a null result, meaning no route, fail the test at once.
        val path = pointr.pathManager!!.calculatePath(TestCore.poi(pointr, "poi-bookshop"), listOf(library))!!
        assertEquals(library, path.destination)
        // The last node has to be on the library's level, so any level change must come before the
        // route ends.
        assertEquals(library.location.level, path.nodes.last().location.level)
        val types = path.directions.map { it.directionType }
        assertEquals(PathDirectionType.Destination, types.last())
        // single fails if the route has no upward portal or more than one, so this pins the route
        // to exactly one climb, taken by lift, with a message naming the target level's title.
        val lift = path.directions.single { it.directionType == PathDirectionType.UpwardPortal }
        assertEquals("lift-node", lift.nodeTypeCode)
        assertEquals("Take the lift up to Second Floor", lift.message)
        // Either turn is accepted, so the test does not depend on which side the route bends to.
        assertTrue(PathDirectionType.TurnLeft in types || PathDirectionType.TurnRight in types)
        // Travel time is expected to be the summed direction distances divided by 1.2, e.g. 240 of
        // distance gives 200, within a tolerance of 0.1.
        val length = path.directions.sumOf { it.distanceInMeters.toDouble() }
        assertEquals(length / 1.2, path.travelTime, 0.1)
        // The lower bound makes sure the route really spans the distance between the two
        // buildings.
        assertTrue(length > 200)
    }

    @Test
    fun modesLeaveOutStairsAndEscalators() {
        val pointr = TestCore.running()
        val paths = pointr.pathManager!!
        val from = TestCore.poi(pointr, "poi-nh-entrance")
        val lecture = listOf(TestCore.poi(pointr, "poi-lecture"))
        // The type code of the route's only upward portal; it fails the test if the path is null
        // or climbs more or less than once.
        fun portal(path: Path?) = path!!.directions.single { it.directionType == PathDirectionType.UpwardPortal }.nodeTypeCode
        // With no mode set, the lecture route climbs by escalator.
        assertEquals("escalator-node", portal(paths.calculatePath(from, lecture)))
        // The mode stays set on the path manager for every later call in this test.
        paths.setCurrentMode(PathFindingMode.EASY)
        assertEquals("escalator-node", portal(paths.calculatePath(from, lecture)))
        // Under EASY the terrace is still reached by lift.
        assertEquals("lift-node", portal(paths.calculatePath(from, listOf(TestCore.poi(pointr, "poi-terrace")))))
        // Under ACCESSIBLE the lecture hall has no route, so calculatePath returns null instead of
        // a path.
        paths.setCurrentMode(PathFindingMode.ACCESSIBLE)
        assertNull(paths.calculatePath(from, lecture))
    }

    @Test
    fun sessionFollowsThePositionUntilArrival() {
        val pointr = TestCore.running()
        // A session needs routing content, so the test first asserts that the graph and obstacle
        // managers have loaded it for site 1.
        val site = pointr.siteManager!!.getSite(1)!!
        assertTrue(pointr.graphManager!!.hasContentForSite(site) && pointr.obstacleManager!!.hasContentForSite(site))
        val coffee = TestCore.poi(pointr, "poi-coffee")
        val session = pointr.pathManager!!.startPathSession(PoiContainer(coffee))!!
        // No position has been set yet, so the session starts without a path.
        assertNull(session.currentPath)
        val events = mutableListOf<String>()
        // The listener is added before any move so it records the first calculation; events keeps
        // the callbacks in order.
        session.addListener(object : PathSessionListener {
            override fun onPathSessionCalculatedPath(pathSession: PathSession, calculatedPath: Path) { events += "path" }
            override fun onPathSessionUpdatedState(pathSession: PathSession, sessionState: PathSessionState) { events += sessionState.name }
        })
        // Moving to the entrance gives the session a start, and it calculates a path to the coffee
        // POI.
        TestCore.moveTo(pointr, TestCore.poi(pointr, "poi-nh-entrance"))
        assertEquals(coffee, session.currentPath!!.destination)
        TestCore.moveTo(pointr, coffee)
        // Expected order: the path calculation, then Active, then Arrived once the position
        // reaches the destination.
        assertEquals(listOf("path", "Active", "Arrived"), events)

        // The list overload takes the same destination; this session is aborted before any move.
        val aborted = pointr.pathManager!!.startPathSession(listOf(coffee))!!
        aborted.addListener(object : PathSessionListener {
            override fun onPathSessionUpdatedState(pathSession: PathSession, sessionState: PathSessionState) { events += sessionState.name }
        })
        aborted.abort()
        assertEquals("Aborted", events.last())
        // Reloading the site's data must make the graph manager report that same site;
        // waitUntilDone blocks until the load finishes, so the callback has run by the assertion.
        var graphChanged: Site? = null
        pointr.graphManager!!.addListener(object : GraphManager.Listener {
            override fun onGraphManagerChangedGraphForSite(site: Site) { graphChanged = site }
        })
        pointr.dataManager!!.loadDataForSite(site)
        pointr.dataManager!!.waitUntilDone()
        assertEquals(site, graphChanged)
    }
}
