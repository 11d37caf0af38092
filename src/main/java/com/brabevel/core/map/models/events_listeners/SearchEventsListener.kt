/*
 * Internal callbacks for typed search text and for a chosen POI row. Both default to doing
 * nothing.
 */
package com.brabevel.core.map.models.events_listeners

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.widget.search.SearchItemViewModel

internal interface SearchEventsListener : PTRListener {
    fun onSearchInput(searchInput: String){}
    fun onSearchRowEvent(poiViewModel: SearchItemViewModel.PoiViewModel){}
}
