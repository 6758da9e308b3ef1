/*
 * Mutable holder pairing a data value with its key, display texts, position and selected flag.
 */
package model;

public class SelectableItem<T> {
	public String key;
	public String label;
	public String hint;
	public int position = 0;
	public boolean selected;
	public T data;
}
