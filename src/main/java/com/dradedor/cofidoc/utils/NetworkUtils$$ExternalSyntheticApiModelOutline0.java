/*
 * Declares an empty final class that has no fields, constructors or methods.
 */
package com.dradedor.cofidoc.utils;

public final class NetworkUtils$$ExternalSyntheticApiModelOutline0 {}
