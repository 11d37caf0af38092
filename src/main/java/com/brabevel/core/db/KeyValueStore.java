/*
 * Contract for a string-keyed store of strings, longs, doubles, booleans and typed objects, with
 * per-key put, get and delete. The two constants are the sentinels number getters return when no
 * usable value exists.
 */
package com.brabevel.core.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface KeyValueStore {

    /**
     * Long.MIN_VALUE, so a genuinely stored Long.MIN_VALUE cannot be told apart from an absent
     * key.
     */
    long INVALID_LONG = Long.MIN_VALUE;
    /**
     * Double.MIN_VALUE is about 4.9e-324, the smallest positive double, not the most negative one.
     */
    double INVALID_DOUBLE = Double.MIN_VALUE;

    void putString(@NonNull String key, @NonNull String value);

    @Nullable String getString(@NonNull String key);

    void putLong(@NonNull String key, long value);

    long getLong(@NonNull String key);

    void putDouble(@NonNull String key, double value);

    double getDouble(@NonNull String key);

    void putBoolean(@NonNull String key, boolean value);

    boolean getBoolean(@NonNull String key);

    <T> void putObject(@NonNull String key, @NonNull T object, @NonNull Class<T> type);

    @Nullable <T> T getObject(@NonNull String key, Class<T> type);

    void deleteValue(@NonNull String key);
}
