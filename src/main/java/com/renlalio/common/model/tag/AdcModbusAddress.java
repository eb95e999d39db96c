/*
 * The project's pool of Modbus addresses. Bit types live in the coil space above 0 and all other
 * types in the holding-register space above 40000; each space holds addresses base + 1 to
 * base + 65536, and an offset is an address less its base. A bit or a value of up to 16 bits takes
 * one address, a 32-bit value two, and a string ModbusSize(length) per element. The pool counts
 * how often each address is claimed, so freeing one tag's range leaves another's in place.
 */
package com.renlalio.common.model.tag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import unnamed.TagTypes;

public class AdcModbusAddress {

    private static final int SPACE_SIZE = 65536;

    // claims per offset, by base address
    private final Map<Integer, int[]> claims = new HashMap<>();

    public AdcModbusAddress() {
    }

    // a pool holding the ranges the tags (and structure elements) already have
    public AdcModbusAddress(Vector<AdcTag> tags) {
        claimAll(tags);
    }

    private void claimAll(List<AdcTag> tags) {
        for (AdcTag tag : tags) {
            if (tag.isStructure()) {
                claimAll(tag.getStructureElements());
            } else if (tag.getModbusStartAddr() != 0) {
                allocateExplicitRange(tag.getDataType(), tag.getModbusStartAddr(), tag.getModbusLastAddr());
            }
        }
    }

    // a pool of the same kind over the given tags
    public AdcModbusAddress create(Vector<AdcTag> tags) {
        return new AdcModbusAddress(tags);
    }

    // a copy whose claims change apart from this pool's
    @Override
    public AdcModbusAddress clone() {
        AdcModbusAddress copy = new AdcModbusAddress();
        claims.forEach((base, used) -> copy.claims.put(base, used.clone()));
        return copy;
    }

    // an address lies in the 65536 addresses after the type's base address
    public static boolean IsAddressValid(int dataType, int address) {
        int base = getBaseAddress(dataType);
        return address > base && address <= base + SPACE_SIZE;
    }

    public static int getBaseAddress(int dataType) {
        return TagTypes.isBitType(dataType) ? 0 : 40000;
    }

    // addresses per unit of the type: a string counts its registers as units
    public int getAddressSize(int dataType) {
        if (TagTypes.isStringType(dataType) || TagTypes.isBitType(dataType)) {
            return 1;
        }
        return Math.max(1, (AdcTagDefine.TagDataType.getEnum(dataType).getElementBytes() + 1) / 2);
    }

    // all addresses the tag needs
    public int getNumAddresses(AdcTag tag) {
        return tag.getModbusAddressUnits() * getAddressSize(tag.getDataType());
    }

    // addresses of one element of the tag
    public int getBasicNumAddresses(AdcTag tag) {
        return (tag.isStringTag() ? AdcString.ModbusSize(tag.getStrLength()) : 1) * getAddressSize(tag.getDataType());
    }

    private int[] space(int dataType) {
        return claims.computeIfAbsent(getBaseAddress(dataType), k -> new int[SPACE_SIZE + 1]);
    }

    /**
     * Claims count addresses from start; a start of 0 means no address and claims nothing, and
     * addresses outside the type's space are ignored.
     */
    public void allocateExplicitNum(int dataType, int start, int count) {
        addClaims(dataType, start, count, 1);
    }

    public void deallocateExplicitNum(int dataType, int start, int count) {
        addClaims(dataType, start, count, -1);
    }

    // start through last inclusive
    public void allocateExplicitRange(int dataType, int start, int last) {
        allocateExplicitNum(dataType, start, last - start + 1);
    }

    public void deallocateExplicitRange(int dataType, int start, int last) {
        deallocateExplicitNum(dataType, start, last - start + 1);
    }

    private void addClaims(int dataType, int start, int count, int delta) {
        if (start == 0) {
            return;
        }
        int[] space = space(dataType);
        int first = start - getBaseAddress(dataType);
        for (int off = Math.max(first, 1); off < first + count && off <= SPACE_SIZE; off++) {
            space[off] = Math.max(0, space[off] + delta);
        }
    }

    /**
     * True when the count addresses from start + offset all lie in the type's space and none is
     * claimed.
     */
    public boolean isAvailable(int dataType, int start, int offset, int count) {
        int first = start + offset - getBaseAddress(dataType);
        return first >= 1 && isFree(space(dataType), first, count);
    }

    private static boolean isFree(int[] space, int first, int count) {
        if (first + count - 1 > SPACE_SIZE) {
            return false;
        }
        for (int off = first; off < first + count; off++) {
            if (space[off] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The lowest offset at which units of the type fit, without claiming them; throws
     * IllegalArgumentException when the space has no such room.
     */
    public Integer nextAvailOffsetNoAlloc(int dataType, int units) {
        int count = units * getAddressSize(dataType);
        int[] space = space(dataType);
        for (int off = 1; off + count - 1 <= SPACE_SIZE; off++) {
            if (isFree(space, off, count)) {
                return off;
            }
        }
        throw new IllegalArgumentException("No room for " + count + " Modbus addresses above " + getBaseAddress(dataType));
    }

    /**
     * The highest offset at which the tag's whole range fits, without claiming it; throws
     * IllegalArgumentException when the space has no such room.
     */
    public Integer lastAvailOffsetNoAlloc(AdcTag tag) {
        int count = getNumAddresses(tag);
        int[] space = space(tag.getDataType());
        for (int off = SPACE_SIZE - count + 1; off >= 1; off--) {
            if (isFree(space, off, count)) {
                return off;
            }
        }
        throw new IllegalArgumentException("No room for " + count + " Modbus addresses above " + getBaseAddress(tag.getDataType()));
    }
}
