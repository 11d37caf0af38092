package com.brabevel

import com.brabevel.core.util.ViewUtils

/**
 * The shared view helpers (dp conversion, running code once a view is laid out).
 */
internal val util: ViewUtils = UtilHolder.util
