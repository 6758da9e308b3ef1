/*
 * Declares an empty, package-private interface, visible only to types in this package.
 */
package com.dralelix.sdk.core;

interface Marker {}
