package com.brabevel.core.management.models

import com.brabevel.core.positioning.model.LocationAware
import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.JniAccess

/**
 * A beacon placed on a level of the site, backed by a native shared pointer; its position is its
 * location.
 */
@JniAccess
class MappedBeacon(cppSharedPtr: CppSharedPtr) : LocationAware(cppSharedPtr)
