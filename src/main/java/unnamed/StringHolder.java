/*
 * Holds one String in a public, mutable text field.
 */
package unnamed;

public final class StringHolder {
	public String text;
}
