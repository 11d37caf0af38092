/*
 * Function object that hands every listener invocation straight to the wrapped callback through
 * interface delegation.
 */
package com.brabevel

import com.brabevel.core.management.PermissionManager

internal class ListenerCallbackWrapper(
    private val callback: (PermissionManager.Listener) -> Unit
) : (PermissionManager.Listener) -> Unit by callback
