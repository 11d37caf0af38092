package com.brabevel;

import org.jetbrains.annotations.NotNull;

import com.brabevel.core.util.ViewUtils;

public final class UtilHolder {

    /**
     * One shared instance, built with a null argument when this class first loads.
     */
    @NotNull
    public static final ViewUtils util = new ViewUtils(null);
}
