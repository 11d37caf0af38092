/*
 * Builds the search row for a group of several POIs, reading the location text, the route time and
 * the image from the first POI. The joined id, the location text, the duration and the expanded
 * flag are worked out in turn. They are then handed to the group view model, along with the
 * managers and the earlier results.
 */
package com.brabevel.core.map.viewmodels.search.mappers

import com.brabevel.core.management.PositionManager
import com.brabevel.core.management.models.Building
import com.brabevel.core.map.widget.search.SearchItemViewModel
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.pathfinding.PathManager
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.poi.models.PoiGroup

/**
 * Mapper for mapping PoiGroup model into search item
 */
internal object PoiGroupMapper {

    fun mapToItem(poiGroup: PoiGroup,
                  poiList: List<Poi>,
                  searchResults: ArrayList<SearchItemViewModel>?,
                  searchBuilding: Building?,
                  positionManager: PositionManager?,
                  pathManager: PathManager?): SearchItemViewModel.PoiGroupViewModel {

        // Group id is the comma-separated ids of its POIs
        val id = poiList.joinToString(",") { it.id }
        // The list must not be empty, because first() throws on an empty list; SearchItemMapper
        // only calls this with two or more POIs.
        val poi = poiList.first()

        val currentLocation = positionManager?.currentCalculatedLocation
                ?.takeIf { it.isValid }

        // The walk there in seconds; null without a valid location, path manager or path, or when
        // it is not positive.
        val duration = if (currentLocation != null && pathManager != null) {
            pathManager.calculatePath(currentLocation, listOf(poi))?.travelTime?.toInt()?.takeIf { it > 0 }
        } else null

        // With a search building, only the level title is used; otherwise level L2 in building
        // North gives L2/North.
        val locationText = if (searchBuilding != null)
            poi.location.level?.title
        else when (poi.location.level?.building) {
            null -> {
                Plog.w("Poi location info is invalid. Can't assign location text")
                null
            }
            else -> "${poi.location.level?.title}/${poi.location.level?.building?.displayableTitle}"
        }

        // The expanded state carries over only if an earlier result has the same joined id, which
        // means the same POIs in the same order.
        val isExpanded = searchResults
                ?.firstOrNull { it.id == id }
                ?.isExpanded
                ?: false

        return SearchItemViewModel.PoiGroupViewModel(
                id,
                poiGroup,
                poiList,
                duration,
                locationText,
                isExpanded,
                poiList.first().imageUrl,
                searchBuilding,
                positionManager,
                pathManager,
                searchResults
        )
    }
}
