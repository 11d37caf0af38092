/*
 * Declares an internal, memberless class whose private constructor blocks outside instantiation.
 */
package com.brabevel

internal class Companion private constructor()
