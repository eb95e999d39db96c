/*
 * Something that a jump can lead to, known by its op index: the debugger continues at the
 * breakpoint after it.
 */
package unnamed;

public interface TagRef {

	int getOpIndex();
}
