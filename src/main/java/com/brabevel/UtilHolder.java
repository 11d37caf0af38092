package com.brabevel;

import org.jetbrains.annotations.NotNull;

import com.brabevel.core.util.ViewUtils;

public final class UtilHolder {

    /**
     * The shared instance of the ViewUtils object.
     */
    @NotNull
    public static final ViewUtils util = ViewUtils.INSTANCE;
}
