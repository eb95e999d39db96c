/*
 * A compiled instruction that another instruction can expand into, such as the further copies of
 * a long CPY.
 */
package unnamed;

public interface InstructionNode {
}
