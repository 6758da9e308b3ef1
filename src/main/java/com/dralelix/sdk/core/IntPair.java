/*
 * A mutable pair of boxed Integers; both fields start null.
 */
package com.dralelix.sdk.core;

class IntPair
{
  Integer first;
  Integer second;
}
