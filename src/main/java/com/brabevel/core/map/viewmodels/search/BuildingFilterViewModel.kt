package com.brabevel.core.map.viewmodels.search

/**
 * A building filter chip of the search sheet.
 *
 * @param id the building's internal identifier, or null for the chip that searches the whole site
 */
class BuildingFilterViewModel(val id: Int?, val name: String, var isSelected: Boolean = false)
