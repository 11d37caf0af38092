/*
 * The private constructor leaves no ordinary way to create an instance.
 */
package com.brabevel

class PrivateConstructorMarker private constructor()
