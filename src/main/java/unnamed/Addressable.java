/*
 * A logic value that can be turned into its negation without emitting an instruction; the
 * compiler inverts IF, WHILE and REPEAT conditions and NOT operands through it.
 */
package unnamed;

public interface Addressable {
	/** Inverts this value in place and returns it. */
	Expr invert();
}
