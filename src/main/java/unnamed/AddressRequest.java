/*
 * Something a layout gives an address to: a tag, a parameter or a variable entry of a memory
 * section. getTypeMask gives the top nibble that marks an address by the kind of value it holds,
 * as the variable entries put it in their addresses: 0x7 for integers, 0x8 for floats, 0xA for
 * strings, none for bits and bytes.
 */
package unnamed;

public interface AddressRequest {

    String getName();

    int getDataSize();

    static long getTypeMask(int dataType) {
        if (TagTypes.isFloatType(dataType)) {
            return 0x80000000L;
        }
        if (TagTypes.isStringType(dataType)) {
            return 0xa0000000L;
        }
        if (TagTypes.isBitType(dataType) || TagTypes.isByteType(dataType)) {
            return 0;
        }
        return 0x70000000L;
    }
}
