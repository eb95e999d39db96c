/*
 * The table of tag data types. Each TagDataType has a type number, the number of bytes one element
 * takes (0 for strings and structures, whose size comes from the value) and its rank (0 for a
 * scalar, 1 or 2 for arrays). Array type numbers are the element type number plus 1000 per
 * dimension, so a two-dimensional S32 array (2043) indexed once becomes a one-dimensional one
 * (1043); only the one-dimensional structure array is 305, beside the structure's 300. The enum
 * name is the prefix of a system id text: "S32-5" is tag 5 of the S32 ids, and "S32_1D-7(3)" is
 * element 3 of array 7.
 */
package com.renlalio.common.model.tag;

import java.util.HashMap;
import java.util.Map;

import unnamed.IdCodec;
import unnamed.TagTypes;

public class AdcTagDefine {

    // the kind of element value of a type number
    public static TagDataType.Category GetCategory(int dataType) {
        return TagDataType.getEnum(dataType).getCategory();
    }

    public enum TagDataType {
        UNKNOWN(0, 0),
        // Discrete inputs and outputs, internal bits and module status bits
        DI(11, 1), DO(12, 1), C(14, 1), MST(180, 1),
        // Analog inputs and outputs of each integer and float width, with the internal types
        AIUS8(21, 1), AOUS8(22, 1), US8(23, 1),
        AIUS16(31, 2), AOUS16(32, 2), US16(33, 2),
        AIS32(41, 4), AOS32(42, 4), S32(43, 4),
        AIS16(51, 2), AOS16(52, 2), S16(53, 2),
        AIF32(61, 4), AOF32(62, 4), F32(63, 4),
        BCD16(73, 2), BCD32(83, 4),
        STR(113, 0),
        // Discrete inputs and outputs packed into words, and module status words
        DIW32(141, 4), DOW32(142, 4), DIW16(151, 2), DOW16(152, 2), MSW(160, 4),
        // Read-only system bits and words
        SBR(200, 1), SWR(210, 4),
        STRUCT(300, 0), UDISTRUC(205, 0),
        C_1D(1014, 1), US8_1D(1023, 1), US16_1D(1033, 2), S32_1D(1043, 4), S16_1D(1053, 2),
        F32_1D(1063, 4), BCD16_1D(1073, 2), BCD32_1D(1083, 4), STR_1D(1113, 0), STRUCT_1D(305, 0),
        C_2D(2014, 1), US8_2D(2023, 1), US16_2D(2033, 2), S32_2D(2043, 4), S16_2D(2053, 2),
        F32_2D(2063, 4), BCD16_2D(2073, 2), BCD32_2D(2083, 4), STR_2D(2113, 0), STRUCT_2D(2300, 0);

        private static final Map<Integer, TagDataType> byNumber = new HashMap<>();

        static {
            for (TagDataType t : values()) {
                byNumber.put(t.typeNumber, t);
            }
        }

        private final int typeNumber;
        private final int elementBytes;

        TagDataType(int typeNumber, int elementBytes) {
            this.typeNumber = typeNumber;
            this.elementBytes = elementBytes;
        }

        public int getTypeNumber() {
            return typeNumber;
        }

        // bytes per element; 0 when the value decides (strings, structures)
        public int getElementBytes() {
            return elementBytes;
        }

        /**
         * Bytes that count elements take: a bit a whole byte each when wholeBytes is set, else
         * eight bits to a byte; a string's elements are its characters, one byte each.
         */
        public int getSizeInBytes(boolean wholeBytes, int count) {
            Category c = getCategory();
            return c == Category.BIT && !wholeBytes ? (count + 7) / 8
                : (c == Category.STRING ? 1 : elementBytes) * count;
        }

        /**
         * Smallest element value: 0 for bits, unsigned and BCD types, the most negative value of
         * the width for signed integers (S16, S32 and the types held as them), the most negative
         * float for floats; null for strings and structures.
         */
        public Number getMinValue() {
            Category c = getCategory();
            return c == Category.FLOAT ? (Number) (-Float.MAX_VALUE) : c == Category.BIT ? (Number) 0
                : c == Category.INTEGER ? (Number) (isSigned() ? (int) -(1L << (elementBytes * 8 - 1)) : 0) : null;
        }

        /**
         * Largest element value: 1 for bits, all nines for BCD (9999 for BCD16), the top of the
         * width for integers (a Long past the int range), the largest float for floats;
         * null for strings and structures.
         */
        public Number getMaxValue() {
            Category c = getCategory();
            int bits = elementBytes * 8;
            if (c == Category.INTEGER) {
                int e = typeNumber % 1000;
                long max = e == 73 || e == 83 ? (long) Math.pow(10, elementBytes * 2) - 1
                    : isSigned() ? (1L << (bits - 1)) - 1 : (1L << bits) - 1;
                return max <= Integer.MAX_VALUE ? (Number) (int) max : (Number) max;
            }
            return c == Category.FLOAT ? (Number) Float.MAX_VALUE : c == Category.BIT ? (Number) 1 : null;
        }

        // integer types held internally as S16 or S32
        private boolean isSigned() {
            int t = TagTypes.toSystemType(typeNumber % 1000);
            return t == S16.typeNumber || t == S32.typeNumber;
        }

        public int getRank() {
            return TagTypes.rank(typeNumber);
        }

        /** The kinds of element value; an array is filled only with a value of its own kind. */
        public enum Category { NONE, BIT, INTEGER, FLOAT, STRING, STRUCTURE }

        /** The kind of this type's element value. */
        public Category getCategory() {
            int e = TagTypes.toElementType(typeNumber);
            return e == 0 ? Category.NONE
                : e == 11 || e == 12 || e == 14 || e == 180 || e == 200 ? Category.BIT
                : e >= 61 && e <= 63 ? Category.FLOAT
                : e == 113 ? Category.STRING
                : TagTypes.isStructureType(e) ? Category.STRUCTURE
                : Category.INTEGER;
        }

        public TagDataType getElementType() {
            return getEnum(TagTypes.toElementType(typeNumber));
        }

        /**
         * The type with the same element type and the given rank; UNKNOWN when there is no array
         * of this element type.
         */
        public TagDataType getTypeByRank(int rank) {
            return getEnum(TagTypes.ofRank(TagTypes.toElementType(typeNumber), rank));
        }

        /**
         * The type that has this type's rank and the element type of newType.
         */
        public TagDataType getCastType(TagDataType newType) {
            return newType.getElementType().getTypeByRank(getRank());
        }

        /**
         * Decodes a system id text of this type, such as "S32-5" or "S32_2D-7(2),(3)", into its
         * long value; see IdCodec for the layout. An I/O address id such as "DI-1.2.3.4" packs its
         * four numbers, 6 bits each, into the number and row fields. Text that is not an id of
         * this form gives 0.
         */
        public long getSysId(String sysId) {
            int dash = sysId.indexOf('-');
            int paren = sysId.indexOf('(');
            String num = sysId.substring(dash + 1, paren < 0 ? sysId.length() : paren).trim();
            try {
                if (num.contains(".")) {
                    long packed = 0;
                    for (String part : num.split("\\.")) {
                        packed = (packed << 6) | (Integer.parseInt(part.trim()) & 0x3f);
                    }
                    return IdCodec.encode(typeNumber, (int) (packed >>> 16), (int) (packed & 0xffff), 0);
                }
                int[] idx = new int[0];
                if (paren >= 0) {
                    String[] parts = sysId.substring(paren).replaceAll("[()]", "").split(",");
                    idx = new int[parts.length];
                    for (int i = 0; i < parts.length; i++) {
                        idx[i] = Integer.parseInt(parts[i].trim());
                    }
                }
                // Indexes are written row first, so a single index is the column.
                int row = idx.length > 1 ? idx[0] : 0;
                int col = idx.length > 0 ? idx[idx.length - 1] : 0;
                return IdCodec.encode(typeNumber, Integer.parseInt(num), row, col);
            } catch (NumberFormatException ex) {
                return 0;
            }
        }

        public static TagDataType getEnum(int typeNumber) {
            return byNumber.getOrDefault(typeNumber, UNKNOWN);
        }

        /**
         * The type named by the prefix of a system id text, up to its dash; UNKNOWN when the
         * prefix names no type.
         */
        public static TagDataType getEnum(String sysId) {
            int dash = sysId == null ? -1 : sysId.indexOf('-');
            if (dash > 0) {
                try {
                    return valueOf(sysId.substring(0, dash));
                } catch (IllegalArgumentException ex) {
                    return UNKNOWN;
                }
            }
            // a bare type name, as the CSV files write it
            try {
                return sysId == null || sysId.isEmpty() ? UNKNOWN : valueOf(sysId.trim());
            } catch (IllegalArgumentException ex) {
                return UNKNOWN;
            }
        }

        // the id type key is the type number of the ids' own data type
        public static TagDataType getEnumBySysIdType(int sysIdType) {
            return getEnum(sysIdType);
        }

        // the type that a long system id was encoded with
        public static TagDataType getEnumBySysId(long sysId) {
            return getEnum(IdCodec.getSysIdType(sysId));
        }

        /** The system id text of this type for a long id, as getSysId reads it back. */
        public String format(Long sysId) {
            long id = sysId;
            int row = IdCodec.getRow(id), col = IdCodec.getColumn(id);
            return name() + "-" + ((id >>> 32) & 0xfffff) + (row > 0 ? "(" + row + "),(" + col + ")" : col > 0 ? "(" + col + ")" : "");
        }

        public static boolean isValidTypeNumber(int typeNumber) {
            return typeNumber != 0 && byNumber.containsKey(typeNumber);
        }
    }
}
