/*
 * Mutable holder grouping four values in public fields, without Serializable.
 */
package app.storage;

public class Quadruple<X, Y, Z, W> {
  public X first;
  public Y second;
  public Z third;
  public W fourth;

  public Quadruple(X x, Y y, Z z, W w) {
    first = x;
    second = y;
    third = z;
    fourth = w;
  }
}
