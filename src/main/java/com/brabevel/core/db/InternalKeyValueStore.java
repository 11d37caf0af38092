/*
 * Stores strings, numbers, booleans and Gson-serialized objects in a native storage object reached
 * through a shared pointer. Each typed value is turned into text before the native putValue0 call
 * and parsed back from getValue0. Every typed getter reads through getString, which logs and
 * swallows any Error or Exception from the native side and returns null. The getters then fall
 * back to INVALID_LONG, INVALID_DOUBLE, false or null when the text is missing or unparseable.
 * Writes and deletes have no such guard.
 */
package com.brabevel.core.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.util.CppSharedPtr;

public final class InternalKeyValueStore implements KeyValueStore {

    static {
        // Loaded once when the class initializes, before any native method below can be bound;
        // without it those calls throw UnsatisfiedLinkError.
        System.loadLibrary("multiplatform");
    }

    /**
     * Supplied by the caller and passed unchanged to every native call; this class never creates
     * or releases it.
     */
    private final CppSharedPtr storagePtr;
    /**
     * One Gson instance serves both putObject and getObject.
     */
    private final Gson gson;

    public InternalKeyValueStore(CppSharedPtr cppStoragePtr) {
        this.storagePtr = cppStoragePtr;
        gson = new Gson();
    }

    //region native methods
    private native void putValue0(CppSharedPtr storage, @NonNull String key, @Nullable String value);
    private native String getValue0(CppSharedPtr storage, @NonNull String key);
    private native void deleteValue0(CppSharedPtr storage,@NonNull  String key);
    //endregion

    //region KeyValueStore

    @Override
    public void putString(@NonNull String key, @NonNull String value) {
        // Not wrapped in try/catch, so a failure in the native write reaches the caller.
        putValue0(storagePtr, key, value);
    }

    @Override
    @Nullable
    public String getString(@NonNull String key) {
        String result = null;

        try {
            result = getValue0(storagePtr, key);
        } catch (Error | Exception error) {
            // Catching Error as well means a native or linkage error is logged and turned into a
            // null result instead of propagating.
            Plog.w("Error retrieving value with key = " + key + " \n Error =  " + error.getMessage());
        }

        return result;
    }

    @Override
    public void putLong(@NonNull String key, long value) {
        // Stored as decimal text, e.g. 42L becomes "42", which Long.parseLong in getLong reads
        // back.
        String valueStr = String.valueOf(value);
        putValue0(storagePtr, key, valueStr);
    }

    @Override
    public long getLong(@NonNull String key) {
        String value = getString(key);

        // Returned when the key is absent or its text is not a long, so a stored Long.MIN_VALUE
        // looks the same as a missing one.
        long result = INVALID_LONG;
        if (value != null) {
            try {
                result = Long.parseLong(value);
            } catch (NumberFormatException e) {
                Plog.w("Can not parse stored long");
            }
        }

        return result;
    }

    @Override
    public void putDouble(@NonNull String key, double value) {
        String valueStr = String.valueOf(value);
        putValue0(storagePtr, key, valueStr);
    }

    @Override
    public double getDouble(@NonNull String key) {
        String value = getString(key);

        // Default when nothing parses; Double.MIN_VALUE is the smallest positive double, not a
        // negative value.
        double result = INVALID_DOUBLE;
        if (value != null) {
            try {
                result = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                Plog.w("Can not parse stored double");
            }
        }

        return result;
    }

    @Override
    public void putBoolean(@NonNull String key, boolean value) {
        String valueStr = Boolean.toString(value);
        putValue0(storagePtr, key, valueStr);
    }

    @Override
    public boolean getBoolean(@NonNull String key) {
        String value = getString(key);

        boolean result = false;
        if (value != null) {
            try {
                // Yields true only for "true" in any letter case, so stored text such as "yes" or
                // "1" reads as false.
                result = Boolean.parseBoolean(value);
            } catch (NumberFormatException e) {
                Plog.w("Can not parse stored boolean");
            }
        }

        return result;
    }

    @Override
    public <T> void putObject(@NonNull String key, @NonNull T object, @NonNull Class<T> type) {
        // Serializes using the declared type, so fields of a runtime subclass beyond that type are
        // not written.
        String serializedObject = gson.toJson(object, type);

        putValue0(storagePtr, key, serializedObject);
    }

    @Override
    @Nullable
    public <T> T getObject(@NonNull String key, Class<T> type) {
        String value = getString(key);

        T object = null;
        try {
            // If the key is absent, value is null and Gson returns null, so the result is null
            // without an exception.
            object = gson.fromJson(value, type);
        } catch (JsonSyntaxException e) {
            Plog.w("Could not parse persisted object. Error message: " + e.getMessage());
        }

        return object;
    }

    @Override
    public void deleteValue(@NonNull String key) {
        deleteValue0(storagePtr, key);
    }

    //endregion
}
