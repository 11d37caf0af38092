/*
 * Declares callbacks for a POI details view: actions taken in it, showing a model, the loading
 * state and the bottom button's enabled state. All of them default to doing nothing.
 */
package com.brabevel.core.map.models.events_listeners

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.PoiDetailViewAction
import com.brabevel.core.map.models.PoiDetailsModel
import com.brabevel.core.map.views.poi.PoiDetailsView
import com.brabevel.core.poi.models.Poi

interface PoiDetailEventsListener : PTRListener {

    /**
     * poi is nullable, so an action may arrive without a POI.
     */
    fun onPoiDetailViewAction(poiDetailsView: PoiDetailsView, poiDetailViewAction: PoiDetailViewAction, poi: Poi?){}

    /**
     * Both flags default to false and are passed only when the model comes from navigation or a
     * map click.
     */
    fun setModelAndShow(poiDetailsView: PoiDetailsView, poiDetailsModel: PoiDetailsModel, isFromNavigation: Boolean = false, isFromMapClick: Boolean = false){}

    fun setLoading(poiDetailsView: PoiDetailsView, isLoading: Boolean){}

    fun setBottomButtonEnabled(poiDetailsView: PoiDetailsView, isEnabled: Boolean){}
}
