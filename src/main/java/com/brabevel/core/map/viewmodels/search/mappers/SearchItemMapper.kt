/*
 * Turns POI groups into search rows, keeping their original order, and picks a single-POI row or a
 * group row for each group. Both mappers get the same earlier results, so rows whose ids match
 * keep their expanded state.
 */
package com.brabevel.core.map.viewmodels.search.mappers

import com.brabevel.core.management.PositionManager
import com.brabevel.core.management.models.Building
import com.brabevel.core.map.widget.search.SearchItemViewModel
import com.brabevel.core.pathfinding.PathManager
import com.brabevel.core.poi.models.PoiGroup
import java.util.Collections

/**
 * Mapper for mapping POI models into search items
 */
internal object SearchItemMapper {

    fun mapToItem(poiGroups: Collection<PoiGroup>?,
                  searchResults: ArrayList<SearchItemViewModel>?,
                  searchBuilding: Building?,
                  positionManager: PositionManager?,
                  pathManager: PathManager?): Collection<SearchItemViewModel> {

        // When poiGroups is null, this list is returned empty.
        val result = ArrayList<SearchItemViewModel>()

        poiGroups?.forEach { poiGroup ->
            val poiList = Collections.synchronizedList(poiGroup.poiList)

            // A group without POIs produces no row, so the result can be shorter than the input.
            if (!poiList.isNullOrEmpty()) {
                // A group with a single POI is shown as that POI
                val viewModel = if (poiList.size == 1) {
                    PoiMapper.mapToItem(
                            poiList.first(),
                            searchResults,
                            searchBuilding,
                            positionManager,
                            pathManager
                    )
                } else {
                    PoiGroupMapper.mapToItem(
                            poiGroup,
                            poiList,
                            searchResults,
                            searchBuilding,
                            positionManager,
                            pathManager
                    )
                }

                // The result is a new list on each call, so adding rows here does not change
                // searchResults.
                result.add(viewModel)
            }
        }

        return result
    }

}
