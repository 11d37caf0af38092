/*
 * Declares the single callback that a search field's listener implements.
 */
package com.brabevel.core.map.views.search

/**
 * Told when the not yet focused [SearchEditText] is tapped.
 */
interface SearchEditTextListener {

    fun onSearchClick()
}
