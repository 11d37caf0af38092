/*
 * Holds a native pointer value as a Long. Instances come only from create, which registers each
 * new object with CppSharedPtrReference together with that value.
 */
package com.brabevel.core.util

@JniAccess
class CppSharedPtr private constructor(private val cppPtr: Long) {

    @JniAccess
    fun get(): Long {
        return cppPtr
    }

    @JniAccess
    companion object {

        init {
            System.loadLibrary("multiplatform")
        }

        @JniAccess
        @JvmStatic
        fun create(cppPtr: Long): CppSharedPtr {
            // The constructor is private, so every instance passes through this registration.
            val ptr= CppSharedPtr(cppPtr)

            CppSharedPtrReference.register(ptr, cppPtr)

            return ptr
        }
    }

}
