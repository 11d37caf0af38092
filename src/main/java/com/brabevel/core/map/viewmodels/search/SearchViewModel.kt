/*
 * Holds the search sheet's state: the current site, an optional building filter and the last query
 * text. Searches do nothing until setSite has been called, because searchForText returns early
 * without a site. Each search copies the current results, then runs the POI search and item
 * mapping on the view model's executor. The mapped items and a message are posted back through
 * LiveData, and results for a query that has since changed are dropped. Changing the filter reruns
 * the last query.
 */
package com.brabevel.core.map.viewmodels.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.brabevel.core.R
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.viewmodels.BaseViewModel
import com.brabevel.core.map.viewmodels.search.mappers.SearchItemMapper
import com.brabevel.core.map.widget.search.SearchItemViewModel

/**
 * Searches the POIs of the site shown on the map, in the whole site or in the building the user
 * filtered on, and publishes the results as search items.
 */
internal class SearchViewModel : BaseViewModel() {

    /**
     * Mutable backing stores, exposed read-only through the LiveData getters below.
     */
    private val searchResults = MutableLiveData<List<SearchItemViewModel>?>()
    private val uiMessage = MutableLiveData<Int?>()

    /**
     * The items found by the last search; null before any search and for an empty query.
     */
    val searchResultsLiveData: LiveData<List<SearchItemViewModel>?>
        get() = searchResults

    /**
     * A string resource to show under the search bar, or 0 for none.
     */
    val uiMessageLiveData: LiveData<Int?>
        get() = uiMessage

    /**
     * One chip for the whole site (named after it), then one per building of the site; null until
     * a site is set.
     */
    var buildingFilterModels: List<BuildingFilterViewModel>? = null
        private set

    private var site: Site? = null
    private var buildingIdFilter: Int? = null
    private var query = ""

    fun setSite(site: Site) {
        this.site = site
        // A new site resets the filter to the whole-site chip. That chip is created selected, and
        // the building chips start unselected.
        buildingIdFilter = null
        buildingFilterModels = listOf(BuildingFilterViewModel(null, site.title, true)) +
                site.buildings.map { BuildingFilterViewModel(it.internalIdentifier, it.displayableTitle) }
    }

    /**
     * Searches again, now in the building with this identifier, or in the whole site for null.
     */
    fun setBuildingIdFilter(id: Int?) {
        buildingIdFilter = id
        searchForText(query)
    }

    fun searchForText(text: String) {
        // The text is stored even when no site is set, so a later filter change reruns it.
        query = text
        val site = site ?: return
        // Blank input, whether empty or whitespace only, clears the results at once and shows the
        // no-results message without using the executor.
        if (text.isBlank()) {
            searchResults.value = null
            uiMessage.value = R.string.search_no_results
            return
        }
        val buildingId = buildingIdFilter
        // A copy of the current list is taken on the calling thread, before the background work
        // starts, and given to the mapper.
        val previousResults = searchResults.value?.let { ArrayList(it) }
        setLoading(true)
        // The search runs on the view model's thread; the results are posted back to the main
        // thread.
        executor.post {
            val pointr = Pointr.getPointr()
            val poiManager = pointr?.poiManager
            // An id that matches no building of the site leaves building null, which falls back to
            // a whole-site search.
            val building = buildingId?.let { id -> site.buildings.firstOrNull { it.internalIdentifier == id } }
            val container = when {
                // Without a POI manager the container is null, and the mapper receives null
                // groups.
                poiManager == null -> null
                building != null -> poiManager.searchPois(building, text)
                else -> poiManager.searchPois(site, text)
            }
            val items = ArrayList(
                SearchItemMapper.mapToItem(
                    container?.poiGroupList,
                    previousResults,
                    building,
                    pointr?.positionManager,
                    pointr?.pathManager
                )
            )
            // A newer query replaces these results; only the latest one is published.
            if (text == query) {
                searchResults.postValue(items)
                // 0 clears the message when something was found.
                uiMessage.postValue(if (items.isEmpty()) R.string.search_no_results else 0)
            }
            // Loading is turned off even when the results were dropped for being stale.
            setLoading(false)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the executor's thread when the view model is discarded.
        executor.quitThread()
    }
}
