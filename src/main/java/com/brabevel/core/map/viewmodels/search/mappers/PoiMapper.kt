/*
 * Builds the search row for a single POI. It takes a location text from the POI's level and
 * building, a walking duration from the current position, and an expanded flag copied from an
 * earlier result with the same POI id.
 */
package com.brabevel.core.map.viewmodels.search.mappers

import com.brabevel.core.management.PositionManager
import com.brabevel.core.management.models.Building
import com.brabevel.core.map.widget.search.SearchItemViewModel
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.pathfinding.PathManager
import com.brabevel.core.poi.models.Poi

/**
 * Mapper for mapping POI model into search item
 */
internal object PoiMapper {

    fun mapToItem(poi: Poi,
                  searchResults: ArrayList<SearchItemViewModel>?,
                  searchBuilding: Building?,
                  positionManager: PositionManager?,
                  pathManager: PathManager?): SearchItemViewModel.PoiViewModel {

        // Inside a search building, the level title alone is used; elsewhere, a POI whose level or
        // building is missing logs a warning and gets null text.
        val locationText = if (searchBuilding != null)
            poi.location.level?.title
        else when (poi.location.level?.building) {
            null -> {
                Plog.w("Poi location info is invalid. Can't assign location text")
                null
            }
            else -> "${poi.location.level?.title}/${poi.location.level?.building?.displayableTitle}"
        }

        // An invalid calculated location counts as none, so the duration stays null. It is the
        // walk there in seconds.
        val currentLocation = positionManager?.currentCalculatedLocation
                ?.takeIf { it.isValid }

        val duration = if (currentLocation != null && pathManager != null) {
            pathManager.calculatePath(currentLocation, listOf(poi))?.travelTime?.toInt()?.takeIf { it > 0 }
        } else null

        // With null results, or with no earlier result matching this POI id, the row starts
        // collapsed.
        val isExpanded = searchResults.orEmpty()
                .firstOrNull { it.id == poi.id }
                ?.isExpanded
                ?: false

        // Unlike the group row, this row does not receive the managers or the earlier results.
        return SearchItemViewModel.PoiViewModel(
                poi,
                locationText,
                duration,
                isExpanded
        )
    }
}
