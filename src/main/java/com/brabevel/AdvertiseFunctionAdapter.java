package com.brabevel;

import com.brabevel.core.util.AdvertiseFunction;

import kotlin.jvm.functions.Function1;

/**
 * Used to convert a kotlin lambda into an AdvertiseFunction
 */
public final class AdvertiseFunctionAdapter implements AdvertiseFunction {
    final Function1 function;

    AdvertiseFunctionAdapter(Function1 function) {
        this.function = function;
    }

    @Override
    public void advertise(Object message) {
        // Passes the message through unchanged. The function's return value is discarded.
        function.invoke(message);
    }
}
