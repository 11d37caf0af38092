/*
 * Lets ViewModelProvider build SearchViewModel through its no-argument constructor. Any other
 * requested class is rejected with IllegalArgumentException.
 */
package com.brabevel.core.map.helpers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brabevel.core.map.viewmodels.search.SearchViewModel

/**
 * Creates the map widget's view models.
 */
internal class ViewModelFactory : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype of SearchViewModel, such as
        // ViewModel itself.
        if (modelClass.isAssignableFrom(SearchViewModel::class.java)) {
            return modelClass.cast(SearchViewModel())!!
        }
        throw IllegalArgumentException("Unknown view model class ${modelClass.name}")
    }
}
