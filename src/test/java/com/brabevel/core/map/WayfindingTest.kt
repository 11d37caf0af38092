/*
 * Drives wayfinding as a user would, clicking the widget's views and typing into search, then
 * checks the views, the map sources and the path session. openAtNorthHall sets up every test: it
 * registers Picasso's provider, opens the widget, loads building 10 and, when asked, moves the
 * user to a POI. dropPicasso clears Picasso's singleton after each test, so the next test builds
 * its own. Clicks, moves and typing are followed by long fixed settles so the widget's delayed
 * work has run before anything is read. fids reads the fid properties of a GeoJSON source and is
 * the common way these tests check what a map layer holds.
 */
package com.brabevel.core.map

import android.bluetooth.BluetoothManager
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.MapWidgetTestBase
import com.brabevel.TestCore
import com.brabevel.core.R
import com.brabevel.core.map.models.PTRMapViewAnnotationLayer
import com.brabevel.core.map.models.PTRMapViewMarker
import com.brabevel.core.map.viewmodels.PTRMapWidgetConfiguration
import com.brabevel.core.map.views.helper_views.BaseRecyclerViewAdapter
import com.brabevel.core.map.views.helper_views.BaseRecyclerViewHolder
import com.brabevel.core.map.widget.search.SearchItemViewModel
import com.brabevel.core.poi.models.Poi
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import kotlin.math.roundToInt

/** J22–J26, J28: wayfinding through the widget's views, as its user drives them. */
class WayfindingTest : MapWidgetTestBase() {

    /**
     * A getter, so each use reads the current binding.
     */
    private val binding get() = widget.mapWidgetBinding
    /**
     * Fails at once if the configuration left search out.
     */
    private val search get() = widget.searchFragment!!.searchBinding

    /** Opens the widget on North Hall's ground floor; the user, when named, stands at that POI. */
    private fun openAtNorthHall(userAt: String? = null, configuration: PTRMapWidgetConfiguration = PTRMapWidgetConfiguration()) {
        Robolectric.setupContentProvider(PicassoProvider::class.java) // declared by Picasso's manifest, merged into the app's
        open(configuration)
        // Loads the building rather than a level, so the widget picks the level itself.
        widget.loadAndSet(building(10))
        settle()
        // The user is placed only after the map shows the building.
        userAt?.let { moveTo(it) }
    }

    private fun poi(id: String): Poi = TestCore.poi(pointr, id)

    private fun moveTo(poiId: String) {
        // Places the user at the POI through the test core's position input.
        TestCore.moveTo(pointr, poi(poiId))
        // A long settle so everything that reacts to the new position, including path
        // recalculation, has run before the asserts.
        settle(2000)
    }

    /**
     * Text of a TextView found by id below this view. A missing view fails the test.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.click(id: Int) {
        // The long settle covers animations and any path work the click starts.
        findViewById<View>(id).performClick()
        settle(2000)
    }

    /** Types into the search bar and waits out the search's one-second pause. */
    private fun type(query: String) {
        // Setting the text starts the search, and 1500 ms outlasts its one-second pause.
        search.searchViewEt.setText(query)
        settle(1500)
    }

    /**
     * Covers only the rows the RecyclerView has laid out as children, not every adapter item.
     */
    private fun rows(): List<View> = search.searchRecyclerView.let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /**
     * querySourceFeatures with a null filter returns every feature of the source, and each fid is
     * read as a string.
     */
    private fun fids(source: String) = style.getSourceAs<GeoJsonSource>(source)!!.querySourceFeatures(null).map { it.getStringProperty("fid") }

    private fun startNavigation(to: String) {
        // Goes through the route summary so that its Start button begins the session, as in the
        // summary test.
        widget.showRouteSummary(poi(to))
        settle(2000)
        binding.routeSummaryView.click(R.id.startNavigationButton)
    }

    @After
    fun dropPicasso() {
        // Picasso's singleton outlives the test; let the next one build its own
        ReflectionHelpers.getStaticField<Picasso?>(Picasso::class.java, "singleton")?.let {
            // The static field is nulled first, then the old instance is shut down.
            ReflectionHelpers.setStaticField(Picasso::class.java, "singleton", null)
            it.shutdown()
        }
    }

    @Test
    fun levelSelectorShowsTheLevelsAndTheUsersLevelAndAPickSwitchesTheMapLevel() {
        openAtNorthHall(userAt = "poi-ada") // the map follows the user to the first floor
        val selector = binding.levelSelectorView
        // The levels are listed from the top floor down.
        assertEquals(listOf("Second Floor", "First Floor", "Ground Floor"), selector.levels.map { it.name })
        // Only the first floor is marked as the user's, from the position at poi-ada.
        assertEquals(listOf(false, true, false), selector.levels.map { it.isUserCurrentLevel })
        assertEquals("First Floor", selector.selectedLevelModel!!.name)

        // The collapsed view showing the current level, found by its tag.
        val levelView = selector.findViewWithTag<View>("levelSelectorLevelView")
        val list = selector.findViewById<RecyclerView>(R.id.levelSelectorRecyclerView)
        // Clicking it hides it and opens the list at three rows' height, one row per level.
        levelView.performClick()
        settle()
        assertEquals(View.INVISIBLE, levelView.visibility)
        assertEquals(3 * levelView.height, list.layoutParams.height)

        // Adapter position 2 is Ground Floor, the last entry of the top-down list.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        settle()
        assertEquals(level(10, 0), widget.level)
        assertEquals(level(10, 0), events("mapDidChangeLevel").last().args[0])
        // The layer filter now starts with level number 0.0. The building clause after it is not
        // checked here.
        assertTrue(style.getLayerAs<SymbolLayer>("symbol_annotations_ptr")!!.filter.toString().startsWith("""["all", ["==", ["get", "lvl"], 0.0]"""))
        assertEquals(View.VISIBLE, levelView.visibility)
        assertEquals("Ground Floor", selector.selectedLevelModel!!.name)
        // the picked level is the one shown; the user's stays marked
        assertEquals(listOf(false, false, true), selector.levels.map { it.isShownOnMap })
        assertEquals(listOf(false, true, false), selector.levels.map { it.isUserCurrentLevel })
        // switched off and on again, the level view goes and comes back
        selector.showLevelSelectorView(false)
        assertEquals(View.GONE, levelView.visibility)
        selector.showLevelSelectorView(true)
        assertEquals(View.VISIBLE, levelView.visibility)
    }

    @Test
    fun anAdapterGivenItemsAtTheStartTellsTheListOnlyWhatANewListChanges() {
        // Built with two items and no attached list, so no view holder is ever requested;
        // createItemViewHolder throws to show that.
        val adapter = object : BaseRecyclerViewAdapter<String>(listOf("Ground Floor", "First Floor")) {
            override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder<String> = throw UnsupportedOperationException()
        }
        val inserted = ArrayList<Pair<Int, Int>>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted += positionStart to itemCount }
        })
        // Appending a third item must be reported as one insert at position 2 with count 1, not as
        // a full data change.
        adapter.setItems(adapter.getItems() + "Second Floor")
        assertEquals(listOf(2 to 1), inserted)
    }

    @Test
    fun searchListsGroupedResultsTheBuildingFilterNarrowsThemAndAPickOpensItsDetails() {
        openAtNorthHall()
        // The overlay over the search field takes the first click that opens search.
        search.searchViewEtOverlay.performClick()
        settle()
        type("toilets")
        // The three toilets collapse into a single group row.
        val group = rows().single()
        assertEquals("Toilets", group.text(R.id.nameTextView))
        // The location line counts the places beyond the first: three toilets give +2 more.
        assertEquals("+2 more", group.text(R.id.poiGroupLocationsTextView))
        // After expanding, the rows list three locations, one for each toilet.
        group.findViewById<View>(R.id.poiGroupExpandIndicator).performClick()
        settle()
        assertEquals(listOf("Ground Floor/North Hall", "First Floor/North Hall", "First Floor/South Hall"),
            rows().map { it.text(R.id.locationTextView) })

        type("coffee")
        assertEquals(listOf("Coffee Corner", "Roof Terrace Cafe", "Canteen"), rows().map { it.text(R.id.nameTextView) })
        // One filter per facility, with the site Example Campus first.
        val filters = search.searchFiltersLayout
        assertEquals(listOf("Example Campus", "North Hall", "South Hall", "Campus Grounds"),
            (0 until filters.childCount).map { filters.getChildAt(it).text(R.id.textViewFacilityName) })
        // Child 2, South Hall, narrows the list to its single coffee result on Ground Floor.
        filters.getChildAt(2).performClick()
        settle(500)
        assertEquals(listOf("Canteen" to "Ground Floor"), rows().map { it.text(R.id.nameTextView) to it.text(R.id.locationTextView) })
        // Child 0, the site, widens the list back to all three results before one is picked.
        filters.getChildAt(0).performClick()
        settle(500)

        // Row 1 is Roof Terrace Cafe. Picking it moves the map to level(10, 2), centres on the
        // POI, opens its details and highlights it.
        rows()[1].click(R.id.searchPoiLayout)
        val terrace = poi("poi-terrace")
        assertEquals(level(10, 2), widget.level)
        assertEquals(terrace.location.lat, mapboxMap.cameraPosition.target.latitude, 1e-6)
        assertEquals(terrace.location.lon, mapboxMap.cameraPosition.target.longitude, 1e-6)
        assertTrue(binding.poiDetailsView.isExpandedOrPeeking())
        assertEquals("Roof Terrace Cafe", binding.poiDetailsView.text(R.id.poiNameTextView))
        assertEquals(listOf("poi-terrace"), fids("source_selected_ptr"))
    }

    /** [item] written to a parcel and read back by [creator]. */
    private fun <T> roundTrip(item: Parcelable, creator: Parcelable.Creator<T>): T = Parcel.obtain().run {
        // Flags 0: a plain write with no special handling.
        item.writeToParcel(this, 0)
        // Rewinds to the start; without it the creator would read from the end of the written
        // data.
        setDataPosition(0)
        // The object is built before the parcel is recycled.
        creator.createFromParcel(this).also { recycle() }
    }

    @Test
    fun searchResultsComeBackWholeFromAParcel() {
        // With the user placed, the view models carry walk durations, so the round trip covers
        // those too.
        openAtNorthHall(userAt = "poi-nh-entrance")
        search.searchViewEtOverlay.performClick()
        settle()
        type("toilets")
        val group = widget.searchFragment!!.searchAdapter.getItems().single() as SearchItemViewModel.PoiGroupViewModel
        // Passing the class name as an argument hands over its companion object, which must be a
        // Parcelable.Creator.
        val groupBack = roundTrip(group, SearchItemViewModel.PoiGroupViewModel)
        assertEquals(group.childPois, groupBack.childPois)
        // The derived location and duration texts must match as well, so the parcel carries
        // everything they are computed from.
        assertEquals(listOf(group.getLocationText(), group.getDurationInMins()), listOf(groupBack.getLocationText(), groupBack.getDurationInMins()))

        type("meeting")
        // first() because the query matches more than one room.
        val room = widget.searchFragment!!.searchAdapter.getItems().first() as SearchItemViewModel.PoiViewModel
        val roomBack = roundTrip(room, SearchItemViewModel.PoiViewModel)
        assertEquals(listOf(room.id, room.name, room.getLocationText(), room.getDurationInMins()),
            listOf(roomBack.id, roomBack.name, roomBack.getLocationText(), roomBack.getDurationInMins()))
    }

    @Test
    fun searchDetachedRightAfterItsLayoutShowsAgainOnceAttached() {
        openAtNorthHall()
        val searchFragment = widget.searchFragment!!
        val fragments = widget.childFragmentManager
        // With commitNow, the detach and attach run at once, and the search view is rebuilt.
        fragments.beginTransaction().detach(searchFragment).commitNow()
        fragments.beginTransaction().attach(searchFragment).commitNow()
        searchFragment.requireView().viewTreeObserver.dispatchOnGlobalLayout() // laid out: the first show is due 150 ms on
        // Detached again inside the 150 ms window. The 500 ms settle lets the delayed show come
        // due while the fragment is detached.
        fragments.beginTransaction().detach(searchFragment).commitNow()
        settle(500)
        fragments.beginTransaction().attach(searchFragment).commitNow()
        settle()
        // Once attached again, search must still be showing; the show that fell due while detached
        // is not lost.
        assertTrue(searchFragment.isExpandedOrPeeking())
    }

    @Test
    fun aChildOfAGroupOpensItsOwnPoi() {
        openAtNorthHall()
        search.searchViewEtOverlay.performClick()
        settle()
        type("toilets")
        rows().single().findViewById<View>(R.id.poiGroupExpandIndicator).performClick()
        settle()
        // The last row is the South Hall toilet on the first floor, so the map moves to level(20,
        // 1).
        rows().last().click(R.id.searchPoiLayout)
        assertEquals(level(20, 1), widget.level)
        assertEquals("First Floor / South Hall / Example Campus", binding.poiDetailsView.text(R.id.poiLocationTv))
        assertEquals(listOf("poi-sh1-toilets"), fids("source_selected_ptr"))
    }

    @Test
    fun rowsShowTheWalkAndAnEmptyQueryOrNoMatchShowsTheMessage() {
        openAtNorthHall(userAt = "poi-nh-entrance")
        search.searchViewEtOverlay.performClick()
        settle()
        // A query with no match shows the no-results message.
        type("zebra")
        assertEquals("No results found", search.searchViewMessageTv.text.toString())
        type("meeting")
        // The message is empty when there are results.
        assertEquals("", search.searchViewMessageTv.text.toString())
        // the walks there (96 s and more), not the 51 m straight lines read as seconds
        assertEquals(listOf("1 min", "1 min"), rows().map { it.text(R.id.distanceToPoiTextView) })
        // An empty query also shows the no-results message and leaves no rows.
        type("")
        assertEquals("No results found", search.searchViewMessageTv.text.toString())
        assertEquals(0, rows().size)
    }

    @Test
    fun poiDetailsShowThePoiAndRouteOpensTheRouteSummary() {
        openAtNorthHall(userAt = "poi-nh-entrance")
        val details = binding.poiDetailsView
        // detached and attached again, as a reused view is
        (details.parent as ViewGroup).run { val at = indexOfChild(details); removeView(details); addView(details, at) }
        // Shows the details on the reattached view without a search pick first.
        widget.showPoiDetails(poi("poi-ada"))
        settle()
        assertTrue(details.isExpandedOrPeeking())
        assertEquals("Meeting Room Ada", details.text(R.id.poiNameTextView))
        assertEquals("First Floor / North Hall / Example Campus", details.text(R.id.poiLocationTv))
        assertEquals("Eight seats, projector", details.text(R.id.poiDescriptionTextView))
        assertEquals("Opening times: Mo-Fr 08:00-20:00", details.text(R.id.openingTimesTextView))
        // the walk there (115 m, 96 s), not the 51 m straight line read as seconds
        assertEquals("1 min", details.text(R.id.durationToPoiValueTextView))
        // First image cell. A drawable means Picasso loaded the image through the provider
        // registered in openAtNorthHall.
        val image = details.findViewById<RecyclerView>(R.id.poiImagesRecyclerView).getChildAt(0).findViewById<ImageView>(R.id.poiImageView)
        assertNotNull(image.drawable)
        assertEquals(listOf("poi-ada"), fids("source_selected_ptr"))

        // With the route summary enabled by default, Route hides the details and opens the summary
        // for the same POI.
        details.click(R.id.routeToPoiButton)
        assertFalse(details.isExpandedOrPeeking())
        assertTrue(binding.routeSummaryView.isExpandedOrPeeking())
        assertEquals("Meeting Room Ada", binding.routeSummaryView.text(R.id.routeDestinationNameTextView))
    }

    @Test
    fun withoutTheRouteSummaryRouteStartsNavigation() {
        // With the route summary off, Route skips it and starts a path session directly.
        openAtNorthHall(userAt = "poi-nh-entrance", PTRMapWidgetConfiguration().apply { isRouteSummaryEnabled = false })
        widget.showPoiDetails(poi("poi-coffee"))
        settle()
        binding.poiDetailsView.click(R.id.routeToPoiButton)
        assertNotNull(map.currentPathSession)
        assertFalse(binding.poiDetailsView.isExpandedOrPeeking())
        // The navigation footer names the destination.
        assertEquals("Coffee Corner", binding.pathFindingView.text(R.id.navigationFooterPoiNameTv))
    }

    @Test
    fun withoutAPositionRouteShowsTheLocationErrorAndCloseDismissesTheDetails() {
        openAtNorthHall()
        // With Bluetooth enabled and no user position, Route shows the position dialog and starts
        // no path session.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        widget.showPoiDetails(poi("poi-coffee"))
        settle()
        val details = binding.poiDetailsView
        details.click(R.id.routeToPoiButton)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Your position is not known", dialog.findViewById<TextView>(R.id.ptrDialogBigTv).text.toString())
        assertNull(map.currentPathSession)
        // The dialog is dismissed before the details are closed.
        dialog.findViewById<View>(R.id.primaryPtrDialogButton).performClick()

        // Closing the details clears the highlight and brings search back.
        details.click(R.id.poiDetailCloseImageView)
        assertFalse(details.isExpandedOrPeeking())
        assertEquals(emptyList<String>(), fids("source_selected_ptr"))
        assertTrue(widget.searchFragment!!.isExpandedOrPeeking())
    }

    @Test
    fun routeSummaryListsTheStepsAndTheDurationAndStartBeginsAPathSession() {
        openAtNorthHall(userAt = "poi-nh-entrance")
        widget.showRouteSummary(poi("poi-ada"))
        settle(2000)
        val summary = binding.routeSummaryView
        // The same path is computed again from the core, so the expected steps and distances come
        // from it rather than from fixed values.
        val path = pointr.pathManager!!.calculatePath(poi("poi-nh-entrance"), listOf(poi("poi-ada")))!!
        val steps = summary.findViewById<RecyclerView>(R.id.routeDetailsRecyclerView).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
        assertEquals(path.directions.map { it.message }, steps.map { it.text(R.id.routeStepMessageTv) })
        // Distances are shown rounded to whole metres: 12.6 becomes 13 m.
        assertEquals(path.directions.map { "${it.distanceInMeters.roundToInt()} m" }, steps.map { it.text(R.id.routeStepDistanceTv) })
        val lift = steps.single { it.text(R.id.routeStepMessageTv) == "Take the lift up to First Floor" }
        // The lift step's icon must have been created from the lift-up drawable resource.
        assertEquals(R.drawable.ic_lift_up, shadowOf(lift.findViewById<ImageView>(R.id.routeStepIconImg).drawable).createdFromResId)
        // The same walk as in the details test is shown as 1 min.
        assertEquals("1 min", summary.text(R.id.routeSummaryDurationTv))

        summary.click(R.id.startNavigationButton)
        // Poi.toPoi turns the session's destination back into a Poi so it can be compared with the
        // fixture.
        assertEquals(poi("poi-ada"), map.currentPathSession!!.destination?.let { Poi.toPoi(it) })
        assertFalse(summary.isExpandedOrPeeking())
    }

    @Test
    fun navigationDrawsThePathOnTheShownLevelWithHeaderAndFooterAndEndsOnArrival() {
        openAtNorthHall(userAt = "poi-nh-entrance")
        startNavigation(to = "poi-ada")
        moveTo("poi-reception") // the core recalculates the path on each position
        val path = map.currentPathSession!!.currentPath!!
        // There is one line feature: the part of the path on the shown level.
        val line = style.getSourceAs<GeoJsonSource>("source_path_ptr")!!.querySourceFeatures(null).single()
        // lvl 0 is the ground floor, the level shown.
        assertEquals(0, line.getNumberProperty("lvl").toInt())
        // Its coordinates must be the path nodes on level(10, 0), in path order, as
        // longitude-latitude pairs, the order GeoJSON uses.
        assertEquals(path.nodes.filter { it.location.level == level(10, 0) }.map { listOf(it.location.lon, it.location.lat) },
            (line.geometry() as com.mapbox.geojson.LineString).coordinates().map { listOf(it.longitude(), it.latitude()) })
        val header = binding.pathFindingView.findViewById<View>(R.id.mainView)
        assertEquals(path.directions.first().message, header.text(R.id.directionMessageTv))
        assertEquals("Meeting Room Ada", binding.pathFindingView.text(R.id.navigationFooterPoiNameTv))
        assertEquals("Cancel", binding.pathFindingView.text(R.id.navigationFooterCancelBtn))

        // Arrival ends the session, turns Cancel into Done and clears the highlight.
        moveTo("poi-ada")
        assertEquals("You have arrived at Meeting Room Ada", header.text(R.id.directionMessageTv))
        assertEquals("Done", binding.pathFindingView.text(R.id.navigationFooterCancelBtn))
        assertNull(map.currentPathSession)
        assertEquals(emptyList<String>(), fids("source_selected_ptr"))
    }

    @Test
    fun cancelEndsNavigationAndHidesThePath() {
        openAtNorthHall(userAt = "poi-nh-entrance")
        startNavigation(to = "poi-ada")
        moveTo("poi-reception")
        binding.pathFindingView.click(R.id.navigationFooterCancelBtn)
        assertNull(map.currentPathSession)
        // After cancel the path layer stays in the style with visibility NONE.
        assertEquals(Property.NONE, style.getLayer("path_default_ptr")!!.visibility.value)
        // the destination's details come back
        assertTrue(binding.poiDetailsView.isExpandedOrPeeking())
        assertEquals("Meeting Room Ada", binding.poiDetailsView.text(R.id.poiNameTextView))
    }

    @Test
    fun poisHighlightAndUnhighlightAndMarkersComeAndGoOnTheirLayers() {
        openAtNorthHall()
        map.highlightPoi(poi("poi-coffee"))
        // Highlighting a second POI replaces the first, so only one POI is ever selected.
        map.highlightPoi(poi("poi-reception"))
        settle()
        assertEquals(listOf("poi-reception"), fids("source_selected_ptr"))
        assertEquals(poi("poi-reception"), map.highlightedPoi)
        map.unhighlightPoi(poi("poi-reception"))
        settle()
        assertEquals(emptyList<String>(), fids("source_selected_ptr"))
        assertNull(map.highlightedPoi)
        map.highlightPoi(poi("poi-coffee"))
        settle()
        // Clears the highlight without naming the POI.
        map.unhighlightAllPois()
        settle()
        assertEquals(emptyList<String>(), fids("source_selected_ptr"))
        assertNull(map.highlightedPoi)

        val ground = level(10, 0)
        // A custom layer gets its own source and symbol layer, named from its id as
        // source_desks_ptr and symbol_desks_ptr.
        val desks = PTRMapViewAnnotationLayer("desks", color = Color.BLUE)
        widget.addAnnotation(PTRMapViewMarker("meet", 51.5012, -0.1015, "Meet here"), ground)
        map.addAnnotation(PTRMapViewMarker("d1", 51.5013, -0.1015, "Desk 1"), ground, desks)
        map.addAnnotation(PTRMapViewMarker("d2", 51.5013, -0.1014, "Desk 2"), ground, desks)
        map.addAnnotation(PTRMapViewMarker("blank", 51.5013, -0.1013, ""), ground) // a marker needs a text
        settle()
        // Markers added without a layer go to the shared annotations source; the blank marker is
        // left out.
        assertEquals(listOf("meet"), fids("source_annotations_ptr"))
        assertEquals(listOf("d1", "d2"), fids("source_desks_ptr"))
        assertEquals("source_desks_ptr", style.getLayerAs<SymbolLayer>("symbol_desks_ptr")!!.sourceId)
        // Removal matches by id: the 0.0 coordinates differ from d1's, yet d1 is removed.
        widget.removeAnnotation(PTRMapViewMarker("d1", 0.0, 0.0))
        settle()
        assertEquals(listOf("d2"), fids("source_desks_ptr"))
        // removeAllAnnotations empties both the shared and the custom sources as well as
        // map.annotations.
        widget.removeAllAnnotations()
        settle()
        assertEquals(emptyList<String>(), fids("source_annotations_ptr") + fids("source_desks_ptr"))
        assertTrue(map.annotations.isEmpty())
    }
}
