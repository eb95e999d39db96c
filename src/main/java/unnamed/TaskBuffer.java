/*
 * An ordered list of compiled items: the code of one task segment, a UDI body or the whole laid-out
 * program. The first item is the entry that jumps and calls lead to; the last one closes the
 * segment. computeSize gives every item its offset from a start and returns the size they take.
 */
package unnamed;

import java.util.List;

public interface TaskBuffer {

    List<AbstractOperandBinding> getItems();

    void addItem(Program program, AbstractOperandBinding item);

    /**
     * Appends the items of another buffer after this one's.
     */
    void appendBuffer(TaskBuffer buffer);

    int computeSize(int start);

    void setBaseAddress(int address);

    /**
     * The entry item, or null when the buffer is empty.
     */
    AbstractOperandBinding getOperandRef();

    /**
     * The closing item, or null when the buffer is empty.
     */
    AbstractOperandBinding getRungRef();

    int size();

    AbstractOperandBinding get(int index);
}
