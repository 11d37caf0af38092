/*
 * Base class for each configuration section view. It keeps one native section handle and turns
 * typed reads and writes into native calls keyed by field name. Subclasses call the protected
 * getters and setters with a literal field name, and each pair forwards the handle and name to a
 * private native method. Nothing is cached on the Java side, so every read goes back to native
 * code, including a read right after a write through another view holding the same handle.
 */
package com.brabevel.core.configuration;

import com.brabevel.core.util.CppSharedPtr;

import java.util.List;

class ConfigurationSection {
    static {
        // Loads the native library behind the native methods when the class is initialised, before
        // any instance can call them; ConfigurationWrapper loads the same library.
        System.loadLibrary("multiplatform");
    }

    /**
     * Handle passed to every native call; it is set once in the constructor and never replaced.
     */
    private final CppSharedPtr cppConfigurationSection;

    public ConfigurationSection(CppSharedPtr cppConfigurationSection) {
        this.cppConfigurationSection = cppConfigurationSection;
    }

    /**
     * The native float read returns a double, which getFloat narrows.
     */
    private native double getFloat0(CppSharedPtr cppConfigurationSection, String fieldName);
    private native boolean getBoolean0(CppSharedPtr cppConfigurationSection, String fieldName);
    private native int getInteger0(CppSharedPtr cppConfigurationSection, String fieldName);
    private native String getString0(CppSharedPtr cppConfigurationSection, String fieldName);
    private native List<String> getStringList0(CppSharedPtr cppConfigurationSection, String fieldName);

    private native void setFloat0(CppSharedPtr cppConfigurationSection, String fieldName, float arg);
    private native void setBoolean0(CppSharedPtr cppConfigurationSection, String fieldName, boolean arg);
    private native void setInteger0(CppSharedPtr cppConfigurationSection, String fieldName, int arg);
    private native void setString0(CppSharedPtr cppConfigurationSection, String fieldName, String arg);
    private native void setStringList0(CppSharedPtr cppConfigurationSection, String fieldName, List<String> arg);

    private native boolean getIsValid0(CppSharedPtr cppConfigurationSection);

    protected float getFloat(String fieldName) {
        // Narrowing cast: a stored double such as 0.1 becomes the nearest float, about
        // 0.100000001, so exact comparisons with double constants may fail.
        return (float) getFloat0(cppConfigurationSection, fieldName);
    }

    protected boolean getBoolean(String fieldName) {
        return getBoolean0(cppConfigurationSection, fieldName);
    }

    protected int getInteger(String fieldName) {
        return getInteger0(cppConfigurationSection, fieldName);
    }

    protected String getString(String fieldName) {
        return getString0(cppConfigurationSection, fieldName);
    }

    protected List<String> getStringList(String fieldName) {
        return getStringList0(cppConfigurationSection, fieldName);
    }

    protected void setFloat(String fieldName, float arg) {
        setFloat0(cppConfigurationSection, fieldName, arg);
    }

    protected void setBoolean(String fieldName, boolean arg) {
        setBoolean0(cppConfigurationSection, fieldName, arg);
    }

    protected void setInteger(String fieldName, int arg) {
        setInteger0(cppConfigurationSection, fieldName, arg);
    }

    protected void setString(String fieldName, String arg) {
        setString0(cppConfigurationSection, fieldName, arg);
    }

    protected void setStringList(String fieldName, List<String> arg) {
        setStringList0(cppConfigurationSection, fieldName, arg);
    }

    /**
     * Validity is decided entirely by native code for this section's handle.
     */
    public boolean isValid() {
        return getIsValid0(cppConfigurationSection);
    }
}
