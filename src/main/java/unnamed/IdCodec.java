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
}
