/*
 * Mutable holder pairing two values in public, reassignable fields; serializable.
 */
package app.storage;

import java.io.Serializable;

public class Pair2<X, Y> implements Serializable {

  public X first;
  public Y second;

  public Pair2(X x, Y y) {
    first = x;
    second = y;
  }
}
