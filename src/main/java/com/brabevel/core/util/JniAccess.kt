/*
 * A marker annotation that is kept in class files (BINARY retention) but is not visible through
 * reflection, and can be placed on classes, members, constructors and accessors.
 */
package com.brabevel.core.util

/**
 * Marks a member that the native core reaches through JNI, so it keeps its name and signature.
 */
@Retention(AnnotationRetention.BINARY)
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.FIELD,
    AnnotationTarget.CONSTRUCTOR,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER
)
annotation class JniAccess
