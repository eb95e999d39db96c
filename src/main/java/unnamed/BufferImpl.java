/*
 * The list-backed TaskBuffer. Items keep the order they are added in; computeSize lays them out one
 * after another and remembers the start as the base address.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A TaskBuffer that keeps one ordered list of bindings: added items and appended buffers go to its
 * end, computeSize gives each item its offset, and the first and last items serve as the operand
 * and rung references, both null while the list is empty.
 */
public class BufferImpl implements TaskBuffer {

    private final List<AbstractOperandBinding> items = new ArrayList<>();
    private int baseAddress;

    @Override
    public List<AbstractOperandBinding> getItems() {
        return items;
    }

    @Override
    public void addItem(Program program, AbstractOperandBinding item) {
        items.add(item);
    }

    @Override
    public void appendBuffer(TaskBuffer buffer) {
        // The other buffer's items are added after this buffer's, in their order, so both lists
        // hold the same binding objects.
        items.addAll(buffer.getItems());
    }

    @Override
    public int computeSize(int start) {
        baseAddress = start;
        int offset = start;
        for (AbstractOperandBinding item : items) {
            // Each item gets the running offset before its size is added, so its size must be
            // final by now; sizes 3 and 5 from start 10 give offsets 10 and 13 and a result of 8.
            item.assignOffsets(offset);
            offset += item.getSize();
        }
        return offset - start;
    }

    @Override
    public void setBaseAddress(int address) {
        // This replaces the base address that computeSize stored but leaves the items' offsets as
        // they are.
        baseAddress = address;
    }

    @Override
    public AbstractOperandBinding getOperandRef() {
        return items.isEmpty() ? null : items.get(0);
    }

    @Override
    public AbstractOperandBinding getRungRef() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public AbstractOperandBinding get(int index) {
        return items.get(index);
    }
}
