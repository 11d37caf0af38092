/*
 * Declares an empty internal class that no code outside it can instantiate.
 */
package com.brabevel

internal class Defaults private constructor()
