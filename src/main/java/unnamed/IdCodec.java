/*
 * Packs a tag system id into a long: the id's data type number in the top 12 bits, the tag number
 * in the next 20, then the 1-based row and column of an array element in 16 bits each (0 for a
 * whole tag).
 */
package unnamed;

public class IdCodec {

    public static long encode(int sysIdType, int number, int row, int col) {
        return ((long) (sysIdType & 0xfff) << 52) | ((long) (number & 0xfffff) << 32) | ((long) (row & 0xffff) << 16) | (col & 0xffff);
    }

    public static int getSysIdType(long id) {
        return (int) (id >>> 52);
    }

    // the 1-based row of an array element's id, 0 for a whole tag
    public static int getRow(long id) {
        return (int) (id >>> 16) & 0xffff;
    }

    // the 1-based column of an array element's id, 0 for a whole tag
    public static int getColumn(long id) {
        return (int) id & 0xffff;
    }

    /*
     * The base and slot of an I/O address id, whose group, base, slot and point are packed 6 bits
     * each across the number and row fields (see AdcTagDefine.TagDataType.getSysId).
     */

    public static int getBase(long id) {
        return (int) (id >>> 28) & 0x3f;
    }

    public static int getSlot(long id) {
        return (int) (id >>> 22) & 0x3f;
    }

    /**
     * The id of an array element: the array's id with the element's row and column, from an
     * index that is column first as AdcArray gives it, so {3, 2} is row 2, column 3.
     */
    public static long elementId(long arrayId, int[] indexes) {
        int col = indexes.length > 0 ? indexes[0] : 0;
        int row = indexes.length > 1 ? indexes[1] : 0;
        return (arrayId & ~0xffffffffL) | encode(0, 0, row, col);
    }
}
