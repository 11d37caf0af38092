/*
 * Declares a class with no members and only a private constructor.
 */
package com.brabevel

internal class Utils2 private constructor()
