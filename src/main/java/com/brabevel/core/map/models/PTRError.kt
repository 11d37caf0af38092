/*
 * Lists the errors the map widget can show and maps each one to resources for its error view.
 * Every error has a title, but only some have a message or an image of their own. The three
 * mapping functions are when expressions without an else branch. Adding a constant therefore fails
 * compilation until every function handles it.
 */
package com.brabevel.core.map.models

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.brabevel.core.R

/**
 * Errors the map widget reports to the user.
 */
enum class PTRError {
    MapRetrievalError,
    InvalidUrl,
    MapLoadingGenericError,
    NoBluetooth,
    NoLocationServices,
    LocationOffSite,
    NoLocation,
    NoPath
}

/**
 * The error's title.
 */
@StringRes
fun PTRError.getTitleId(): Int = when (this) {
    // Every constant has its own title string; none returns null.
    PTRError.MapRetrievalError -> R.string.ptr_error_title_map_retrieval
    PTRError.InvalidUrl -> R.string.ptr_error_title_invalid_url
    PTRError.MapLoadingGenericError -> R.string.ptr_error_title_map_loading
    PTRError.NoBluetooth -> R.string.ptr_error_title_no_bluetooth
    PTRError.NoLocationServices -> R.string.ptr_error_title_no_location_services
    PTRError.LocationOffSite -> R.string.ptr_error_title_location_off_site
    PTRError.NoLocation -> R.string.ptr_error_title_no_location
    PTRError.NoPath -> R.string.ptr_error_title_no_path
}

/**
 * The error's explanation, or null when the title says it all.
 */
@StringRes
fun PTRError.getMessageId(): Int? = when (this) {
    PTRError.MapRetrievalError -> R.string.ptr_error_message_map_retrieval
    PTRError.NoBluetooth -> R.string.ptr_error_message_no_bluetooth
    PTRError.NoLocationServices -> R.string.ptr_error_message_no_location_services
    PTRError.LocationOffSite -> R.string.ptr_error_message_location_off_site
    PTRError.NoLocation -> R.string.ptr_error_message_no_location
    PTRError.NoPath -> R.string.ptr_error_message_no_path
    // These two return null, so the caller shows only the title.
    PTRError.InvalidUrl, PTRError.MapLoadingGenericError -> null
}

/**
 * The error's image, or null when it has none of its own.
 */
@DrawableRes
fun PTRError.getImageId(): Int? = when (this) {
    // A null image means the error has no image of its own.
    PTRError.MapRetrievalError -> R.drawable.no_connection
    PTRError.NoBluetooth -> R.drawable.ic_no_bluetooth
    PTRError.NoLocationServices -> R.drawable.ic_no_location_services
    // Both location errors share the same image.
    PTRError.LocationOffSite, PTRError.NoLocation -> R.drawable.ic_position_not_available
    PTRError.NoPath, PTRError.InvalidUrl, PTRError.MapLoadingGenericError -> null
}
