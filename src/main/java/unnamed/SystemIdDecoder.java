/*
 * Reads the module location out of the id of an I/O tag, whose address "TYPE-group.base.slot.point"
 * is packed 6 bits a number across the id's number and row fields (see
 * AdcTagDefine.TagDataType.getSysId and IdCodec).
 */
package unnamed;

public class SystemIdDecoder {

    // {group, base, slot, point}
    public static int[] toLocation(long id) {
        return new int[] {(int) (id >>> 34) & 0x3f, IdCodec.getBase(id), IdCodec.getSlot(id), (int) (id >>> 16) & 0x3f};
    }
}
