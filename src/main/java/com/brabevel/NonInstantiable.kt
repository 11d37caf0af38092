/*
 * Empty class with only a private constructor, so code outside it cannot create instances.
 */
package com.brabevel

class NonInstantiable private constructor()
