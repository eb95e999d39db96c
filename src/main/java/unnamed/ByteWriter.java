/*
 * Collects the byte code of a compiled program as 32-bit words, the form the PLC loads, and keeps a
 * listing: one line per emitted item with its word offset, its words in hex and its text.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ByteWriter {

    private final List<Integer> words = new ArrayList<>();
    private final StringBuilder listing = new StringBuilder();

    public void writeInt(int value) {
        words.add(value);
    }

    public void writeInts(int... values) {
        for (int value : values) {
            words.add(value);
        }
    }

    /**
     * Appends a block of words that was laid out elsewhere, such as a data block's contents.
     */
    public void appendBlock(List<Integer> block) {
        int start = words.size();
        words.addAll(block);
        list(start, "BLOCK " + block.size());
    }

    /**
     * Adds a listing line for the words written since start.
     */
    public void list(int start, String text) {
        listing.append(toHex(start)).append(':');
        for (int i = start; i < words.size(); ++i) {
            listing.append(' ').append(toHex(words.get(i)));
        }
        listing.append("\t").append(text).append('\n');
    }

    public int size() {
        return words.size();
    }

    public List<Integer> getIntValues() {
        return words;
    }

    public String getListing() {
        return listing.toString();
    }

    public static String toHex(long value) {
        return String.format("%08X", value & 0xffffffffL);
    }
}
