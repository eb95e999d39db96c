/*
 * Something that the string operands of a called program's scans are made for: a call, so that
 * each call of a program gets strings of its own.
 */
package unnamed;

public interface Owner {
}
