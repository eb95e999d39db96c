/*
 * Reads an EDS device description file into a model of device identity, parameters, parameter
 * groups, arrays, assemblies and connections, kept in serializable classes whose setters carry XML
 * annotations. The constructor calls readEdsSections once per stage; each call rereads the whole
 * file and passes the comma-split values of each matching entry to a handler lambda. Stage order
 * matters, because later handlers resolve references through the parameters, arrayEntries and
 * assemblies maps that earlier stages fill. Format problems become IllegalEdsFormatException,
 * tagged with the current line and keyword, and are collected as text in the errors list rather
 * than ending the import.
 */
package com.renlalio.common.model.plc;

import com.renlalio.common.model.ftp.AdcVersionId;
import com.renlalio.common.model.tag.AdcTagDefine;
import com.renlalio.core.xml.GenericXmlAdapter;
import com.renlalio.data.IpAddressParser;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import unnamed.ParseUtil;
import unnamed.VersionInfo;

/**
 * All work happens in the constructor; afterwards getConnectionStore holds the result and
 * getErrors the messages. Reference, Assembly and ArrayEntry are non-static inner classes so they
 * can look up this instance's parameter, array and assembly maps.
 */
public class EthernetIPDeviceTemplate implements Serializable {

    /**
     * Converts text to the requested boxed Number type by reflection: a "0b" or "0B" prefix is
     * read as binary through valueOf(String, int), and anything else goes to the type's static
     * decode, which accepts decimal, 0x or # hex and leading-zero octal. With Integer.class,
     * "0b101" gives 5 and "0x1F" gives 31. The type must offer a static decode(String), so it
     * suits Integer and Long but not Float, which is why F32 uses Float::valueOf. Every failure is
     * rethrown as RuntimeException, so callers wanting a fallback must catch Exception, as
     * DataType.parseOrDefault does.
     */
    private static <T extends Number> T parseNumber(String strNum, Class<T> type) {
        try {
            return strNum.toLowerCase().startsWith("0b") ?
                    type.cast(type.getMethod("valueOf", String.class, int.class).invoke(null, strNum.substring(2), 2)) :
                    type.cast(type.getMethod("decode", String.class).invoke(null, strNum));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Maps numeric data type codes read from the file to value handling: each constant parses text
     * into a value, reports byte size and value bounds taken from a tag type, and turns a value
     * into little-endian bytes. Constructors register each constant under its codes in typeByCode,
     * so findTypeByCode and resolveType can turn a code into a constant. Constants with an empty
     * code list are never returned by a code lookup and are reachable only by name, for example
     * through Parameter.setTypeName.
     */
    public static enum DataType {

        /**
         * The parser accepts "true" in any case as 1; any other text must decode as an integer,
         * non-zero giving 1 and zero giving 0, so "false" or "yes" makes it throw and
         * parseOrDefault returns its fallback. The byte converter yields a single byte: 0 for
         * null, 1 for a value whose text is "true", otherwise the decoded integer mapped to 1 or
         * 0, with 0 as the fallback passed to ParseUtil.parseOrDefault.
         */
        C(s -> Boolean.parseBoolean(s) || Integer.decode(s) != 0 ? 1 : 0,
                Arrays.asList(4, 0xc1), AdcTagDefine.TagDataType.C,
                val -> new byte[] { val == null ? 0 : Boolean.parseBoolean(val.toString()) ?
                        (byte) 1 : ((Integer) ParseUtil.parseOrDefault(s -> Integer.decode(s) != 0 ? 1 : 0,
                        val.toString(), 0)).byteValue() }),
        /**
         * Code 0xd0 is also registered by STR further down; registerCode uses Map.put, so the
         * later constant wins and findTypeByCode(0xd0) returns STR. Reordering the constants would
         * change that lookup.
         */
        US8(Arrays.asList(5, 8, 0xc2, 0xc6, 0xd0, 0xd1), AdcTagDefine.TagDataType.US8),
        US16(Arrays.asList(1, 2, 0xc7, 0xd2), AdcTagDefine.TagDataType.US16),
        S16(Arrays.asList(3, 0xc3), AdcTagDefine.TagDataType.S16),
        S32(Arrays.asList(6, 9, 0xc4), AdcTagDefine.TagDataType.S32),
        /**
         * Parses through Long so values above Integer.MAX_VALUE fit, and sets its own name and the
         * bounds 0 to 0xFFFFFFFF, replacing those taken from the S32 tag type. Because that tag
         * type is in the integral list, isIntegral is true. resolveType also returns this constant
         * for the codes in indUdintConversions.
         */
        US32(s -> parseNumber(s, Long.class), Arrays.asList(0xc8, 0xd3), AdcTagDefine.TagDataType.S32,
                "Integer, 32 Bit Unsigned", 0L, 0xFFFFFFFFL),
        /**
         * With an empty code list these constants are never registered, so findTypeByCode never
         * returns them.
         */
        BCD16(Collections.emptyList(), AdcTagDefine.TagDataType.BCD16),
        BCD32(Collections.emptyList(), AdcTagDefine.TagDataType.BCD32),
        /**
         * Float.valueOf is used because parseNumber needs a static decode, which Float lacks; the
         * default byte converter writes the raw bit pattern of a Float value.
         */
        F32(Float::valueOf, Arrays.asList(0xb, 0xca), AdcTagDefine.TagDataType.F32),
        /**
         * Both use the string constructor: the first tag type gives the unit size, the second the
         * type of the length prefix, which also fixes the value bounds and the maximum byte count.
         * The two differ only in the width of that prefix.
         */
        STR(Arrays.asList(0xd0), AdcTagDefine.TagDataType.STR, AdcTagDefine.TagDataType.US16),
        CSTR(Arrays.asList(0xda), AdcTagDefine.TagDataType.STR, AdcTagDefine.TagDataType.US8);

        /**
         * Created lazily, never by a field initializer: enum constants are built before the static
         * initializers that follow them run, so an initializer here would replace the map after
         * the constructors had filled it and every lookup would return null.
         */
        private static Map<Integer, DataType> typeByCode;
        /**
         * Built on first use by describeType, which the STR constructor may call while the
         * constants are still being created; that is why it has no initializer either.
         */
        private static Map<Integer, String> nameByType;
        /**
         * Codes an indirect parameter may use; the Parameter constructor rejects any other code
         * when the indirect bit is set.
         */
        private static int[] indirectAllowed = { 0xc1, 0xc2, 0xc3, 0xc4, 0xc6, 0xc7, 0xc8,
                0xca, 0xd1, 0xd2, 0xd3 };
        /**
         * resolveType maps indirect parameter codes found in these three tables to US8, US16 and
         * US32 respectively, whatever constant the code is registered under.
         */
        private static int[] indUsintConversions = { 0xc1, 0xc2, 0xd1 };
        private static int[] indUintConversions = { 0xc3, 0xd2 };
        private static int[] indUdintConversions = { 0xc4, 0xca, 0xd3 };

        /**
         * Turns raw field text into the value object; numeric parsers throw on bad text, and
         * parseOrDefault turns that into a fallback.
         */
        private Function<String, Object> parser;
        /**
         * unitSizeInBytes is one element's size; maxSizeInBytes equals it for fixed-size types,
         * but for strings it is the largest value of the length prefix type, used as the maximum
         * byte count.
         */
        private int unitSizeInBytes, maxSizeInBytes;
        private Number min, max;
        private String name;
        /**
         * True only when the tag type given to the three-argument constructor is US8, S16, US16 or
         * S32; the string constructor leaves it false. Range uses it to decide hex display.
         */
        private boolean integral;

        /**
         * Returns the readable name for a code, or null when the code is not in the table.
         */
        private static String describeType(int typeCode) {
            if (nameByType == null) {
                // The three arrays are parallel: names[i] is paired with nums[i] and cias[i], and
                // a null code leaves that name with one key only. Index 2, for example, maps both
                // 5 and 0xc3 to "Signed 16-Bit Integer".
                Integer[] nums = new Integer[] { 4, 3, 5, 6, 7, 8, 2, 9, 10, 0xb, 0xc, null, 0x11, 0x12, 0x13, 0x14,
                        0x18, 1, 0x19, 0x1a, 0x15, 15, 0x10, 0xd, 0x16, 0x17, 0xe, null, null, null };
                Integer[] cias = new Integer[] { 0xc1, 0xc2, 0xc3, 0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xcb,
                        0xcc, 0xcd, 0xce, 0xcf, 0xd0, 0xd1, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xdb,
                        0xdc, 0xdd, 0xde };
                String[] names = new String[] { "Boolean", "Signed 8-Bit Integer", "Signed 16-Bit Integer",
                        "Signed 32-Bit Integer", "Signed 64-Bit Integer", "Unsigned 8-Bit Integer",
                        "Unsigned 16-Bit Integer", "Unsigned 32-Bit Integer", "Unsigned 64-Bit Integer",
                        "32-Bit Float", "64-Bit Float", "Synchronous Time", "Date", "Time of Day",
                        "Date and Time of Day", "Character String", "8-Bit Bit String", "16-Bit Bit String",
                        "32-Bit Bit String", "64-Bit Bit String", "2-Byte Character String",
                        "High Resolution Duration", "Long Duration", "Short Duration", "N-Byte Character String",
                        "Short Character String", "Duration", "CIP Path Segments", "Engineering Units",
                        "International Character String" };
                // Flattens each index into one or two (code, name) entries and collects them into
                // a map; Collectors.toMap throws IllegalStateException on a repeated key, so every
                // code across both arrays must be unique.
                nameByType = IntStream.range(0, names.length).boxed().flatMap(i -> Stream.of(names[i])
                        .flatMap(n -> Stream.of(nums[i], cias[i]).filter(t -> t != null)
                                .map(t -> new AbstractMap.SimpleEntry<>(t, n))))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            }
            return nameByType.get(typeCode);
        }

        /**
         * Called from the constructors while the constants are being created, so the map is
         * created here on first use.
         */
        private static void registerCode(Integer typeCode, DataType p) {
            (typeByCode != null ? typeByCode : (typeByCode = new HashMap<>())).put(typeCode, p);
        }

        private static DataType findTypeByCode(int typeCode) {
            return (typeByCode != null ? typeByCode : (typeByCode = new HashMap<>())).get(typeCode);
        }

        /**
         * Formats a code for messages: codes above 0x80 as two-digit upper-case hex, others in
         * decimal, followed by the name in parentheses when known. So 5 gives "5 (Signed 16-Bit
         * Integer)", 0xc3 gives "0xC3 (Signed 16-Bit Integer)", and an unknown code gives just the
         * number.
         */
        private static String getTypeName(int typeCode) {
            String name = describeType(typeCode);
            return String.format(typeCode > 0x80 ? "0x%02X" : "%d", typeCode) +
                    (name != null ? (" (" + name + ")") : "");
        }

        /**
         * Only codes 0xd1, 0xd2 and 0xd3 count as packed bit types, giving 2 to the power (code -
         * 0xd1) bytes times 8, that is 8, 16 and 32 bits. Every other code gives 0, which Range
         * treats as not packed.
         */
        private static int getPackedBitCount(int typeCode) {
            return typeCode > 0xd0 && typeCode < 0xd4 ? ((int) Math.pow(2, typeCode - 0xd1)) * 8 : 0;
        }

        /**
         * Uses parseNumber with Integer, so values must fit a signed 32-bit int.
         */
        private DataType(List<Integer> typeCodes, AdcTagDefine.TagDataType dataType) {
            this(s -> parseNumber(s, Integer.class), typeCodes, dataType);
        }

        /**
         * Delegates first so the codes are registered and sizes set, then overrides name and
         * bounds.
         */
        private DataType(Function<String, Object> parser, List<Integer> typeCodes, AdcTagDefine.TagDataType dataType,
                         String name, Number min, Number max) {
            this(parser, typeCodes, dataType);
            this.name = name;
            this.min = min;
            this.max = max;
        }

        /**
         * Delegates, then replaces the default bytesConverter; field initializers ran inside the
         * delegated constructor before its body, so this assignment is not overwritten.
         */
        private DataType(Function<String, Object> parser, List<Integer> typeCodes, AdcTagDefine.TagDataType dataType,
                         Function<Object, byte[]> bytesConverter) {
            this(parser, typeCodes, dataType);
            this.bytesConverter = bytesConverter;
        }

        /**
         * Sets size, bounds and name from the tag type; bytesConverter and bitCountConverter keep
         * their field initializer defaults unless a delegating constructor replaces them.
         */
        private DataType(Function<String, Object> parser, List<Integer> typeCodes, AdcTagDefine.TagDataType dataType) {
            this.parser = parser;
            typeCodes.stream().forEach(c -> registerCode(c, this));
            this.unitSizeInBytes = dataType.getSizeInBytes(true, 1);
            this.maxSizeInBytes = unitSizeInBytes;
            this.min = dataType.getMinValue();
            this.max = dataType.getMaxValue();
            this.name = dataType.toString();
            this.integral = Stream.of(AdcTagDefine.TagDataType.US8, AdcTagDefine.TagDataType.S16,
                    AdcTagDefine.TagDataType.US16, AdcTagDefine.TagDataType.S32).anyMatch(t -> t == dataType);
        }

        /**
         * String variant for length-prefixed byte strings. It does not delegate, so the field
         * initializers run first and the converters assigned below replace them.
         */
        private DataType(List<Integer> typeCodes, AdcTagDefine.TagDataType elemDataType, AdcTagDefine.TagDataType baseDataType) {
            typeCodes.stream().forEach(c -> registerCode(c, this));
            this.unitSizeInBytes = elemDataType.getSizeInBytes(true, 1);
            this.min = baseDataType.getMinValue();
            this.max = baseDataType.getMaxValue();
            // The length type's maximum is used as the maximum number of bytes, so
            // getMaxSizeInBits is that maximum times 8.
            this.maxSizeInBytes = max.intValue();
            this.name = describeType(typeCodes.get(0));
            // Text that starts with a quote after trimming is taken as a string, dropping its
            // first and last characters; any other text must decode as an integer.
            this.parser = s -> {
                String trimmed = s.trim();
                return trimmed.startsWith("\"") ? trimmed.substring(1, trimmed.length() - 1) :
                        parseNumber(trimmed, Integer.class);
            };
            int lenSize = baseDataType.getSizeInBytes(true, 1);
            // Writes the byte count of the ISO-8859-1 encoding little-endian into lenSize bytes,
            // then the bytes themselves. With a two-byte prefix, "AB" becomes 2, 0, 'A', 'B'; null
            // gives only a zero prefix. A count too large for the prefix is truncated by the byte
            // casts.
            this.bytesConverter = v -> {
                byte[] buf = v != null ? v.toString().getBytes(StandardCharsets.ISO_8859_1) : new byte[0];
                byte[] result = new byte[lenSize + buf.length];
                IntStream.range(0, lenSize).forEach(i -> result[i] = (byte) (buf.length >> (i * 8)));
                System.arraycopy(buf, 0, result, lenSize, buf.length);
                return result;
            };
            // Size depends on the value: characters plus prefix bytes, times 8. "AB" with a
            // two-byte prefix gives 32 bits and null gives 16.
            this.bitCountConverter = v -> ((v == null ? 0 : v.toString().length()) + lenSize) * 8;
        }

        /**
         * Returns bound when compare(val, bound) holds, else val; with a less-than test it raises
         * a value below the bound to the bound, with greater-than it lowers one above it.
         */
        private Number pickBound(Number val, Number bound, BiPredicate<Double, Double> compare) {
            return compare.test(val.doubleValue(), bound.doubleValue()) ? bound : val;
        }

        /**
         * Any parse failure, including the RuntimeException from parseNumber, yields defVal, which
         * Range passes as a type bound or as null.
         */
        private Object parseOrDefault(String s, Number defVal) {
            try {
                return parser.apply(s);
            } catch (Exception ex) {
                return defVal;
            }
        }

        private int getUnitSizeInBytes() {
            return unitSizeInBytes;
        }

        public int getMaxSizeInBits() {
            return maxSizeInBytes * 8;
        }

        /**
         * Fixed-size types report maxSizeInBytes times 8 whatever the value; string types count
         * the value's length.
         */
        public int getSizeInBits(Object value) {
            return bitCountConverter.apply(value);
        }

        public Number getMinValue() {
            return min;
        }

        public Number getMaxValue() {
            return max;
        }

        public boolean isIntegral() {
            return integral;
        }

        /**
         * Delegates to the constant's converter, so the byte layout differs between string,
         * boolean and numeric constants.
         */
        public byte[] getBytes(Object value) {
            return bytesConverter.apply(value);
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Indirect parameters are read through these conversions, so several codes become the
         * unsigned type of the same width; codes in none of the tables fall back to the normal
         * registry.
         */
        static DataType resolveType(EthernetIPDeviceTemplate edsProfile, int typeCode) {
            if (containsInt(indUsintConversions, typeCode))
                return US8;
            if (containsInt(indUintConversions, typeCode))
                return US16;
            if (containsInt(indUdintConversions, typeCode))
                return US32;
            return findTypeByCode(typeCode);
        }

        static boolean isIndirectAllowed(int typeCode) {
            for (int i = 0; i < indirectAllowed.length; ++i) {
                if (indirectAllowed[i] == typeCode)
                    return true;
            }
            return false;
        }

        /**
         * Default converter: a Float contributes its raw bit pattern, null contributes 0, and any
         * other value must be a Number whose intValue is used; a non-Number throws
         * ClassCastException. The int is written little-endian into unitSize bytes, so a two-byte
         * unit holding 0x1234 gives 0x34, 0x12.
         */
        private Function<Object, byte[]> bytesConverter = v -> Stream.of(v instanceof Float ?
                        Float.floatToIntBits((Float) v) : v != null ? ((Number) v).intValue() : 0)
                .flatMap(i -> Stream.of(new byte[getUnitSizeInBytes()]).peek(a -> IntStream.range(0, a.length)
                        .forEach(j -> a[j] = (byte) (i >> (j * 8))))).findFirst().get();

        /**
         * Default size: the fixed maximum, ignoring the value.
         */
        private Function<Object, Integer> bitCountConverter = v -> maxSizeInBytes * 8;
    }

    /**
     * Linear search; the tables are short.
     */
    private static boolean containsInt(int[] intArray, int i) {
        for (int j = 0; j < intArray.length; ++j) {
            if (intArray[j] == i) return true;
        }
        return false;
    }

    // e.g. extracts 2 and null as tuple from "Assem2" or 3 and 1 from "Param3:1"
    private static Integer[] parseIdAndIndex(String s) {
        // Letters, digits, then an optional colon and more digits, over the whole trimmed text.
        // Numbers go through Integer.decode, so "Param010" gives 8 as octal, and a digit run too
        // large for an int throws NumberFormatException. Anything else, such as "Param" or
        // "Param3x", gives two nulls, and "Param3:" gives 3 and null.
        Matcher m = Pattern.compile("^([a-zA-Z]+)([0-9]+):?([0-9]*)$")
                .matcher(s.trim());
        if (m.matches()) {
            Integer i1 = Integer.decode(m.group(2));
            String i2 = m.group(3);
            if (!i2.isEmpty()) {
                return new Integer[] { i1, Integer.decode(i2) };
            } else {
                return new Integer[] { i1, null };
            }
        } else {
            return new Integer[] { null, null };
        }
    }

    // e.g. removes the quotes from the string "\"test\""
    private static String unquote(String s) {
        // Only one surrounding pair of double quotes is removed, after trimming; text without both
        // quotes comes back trimmed but otherwise unchanged.
        String ret = s.trim();
        if (ret.startsWith("\"") && ret.endsWith("\"")) ret = ret.substring(1, ret.length() - 1);
        return ret;
    }

    /**
     * Splits a bit field into consecutive US8 parameters of at most 8 bits each, lowest byte
     * first, taking each byte's initial value from the source parameter's numeric default. For a
     * 12-bit field with default 0xABC this yields an 8-bit entry holding 0xBC and a 4-bit entry
     * holding 0xA. Entries have no start offset and the placeholder name; a size of zero or less
     * gives an empty list.
     */
    private static List<ParameterBounds> toByteBounds(ParameterBounds origBounds) {
        List<ParameterBounds> byteBoundsList = new ArrayList<>();
        Parameter p = origBounds.getParameter();
        int sizeInBits = origBounds.getSize();
        if (sizeInBits <= 0)
            return byteBoundsList;
        // byteCount rounds up, and lastBitCount is the width of a partial final byte, 0 when the
        // size is a whole number of bytes.
        int byteCount = (sizeInBits + 7) / 8;
        int lastBitCount = sizeInBits % 8;
        //noinspection ConstantConditions
        long bitVal = p != null && p.getValue() != null && p.getValue().getInit() instanceof Number ?
                ((Number) p.getValue().getInit()).longValue() : 0;
        // Number of bytes the default actually occupies; bytes beyond it get 0 instead of shifted
        // bits. For 0xABC, 12 significant bits give 2. A negative default has no leading zeros and
        // counts as 8 bytes.
        int valByteCount = bitVal == 0 ? 0 : (64 - Long.numberOfLeadingZeros(bitVal) + 7) / 8;
        for (int i = 0; i < byteCount; ++i) {
            // Every byte is 8 bits wide except a partial last one.
            int byteBitCount = i != byteCount - 1 || lastBitCount == 0 ? 8 : lastBitCount;
            int byteVal = (int) (i < valByteCount ? (bitVal >> (i * 8)) & 255 : 0);
            // Masks off bits above a partial byte's width so the value fits its field.
            if (byteBitCount < 8)
                byteVal = byteVal & ((1 << byteBitCount) - 1);
            Parameter byteParam = new Parameter("<Undefined Parameter>", DataType.US8, byteBitCount, byteVal);
            ParameterBounds byteBounds = new ParameterBounds(null, byteBitCount, byteParam);
            byteBoundsList.add(byteBounds);
        }
        return byteBoundsList;
    }

    /**
     * Keeps the field in one piece: a US8-typed placeholder parameter with the full bit size and
     * the source's numeric default narrowed to int, at the original start offset.
     */
    private static ParameterBounds toSingleBounds(ParameterBounds origBounds) {
        Parameter p = origBounds.getParameter();
        int sizeInBits = origBounds.getSize();
        //noinspection ConstantConditions
        long val = p != null && p.getValue() != null && p.getValue().getInit() instanceof Number ?
                ((Number) p.getValue().getInit()).longValue() : 0;
        Parameter byteParam = new Parameter("<Undefined Parameter>", DataType.US8, sizeInBits, (int) val);
        //noinspection ConstantConditions
        return new ParameterBounds(origBounds.getStart(), sizeInBits, byteParam);
    }



    // ******************* Impl *******************
    private ConnectionStore connectionStore = new ConnectionStore();
    /**
     * Key of the entry being handled, set by readEdsSections before the handlers run and cleared
     * afterwards; handlers read their numeric id from it and exception messages include it.
     */
    private String currentKeyword;
    /**
     * Parameters by number; the Param stage fills it, and groups, references and connections look
     * ids up here. A repeated number replaces the earlier parameter.
     */
    private Map<Integer, Parameter> parameters = new HashMap<>();
    /**
     * Assemblies by number; after the Assem stage any whose member references cannot be resolved
     * are removed.
     */
    private Map<Integer, Assembly> assemblies = new HashMap<>();
    private Map<Integer, ArrayEntry> arrayEntries = new HashMap<>();
    private Map<Integer, ParameterGroup> paramGroups = new HashMap<>();
    /**
     * Every group number accepted so far; it stays after a duplicate removes the group from
     * paramGroups, so any further copy is also reported.
     */
    private List<Integer> groupIds = new ArrayList<>();
    /**
     * Formatted messages. If any exist after the FILE and DEVICE stage the constructor stops
     * early; later ones are warnings beside a complete result.
     */
    private List<String> errors = new ArrayList<>();
    /**
     * Number of the last line read, reset to 0 at the start of each stage and captured by each new
     * IllegalEdsFormatException.
     */
    private int currentLine;

    public ConnectionStore getConnectionStore() {
        return connectionStore;
    }

    public List<String> getErrors() {
        return errors;
    }

    /**
     * Inner class so its message can show the template's parse position. readEdsSections catches
     * only this type, so any other exception from a handler escapes the constructor.
     */
    public class IllegalEdsFormatException extends RuntimeException {
        /**
         * Captured at construction, so the line is where the exception was created, not where it
         * is reported.
         */
        private int line = currentLine;

        private IllegalEdsFormatException(String message) {
            super(message);
        }

        @Override
        public String getMessage() {
            // Reads currentKeyword when getMessage is called, not at construction. readEdsSections
            // records caught exceptions before clearing the keyword in finally, so those messages
            // include it; an exception formatted outside a handler shows only the line.
            return "Line " + line + ": " + (currentKeyword != null ? currentKeyword + ": " : "")
                    + super.getMessage();
        }
    }

    /**
     * Builds an exception only to reuse its formatting, so the message carries the current line
     * and keyword; nothing is thrown.
     */
    private void addErrorMessage(String message) {
        errors.add(new IllegalEdsFormatException(message).getMessage());
    }

    private void addErrorFromException(Exception ex) {
        errors.add(ex.getMessage());
    }

    /**
     * The name comes from the device key and file revision: vendor code "1", product type "0x0C",
     * product code "5", major revision "2" and revision "1.1" give "1_12_5_2_1.1.eds".
     */
    private String buildEdsFileName(String edsFileName) {
        return (connectionStore != null ?
                (connectionStore.getUniqueDeviceKey() + "_" + connectionStore.getRevisionNumber() + ".eds") : null);
    }

    /**
     * Parses edsFileName in fixed stages, each a readEdsSections call with its own handler table:
     * identity, parameters, groups, enums, fixed values, arrays, assemblies and finally
     * connections. Each stage needs data from earlier ones, so moving a stage can turn valid
     * references into errors. A read failure is recorded, not thrown.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public EthernetIPDeviceTemplate(String edsFileName) {
        // Handlers for single-value keys take the first comma-separated field and drop its quotes.
        Function<List<String>, String> unquote = s -> unquote(s.get(0));

        // FILE section
        Map<String, Map<String, Consumer<List<String>>>> sections = Map.of(
                "FILE", Map.of(
                "DescText", s -> connectionStore.setDescription(unquote.apply(s)),
                "Revision", s -> connectionStore.setRevisionNumber(unquote.apply(s))
        ),
                // DEVICE section
                "DEVICE", Map.of(
                "VendCode", s -> connectionStore.setVendorCode(unquote.apply(s)),
                "VendName", s -> connectionStore.setVendorName(unquote.apply(s)),
                "ProdType", s -> connectionStore.setProductTypeNumber(unquote.apply(s)),
                "ProdTypeStr", s -> connectionStore.setProductType(unquote.apply(s)),
                "ProdCode", s -> connectionStore.setProductCode(unquote.apply(s)),
                "MajRev", s -> connectionStore.setMajorRevision(unquote.apply(s)),
                "MinRev", s -> connectionStore.setMinorRevision(unquote.apply(s)),
                "Catalog", s -> connectionStore.setPartNumber(unquote.apply(s)),
                "ProdName", s -> Stream.of(unquote.apply(s)).forEach(str -> Stream.<Consumer<String>>of(
                        name -> connectionStore.setName(name),
                        name -> connectionStore.setProductName(name))
                        .forEach(setter -> setter.accept(str)))
        )
        );
        // Only the FILE and DEVICE sections are read here; their setters store raw text, and
        // numbers are interpreted later, for example by getProductTypeNumberDecimal.
        readEdsSections(edsFileName, sections);

        // Exit if parsing FILE or DEVICE sections did not complete to avoid more errors
        connectionStore.addErrorsForMissingProps(this);
        // Any error so far, including read failures and missing identity fields, stops the import
        // here, leaving the store without defaults, groups or connections.
        if (!errors.isEmpty())
            return;
        // Fills placeholder text such as "x" into empty fields so later key building and
        // comparisons have values to work with.
        connectionStore.setDefaultsForMissingProps();

        // Params section
        sections = Map.of(
                "PARAMS", Map.of(
                "Param", s -> Stream.of(parseIdAndIndex(currentKeyword)[0])
                        .forEach(id -> parameters.put(id, new Parameter(this, id, s)))
        )
        );
        // Each ParamN entry becomes a Parameter; a constructor error is recorded by
        // readEdsSections and that parameter is left out, so later references to it fail.
        readEdsSections(edsFileName, sections);

        // Groups section
        sections = Map.of(
                "GROUPS", Map.of(
                "Group", s -> {
                    // Values are the name, the declared count, then the parameter numbers.
                    int groupSize = s.size();
                    int groupNumber = parseIdAndIndex(currentKeyword)[0];
                    String groupName = groupSize >= 1 ? unquote(s.get(0)) : null;
                    int paramCount;
                    try {
                        // A declared count that is present but does not decode is reported as
                        // invalid.
                        paramCount = groupSize >= 2 ? Integer.decode(s.get(1).trim()) : 0;
                    } catch (NumberFormatException ex) {
                        throw new IllegalEdsFormatException("Parameter group's parameter count is invalid");
                    }
                    List<Integer> paramIndexList = new ArrayList<>();
                    if (groupSize >= 3) {
                        for (int i = 2; i < s.size(); ++i) {
                            int paramIndex = Integer.decode(s.get(i).trim());
                            // Repeated parameter numbers are kept once and each repeat lowers the
                            // declared count, so Group1 = "G", 3, 1, 2, 2; stores parameters 1 and
                            // 2 with a count of 2 and passes the count check.
                            if (!paramIndexList.contains(paramIndex)) {
                                paramIndexList.add(paramIndex);
                            } else {
                                paramCount--;
                            }
                        }
                    }
                    // A repeated group number drops the first group too, so neither copy is kept.
                    // If the ParameterGroup constructor throws, the number is never added to
                    // groupIds and a later copy can still be accepted.
                    if (groupIds.contains(groupNumber)) {
                        paramGroups.remove(groupNumber);
                        addErrorMessage("Duplicate parameter group instance: Group" + groupNumber);
                    } else {
                        paramGroups.put(groupNumber, new ParameterGroup(this, groupNumber,
                                groupName, paramCount, paramIndexList));
                        groupIds.add(groupNumber);
                    }
                }
        )
        );
        readEdsSections(edsFileName, sections);

        // Group -1 lists every parameter that parsed, in HashMap key order; validation allows it
        // to be empty.
        List<Integer> paramIndexes = new ArrayList<>();
        paramIndexes.addAll(parameters.keySet());
        // All Parameter Group
        ParameterGroup defaultGroup = new ParameterGroup(this, -1, "All Parameters", paramIndexes.size(), paramIndexes);
        paramGroups.put(-1, defaultGroup);
        connectionStore.setParamGroups(paramGroups);

        // PARAMS Enum section
        Map<Integer, Map<Long, String>> paramEnums = new HashMap<>();
        sections = Map.of(
                "PARAMS", Map.of(
                "Enum", s -> {
                    // Values alternate number and label; an odd trailing number is ignored because
                    // the loop runs size/2 times.
                    Integer paramId = parseIdAndIndex(currentKeyword)[0];
                    Map<Long, String> valEnumMap = new HashMap<>();
                    for (int i = 0; i < s.size() / 2; ++i) {
                        Long val = Long.decode(s.get(i * 2));
                        String enumVal = unquote(s.get(i * 2 + 1));
                        // The first label for a value wins; later repeats are reported and
                        // skipped.
                        if (valEnumMap.containsKey(val)) {
                            addErrorMessage("Duplicate value found in EnumN. " +
                                    "The duplicate EnumN value " + s.get(i * 2) + " and associated string '"
                                    + enumVal + "' shall be ignored.");
                        } else {
                            valEnumMap.put(val, enumVal);
                        }
                    }
                    paramEnums.put(paramId, valEnumMap);
                }
        )
        );
        readEdsSections(edsFileName, sections);
        // Parameters without an EnumN entry get null, which setEnumValues ignores. Keys are Long,
        // and Range's NumberComparator lets Integer values find them.
        parameters.values().stream().forEach(p -> p.getValue().setEnumValues((Map) paramEnums.get(p.getId())));

        // PARAMS Fixed section
        Map<Integer, Map<Number, Number>> paramFixedValMap = new HashMap<>();
        // Per parameter, pairs of bit index and value: the index decoded as Long, the value parsed
        // as Double.
        sections = Map.of(
                "PARAMS", Map.of(
                "Fixed", s -> paramFixedValMap.put(parseIdAndIndex(currentKeyword)[0],
                IntStream.range(0, s.size() / 2)
                        .mapToObj(i -> Map.entry(Long.decode(s.get(i * 2)), Double.valueOf(s.get(i * 2 + 1))))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))
        )
        );
        readEdsSections(edsFileName, sections);
        // applyFixedValues ignores a null map, so parameters without a FixedN entry are untouched.
        parameters.values().stream().forEach(p -> p.getValue().applyFixedValues(paramFixedValMap.get(p.getId())));

        // Array section
        sections = Map.of(
                "ASSEMBLY", Map.of(
                "Array", s -> {
                    // Arrays are read before assemblies so assembly members can refer to them, but
                    // their element references are resolved only after assemblies exist, in
                    // validateRefs below.
                    int id = parseIdAndIndex(currentKeyword)[0];
                    try {
                        // A failed array is recorded and left out, so a later reference to it
                        // fails to resolve.
                        ArrayEntry entry = new ArrayEntry(id, s);
                        arrayEntries.put(id, entry);
                    } catch (IllegalEdsFormatException ex) {
                        addErrorFromException(ex);
                    }
                }
        )
        );
        readEdsSections(edsFileName, sections);

        // Assembly section
        sections = Map.of(
                "ASSEMBLY", Map.of(
                "Assem", s -> Stream.of(parseIdAndIndex(currentKeyword)[0])
                        .forEach(id -> assemblies.put(id, new Assembly(id, s)))
        )
        );
        // Members that name an assembly not yet read get a placeholder Assembly, so forward
        // references parse; they are resolved after the whole stage.
        readEdsSections(edsFileName, sections);

        // Iterates a copy so entries can be removed from the live map. An assembly is dropped when
        // any member's assembly reference is still unknown; allMatch stops at the first, so one
        // error is reported per dropped assembly.
        Map.copyOf(assemblies).entrySet().stream().filter(a -> !a.getValue().isValid())
                .forEach(a -> assemblies.remove(a.getKey()));

        // Arrays whose element reference does not resolve are removed, each with its own error.
        arrayEntries.entrySet().removeIf(entry -> !entry.getValue().validateRefs());

        // Connection sections
        sections = Map.of(
                "CONNECTION", Map.of("Connection", s -> connectionStore.addConnection(new Connection(this, s))
        )
        );
        // Connections come last because they resolve RPI, size and assembly references against
        // every map; a failing connection is recorded and skipped.
        readEdsSections(edsFileName, sections);

        // Additional data from input arguments
        connectionStore.setSourceFileName(edsFileName);
        // Set after parsing so the name uses the identity fields and the defaults already filled
        // in.
        connectionStore.setEdsArchiveFileName(buildEdsFileName(edsFileName));

        // Enable all features
        connectionStore.setFeaturesLoaded(ConnectionStore.FEATURE_NAMES);
    }

    /**
     * Reads the file line by line, strips comments, joins each entry up to its closing ';', splits
     * it into keyword and values, and runs the matching handlers of the requested sections. Every
     * call reopens the file from the start. IllegalEdsFormatException from a handler and
     * IOException are recorded in errors; other exceptions are not caught.
     */
    private void readEdsSections(String edsFileName, Map<String, Map<String, Consumer<List<String>>>> sections) {
        Matcher matcher;
        Map<String, Consumer<List<String>>> section = null;

        // FileReader decodes with the platform default charset.
        try (BufferedReader reader = new BufferedReader(new FileReader(edsFileName))) {
            // Each requested section is handled once; its key is removed when its header is seen.
            List<String> remainingSections = new ArrayList<>(sections.keySet());
            String line;
            StringBuilder sb = new StringBuilder();
            currentLine = 0;
            while ((line = reader.readLine()) != null) {
                ++currentLine;
                line = line.trim();
                // Everything from the first '$' on a line is dropped before any other processing.
                int commentStartIndex = line.indexOf('$');
                if (commentStartIndex >= 0) {
                    line = line.substring(0, commentStartIndex).trim();
                }

                // check for start of new section
                if (line.startsWith("[")) {
                    // Once every requested section has been seen, the next header ends the read
                    // and the rest of the file is skipped.
                    if (remainingSections.isEmpty()) {
                        break;
                    }
                    // Reset first, so a header matching no remaining key turns handling off until
                    // the next header.
                    section = null;
                    String key;
                    for (Iterator<String> iterator = remainingSections.iterator(); iterator.hasNext(); ) {
                        key = iterator.next();
                        // Case-insensitive substring test on the whole header line, so
                        // "[Connection Manager]" selects the CONNECTION key; the first remaining
                        // key that matches wins.
                        if (line.toUpperCase().contains(key)) {
                            section = sections.get(key);
                            iterator.remove();
                            break;
                        }
                    }
                } else if (section != null) {
                    // parsing
                    sb.append(line);
                    // Entry lines are concatenated without a separator until a line ends with ';',
                    // so one entry may span several lines.
                    if (line.endsWith(";")) {
                        int len = sb.length();
                        // Drops the trailing ';' before splitting.
                        line = sb.delete(len - 1, len).toString().trim();
                        // e.g. "abc=1, 2, "4, 4", 5" -> []{"abc", "1", "2", "\"4, 4\"", "5"}
                        matcher = Pattern.compile("(.*?)\\s*=\\s*(.*)").matcher(line);
                        // Group 1 is the keyword up to the first '=', without trailing spaces, and
                        // group 2 is everything after it.
                        matcher.find(); // whatever this matches should exist
                        currentKeyword = matcher.group(1);
                        String remLine = matcher.group(2); // could be empty

                        // parse the list of values
                        List<String> values = new ArrayList<>();
                        // \G makes each match start exactly where the previous one ended, so
                        // fields are read left to right: an unquoted run up to the next comma, a
                        // quoted string kept with its quotes even if it holds commas, or a blank
                        // field. For the text 1,,"a,b", 2 the loop yields 1, an empty field and
                        // "a,b" with its quotes; the remaining 2 is added below.
                        matcher = Pattern.compile("\\G([^,\"].*?|\".*?\"|\\s*?)(\\s*,\\s*)").matcher(remLine);
                        int consumedCount = 0;
                        while (matcher.find()) {
                            consumedCount = matcher.end();
                            values.add(matcher.group(1));
                        }
                        // The last field has no trailing comma, so it is the unconsumed tail; an
                        // empty value text still produces one empty field.
                        values.add(remLine.substring(consumedCount));

                        // Find and execute matching section handlers
                        try {
                            // Every handler of the section whose key matches runs, not just the
                            // first.
                            section.forEach((k, c) -> Stream.of(k).filter(k2 -> {
                                // Keywords containing a digit, like Param12, match a handler key
                                // by case-insensitive prefix; keywords without one, like DescText,
                                // must equal it ignoring case.
                                if (currentKeyword.matches(".*\\d.*")) {
                                    return currentKeyword.toLowerCase().startsWith(k2.toLowerCase());
                                } else {
                                    return currentKeyword.toLowerCase().equals(k2.toLowerCase());
                                }
                            }).forEach(k2 -> c.accept(values)));
                        } catch (IllegalEdsFormatException ex) {
                            // Recorded here, before finally clears currentKeyword, so the message
                            // still names the keyword.
                            addErrorFromException(ex);
                        } finally {
                            currentKeyword = null;
                        }
                        sb.setLength(0);
                    }
                }
            }
        } catch (IOException ex) {
            // Only the message is kept; the stage then simply sees no entries.
            addErrorFromException(ex);
        }
    }

    // ******************* Models *******************
    public static class ConnectionStore implements Serializable {

        /**
         * Set on every imported store by the template constructor.
         */
        public static final String FEATURE_NAMES[] = new String[] {
                "ParameterGroups", "ArrayKeyword", "NestedAssemblyDescriptor" };

        private String sourceFileName;
        private String edsArchiveFileName;
        private String name;
        private String description;
        private String vendorCode;
        private String vendorName;
        private String productTypeNumber;
        private String productType;
        private String productCode;
        private String productName;
        private String partNumber;
        private String majorRevision;
        private String minorRevision;
        private String revisionNumber;
        private Map<Integer, ParameterGroup> paramGroups = new HashMap<>();
        private List<Connection> connections = new ArrayList<>();
        private String[] featuresLoaded;

        /**
         * Only the template creates a store directly.
         */
        private ConnectionStore() {

        }

        private void addConnection(Connection connection) {
            this.connections.add(connection);
        }

        /**
         * Joins vendor code, decimal product type, product code and major revision with
         * underscores, for example 1_12_5_2; a placeholder "x" product type contributes -1.
         */
        public String getUniqueDeviceKey() {
            return getVendorCode() + "_" + getProductTypeNumberDecimal() + "_" +
                    getProductCode() + "_" + getMajorRevision();
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getVendorCode() {
            return vendorCode;
        }

        public String getVendorName() {
            return vendorName;
        }

        public String getProductCode() {
            return productCode;
        }

        public String getProductTypeNumber() {
            return productTypeNumber;
        }

        /**
         * The placeholder "x" in either case gives -1, a "0x" prefix is read as hex and anything
         * else as decimal, so "0x0C" and "12" both give 12; other forms such as "0X0C" throw
         * NumberFormatException.
         */
        public int getProductTypeNumberDecimal() {
            return productTypeNumber.equalsIgnoreCase("x") ? -1 : (productTypeNumber.startsWith("0x") ?
                    Integer.parseInt(productTypeNumber.substring(2), 16) : Integer.parseInt(productTypeNumber));
        }

        /**
         * Looks up a name for the decimal product type and, when none is known, falls back to the
         * file's own type text after "(Unrecognized) ".
         */
        public String getProductTypeOfficial() {
            String name =
                    com.renlalio.common.model.plc.EthernetIPDeviceTypeMap.getTypeName(getProductTypeNumberDecimal());
            return name != null ? name : "(Unrecognized) " + productType;
        }

        public String getProductType() {
            return productType;
        }

        public String getProductName() {
            return productName;
        }

        public String getPartNumber() {
            return partNumber;
        }

        public String getMajorRevision() {
            return majorRevision;
        }

        public String getMinorRevision() {
            return minorRevision;
        }

        public String getRevisionNumber() {
            return revisionNumber;
        }

        /**
         * Produces, for example, "FileRev: 1.1; DevRev: 2.3".
         */
        public String getRevisionString() {
            return "FileRev: " + revisionNumber + "; DevRev: " + majorRevision
                    + "." + minorRevision;
        }

        public String getSourceFileName() {
            return sourceFileName;
        }

        public String getEdsArchiveFileName() {
            return edsArchiveFileName;
        }

        public List<Connection> getConnections() {
            return connections;
        }

        public Map<Integer, ParameterGroup> getParamGroups() {
            return paramGroups;
        }

        public String[] getFeaturesLoaded() {
            return featuresLoaded;
        }


        @XmlElement
        public void setName(String name) {
            this.name = name;
        }

        @XmlElement
        public void setDescription(String description) {
            this.description = description;
        }

        @XmlElement
        public void setVendorCode(String vendorCode) {
            this.vendorCode = vendorCode;
        }

        @XmlElement
        public void setVendorName(String vendorName) {
            this.vendorName = vendorName;
        }

        @XmlElement
        public void setProductCode(String productCode) {
            this.productCode = productCode;
        }

        @XmlElement
        public void setProductTypeNumber(String productTypeNumber) {
            this.productTypeNumber = productTypeNumber;
        }

        @XmlElement
        public void setProductType(String productType) {
            this.productType = productType;
        }

        @XmlElement
        public void setProductName(String productName) {
            this.productName = productName;
        }

        @XmlElement
        public void setPartNumber(String partNumber) {
            this.partNumber = partNumber;
        }

        @XmlElement
        public void setMajorRevision(String majorRevision) {
            this.majorRevision = majorRevision;
        }

        @XmlElement
        public void setMinorRevision(String minorRevision) {
            this.minorRevision = minorRevision;
        }

        @XmlElement
        public void setRevisionNumber(String revisionNumber) {
            this.revisionNumber = revisionNumber;
        }

        public void setSourceFileName(String filename) {
            this.sourceFileName = filename;
        }

        @XmlElement
        public void setEdsArchiveFileName(String filename) {
            this.edsArchiveFileName = filename;
        }

        @XmlElement
        @XmlJavaTypeAdapter(GenericXmlAdapter.class)
        public void setConnections(List<Connection> connections) {
            this.connections = connections;
        }

        @XmlElement
        public void setParamGroups(Map<Integer, ParameterGroup> paramGroups) {
            this.paramGroups = paramGroups;
        }

        @XmlElement
        public void setFeaturesLoaded(String[] featuresLoaded) {
            this.featuresLoaded = featuresLoaded;
        }


        /**
         * Reports only the four fields the constructor requires; each message carries the line
         * where the last read stopped.
         */
        public void addErrorsForMissingProps(EthernetIPDeviceTemplate template) {
            if (getRevisionNumber() == null || getRevisionNumber().equals("")) {
                template.addErrorMessage("Revision is missing");
            }
            if (getVendorName() == null || getVendorName().equals("")) {
                template.addErrorMessage("VendName is missing");
            }
            if (getProductType() == null || getProductType().equals("")) {
                template.addErrorMessage("ProdTypeStr is missing");
            }
            if (getProductName() == null || getProductName().equals("")) {
                template.addErrorMessage("ProdName is missing");
            }
        }

        /**
         *
         * @return true if neither a product name nor a part number is available
         */
        public boolean setDefaultsForMissingProps() {
            // Every empty field gets a placeholder; product name and part number stand in for each
            // other, and the result is true only when both are missing, in which case both stay
            // empty.
            boolean isMissingTypeAndName = false;

            if (getRevisionNumber() == null || getRevisionNumber().equals(""))
                setRevisionNumber("x.x");
            if (getVendorName() == null || getVendorName().equals(""))
                setVendorName("Generic EtherNet/IP devices");
            if (getVendorCode() == null || getVendorCode().equals(""))
                setVendorCode("x");
            if (getProductCode() == null || getProductCode().equals(""))
                setProductCode("x");
            if (getProductType() == null || getProductType().equals(""))
                setProductType("Generic Device");
            if (getMajorRevision() == null || getMajorRevision().equals(""))
                setMajorRevision("x");
            if (getMinorRevision() == null || getMinorRevision().equals(""))
                setMinorRevision("x");
            if (getProductTypeNumber() == null || getProductTypeNumber().equals(""))
                setProductTypeNumber("x");
            // A missing product name is filled from the part number, which also sets the display
            // name.
            if (getProductName() == null || getProductName().equals("")) {
                if (getPartNumber() != null && !getPartNumber().equals("")) {
                    setName(getPartNumber());
                    setProductName(getPartNumber());
                } else {
                    isMissingTypeAndName = true;
                }
            }
            // Reached with the product name possibly just filled in above; when both are still
            // empty the flag is set again and nothing is copied.
            if (getPartNumber() == null || getPartNumber().equals("")) {
                if (getProductName() != null && !getProductName().equals("")) {
                    setPartNumber(getProductName());
                } else {
                    isMissingTypeAndName = true;
                }
            }

            return isMissingTypeAndName;
        }

        /**
         * Two stores match only when both have or both lack an archive file name: without one, by
         * revision and the descriptive vendor, type and product texts; with one, by revision and
         * the numeric identity fields that make up the archive name. A mixed pair never matches.
         */
        public boolean matchesDevice(ConnectionStore o) {
            if (getEdsArchiveFileName() == null && o.getEdsArchiveFileName() == null) {
                return getRevisionNumber().equals(o.getRevisionNumber()) &&
                        getVendorName().equals(o.getVendorName()) &&
                        getProductType().equals(o.getProductType()) &&
                        getProductName().equals(o.getProductName());
            } else if (getEdsArchiveFileName() != null && o.getEdsArchiveFileName() != null) {
                return getRevisionNumber().equals(o.getRevisionNumber()) &&
                        getVendorCode().equals(o.getVendorCode()) &&
                        getProductTypeNumberDecimal() == o.getProductTypeNumberDecimal() &&
                        getProductCode().equals(o.getProductCode()) &&
                        getMajorRevision().equals(o.getMajorRevision());
            } else {
                return false;
            }
        }
    }

    /**
     * Built from one Connection entry: decodes the trigger and transport mask and the connection
     * parameter bits, resolves RPI, size and assembly references for both directions and for
     * configuration, and reads class, instance and connection point values from the path field.
     * Any IllegalEdsFormatException ends construction and the connection is dropped; problems that
     * are only reported let it continue.
     */
    public static class Connection implements Serializable {

        /**
         * The getter and setter store the ordinal, so reordering these constants changes what
         * saved numbers mean. Only exclusiveOwner requires O->T data; inputOnly and listenOnly
         * share one application type.
         */
        private enum ConnectionAppType {
            exclusiveOwner(AdcEthernetIPMessage.ApplicationType.EXCLUSIVE_OWNER, true),
            inputOnly(AdcEthernetIPMessage.ApplicationType.INPUT_LISTEN_ONLY, false),
            listenOnly(AdcEthernetIPMessage.ApplicationType.INPUT_LISTEN_ONLY, false);

            private AdcEthernetIPMessage.ApplicationType appType;
            private boolean sizeRequired;

            ConnectionAppType(AdcEthernetIPMessage.ApplicationType appType, boolean sizeRequired) {
                this.appType = appType;
                this.sizeRequired = sizeRequired;
            }


            private AdcEthernetIPMessage.ApplicationType getApplicationType() {
                return this.appType;
            }

            private boolean isSizeRequired() {
                return this.sizeRequired;
            }
        }

        /**
         * Kept when the mask's application bits match none of the cases, including zero or a
         * combination of bits.
         */
        private ConnectionAppType appType = ConnectionAppType.exclusiveOwner;
        private boolean otStatusHeaderIncluded;
        private boolean otMulticast, otUnicast;
        private boolean otTreatIndirectAsDirect;
        private Range otRpi;
        private Range otSize;
        private boolean otSizeFromFormat;
        private List<ParameterBounds> otBitsParamPairs = new ArrayList<>();
        private IndirectParamHandling otIndirectHandling;

        private boolean toStatusHeaderIncluded;
        private boolean toMulticast, toUnicast;
        private boolean toTreatIndirectAsDirect;
        private Range toRpi;
        private Range toSize;
        private boolean toSizeFromFormat;
        private List<ParameterBounds> toBitsParamPairs = new ArrayList<>();
        private IndirectParamHandling toIndirectHandling;

        private String name;
        private Range configSize;
        private boolean configSizeFromFormat;
        private List<ParameterBounds> configBitsParamPairs = new ArrayList<>();

        private Range configInstance;
        private Range otConnectionPoint;
        private Range toConnectionPoint;
        private Map<Integer, ParameterBounds> indirectTargets = new HashMap<>();

        /**
         * Path defaults used when the path field is absent or fails to parse: no class size and
         * class value 4.
         */
        private int classSizeInBytes = 0;
        private int classValue = 4;
        private int configConnSizeInBytes = 0;
        private int otConnSizeInBytes = 0;
        private int toConnSizeInBytes = 0;


        public Connection() {

        }

        /**
         * Fields by index: 0 mask, 1 connection parameters, 2 to 4 O->T RPI, size and assembly, 5
         * to 7 the same for T->O, 8 to 11 two configuration size and assembly pairs, 12 name and
         * 14 path.
         */
        private Connection(EthernetIPDeviceTemplate edsProfile, List<String> params) {
            // Helpers build exceptions against the owning template so messages carry its line and
            // keyword; callers throw the result.
            BiFunction<String, String, String> invalidMsg = (p, v) -> "Invalid " + p + ": " + v;
            Function<String, IllegalEdsFormatException> doThrow = m -> edsProfile.new IllegalEdsFormatException(m);
            BiFunction<String, String, IllegalEdsFormatException> invalid =
                    (p, v) -> doThrow.apply(invalidMsg.apply(p, v));
            BiFunction<String, String, IllegalEdsFormatException> unsupported =
                    (p, v) -> doThrow.apply(invalidMsg.apply(p, v) + " is not supported");
            String str;

            // parse application type and requirement for the connection
            str = params.get(0);
            int transportMask;
            try {
                // Decoded as Long first so masks with the top bit set, such as 0x80000000, do not
                // overflow before being narrowed to int.
                transportMask = Long.decode(str).intValue();
            } catch (Exception ex) {
                throw invalid.apply("trigger/transport mask", str);
            }
            // Only bits 24 to 27 choose the type: for 0x04010002 the masked value is 0x04000000,
            // giving exclusiveOwner. Any value other than the four cases keeps the default.
            switch (transportMask & 0x0f00_0000) {
                case 0x0400_0000:
                    appType = ConnectionAppType.exclusiveOwner;
                    break;
                case 0x0200_0000:
                    appType = ConnectionAppType.inputOnly;
                    break;
                case 0x0100_0000:
                    appType = ConnectionAppType.listenOnly;
                    break;
                case 0x0800_0000:
                    throw unsupported.apply("application type", "redundant-owner");
            }
            // Bit 0x00010000 must be set; 0x04010002 passes this and the next check.
            if ((transportMask & 0x0001_0000) == 0)
                throw doThrow.apply(String.format("Cyclic trigger not set " + "in trigger/transport mask: 0x%08x", transportMask));
            if ((transportMask & 0x02) == 0)
                throw doThrow.apply(String.format("No class 1 connection found in trigger/transport mask: 0x%08x", transportMask));

            // parse connection parameters
            str = params.get(1);
            int connParams;
            try {
                connParams = Long.decode(str).intValue();
            } catch (Exception ex) {
                throw invalid.apply("connection parameters", str);
            }
            List<IllegalEdsFormatException> sizeTypeExs = new ArrayList<>(2);
            List<IllegalEdsFormatException> missingTypeExs = new ArrayList<>(2);
            // Per direction, the higher flag (0x02 for O->T, 0x08 for T->O) marks variable size
            // and the flag one bit lower marks fixed size. Variable size is reported but parsing
            // continues; having neither flag is fatal.
            Arrays.asList(Map.entry(0x02, "O->T"), Map.entry(0x08, "T->O")).forEach(e -> {
                int variableFlag = e.getKey();
                String value = e.getValue();
                int constantFlag = variableFlag >> 1;
                if ((connParams & variableFlag) == variableFlag) {
                    sizeTypeExs.add(unsupported.apply("connection parameters", "variable sized " + value));
                } else if ((connParams & constantFlag) == 0) {
                    missingTypeExs.add(invalid.apply("connection parameters", "missing " + value + " size type"));
                }
            });
            if (!sizeTypeExs.isEmpty()) {
                for (int i = 0; i < sizeTypeExs.size(); ++i) {
                    edsProfile.addErrorFromException(sizeTypeExs.get(i));
                }
            }
            // All but the last missing-type error are recorded here; the last is thrown and
            // recorded by readEdsSections, so each appears once.
            if (!missingTypeExs.isEmpty()) {
                for (int i = 0; i < missingTypeExs.size() - 1; ++i) {
                    edsProfile.addErrorFromException(missingTypeExs.get(i));
                }
                throw missingTypeExs.get(missingTypeExs.size() - 1);
            }
            // Each header flag needs its three-bit field to equal exactly 4. For connParams
            // 0x00444405 both fixed-size flags are set, both header fields equal 4 and both
            // unicast bits are set.
            otStatusHeaderIncluded = (connParams & 0x0700) == 0x0400;
            otMulticast = (connParams & 0x0002_0000) != 0;
            otUnicast = (connParams & 0x0004_0000) != 0;
            // At least one of multicast or unicast must be set in each direction.
            if (!otMulticast && !otUnicast) {
                throw unsupported.apply("connection parameters", "O->T Null Forward Open");
            }
            toStatusHeaderIncluded = (connParams & 0x7000) == 0x4000;
            toMulticast = (connParams & 0x0020_0000) != 0;
            toUnicast = (connParams & 0x0040_0000) != 0;
            if (!toMulticast && !toUnicast) {
                throw unsupported.apply("connection parameters", "T->O Null Forward Open");
            }

            // O->T RPI, size and assembly references
            String valueRef;
            valueRef = params.get(2);
            // An empty field gives null; otherwise the reference must resolve or its constructor
            // throws, and the RPI is the parameter's Range or a Range around a literal.
            otRpi = valueRef.isEmpty() ? null : edsProfile.new Reference(valueRef).getValue();
            valueRef = params.get(3);
            Reference otSizeRef = valueRef.isEmpty() ? null : edsProfile.new Reference(valueRef);
            valueRef = params.get(4);
            Reference otAsmRef = valueRef.isEmpty() ? null : edsProfile.new Reference(valueRef);
            // An exclusive owner needs O->T data: an assembly, or a size whose default is not the
            // Integer 0.
            if (appType.isSizeRequired() && otAsmRef == null &&
                    (otSizeRef == null || otSizeRef.getValue().getInit().equals(0))) {
                throw invalid.apply("O->T size of 0", "output data is required");
            }

            // For input-only and listen-only connections, a non-zero size is reported and replaced
            // by 0.
            if ((appType == ConnectionAppType.inputOnly || appType == ConnectionAppType.listenOnly) &&
                    otSizeRef != null && !otSizeRef.getValue().getInit().equals(0)) {
                edsProfile.addErrorMessage("The EDS incorrectly specifies a non-zero size for a Input Only " +
                        "or Listen Only connection. The size specified will be ignored and a value of 0 will " +
                        "be used for the O->T direction.");
                otSize = new Range(0);
            } else {
                // An explicit size reference wins; otherwise the assembly's size, or 0 without
                // either.
                otSize = otSizeRef != null ?
                        otSizeRef.getSizeRange() : new Range(otAsmRef != null ? otAsmRef.getSize() : 0);
            }
            // True when the size must come from the assembly layout rather than a size field.
            otSizeFromFormat = otSizeRef == null;
            if (otAsmRef != null) {
                // bitInput is false here, so editable members become single bounds rather than
                // per-byte entries.
                otBitsParamPairs.addAll(otAsmRef.toBounds(false, false));
                otTreatIndirectAsDirect = otAsmRef.isTreatIndirectAsDirect();
                otIndirectHandling = otAsmRef.getIndirectParamHandling();
            }

            valueRef = params.get(5);
            toRpi = valueRef.isEmpty() ? null : edsProfile.new Reference(valueRef).getValue();
            valueRef = params.get(6);
            Reference toSizeRef = valueRef.isEmpty() ? null : edsProfile.new Reference(valueRef);
            valueRef = params.get(7);
            Reference toAsmRef = valueRef.isEmpty() ? null : edsProfile.new Reference(valueRef);
            // T->O always needs data, whatever the application type.
            if (toAsmRef == null && (toSizeRef == null || toSizeRef.getValue().getInit().equals(0))) {
                throw invalid.apply("T->O size of 0", "input data is required");
            }
            toSize = toSizeRef != null ?
                    toSizeRef.getSizeRange() : new Range(toAsmRef != null ? toAsmRef.getSize() : 0);
            toSizeFromFormat = toSizeRef == null;
            if (toAsmRef != null) {
                toBitsParamPairs.addAll(toAsmRef.toBounds(false, false));
                toTreatIndirectAsDirect = toAsmRef.isTreatIndirectAsDirect();
                toIndirectHandling = toAsmRef.getIndirectParamHandling();
            }

            // Config size and assembly references (fields 8 to 11), merged into one size range
            this.configSizeFromFormat = false;
            for (int i = 8; i < 12; i += 2) {
                valueRef = params.get(i);
                Range sizeRange = valueRef.isEmpty() ? null : edsProfile.new Reference(valueRef).getSizeRange();
                // Set when either of the two size fields is empty.
                this.configSizeFromFormat = this.configSizeFromFormat || sizeRange == null;
                valueRef = params.get(i + 1);
                Reference asmRef = valueRef.isEmpty() ? null : edsProfile.new Reference(valueRef);
                try {
                    sizeRange = sizeRange != null ? sizeRange
                            : new Range(asmRef != null ? asmRef.getSize() : 0);
                    // The two pairs are combined by Range.merge, which adds their defaults; merge
                    // needs numeric defaults, and any failure there is rethrown as a format error.
                    configSize = configSize == null ? sizeRange : configSize.merge(sizeRange);
                } catch (Exception ex) {
                    throw doThrow.apply(ex.getMessage());
                }
                if (asmRef != null) {
                    // Configuration bounds use bitInput true, so editable members split into
                    // per-byte entries.
                    this.configBitsParamPairs.addAll(asmRef.toBounds(false, true));
                }
            }
            // For each indirect configuration parameter, every defined parameter whose number lies
            // between its min and max becomes a target sized from its byte size; the first entry
            // per number wins. A range of 10 to 12 with parameters 10 and 12 defined adds those
            // two.
            for (ParameterBounds bp : configBitsParamPairs) {
                Parameter param = bp.getParameter();
                if (param != null && param.indirect) {
                    for (int i = param.getValue().getMin().intValue(); i <= param.getValue().getMax().intValue(); ++i) {
                        if (!this.indirectTargets.containsKey(i) && edsProfile.parameters.containsKey(i)) {
                            Parameter target = edsProfile.parameters.get(i);
                            this.indirectTargets.put(i, new ParameterBounds(0, target.getSize() * 8, target));
                        }
                    }
                }
            }

            // Field 13 is not read.
            this.name = unquote(params.get(12));

            // Path of hex bytes: class segment (0x20 or 0x21), then config instance (0x24)
            // and connection point (0x2c) segments
            try {
                // Tokens are hex literals by default, so for the path 20 04 24 64 2C 96 2C 65 the
                // class value is 4, the config instance 0x64 (100), the first connection point
                // 0x96 (150) and the second 0x65 (101). Tokens may also name parameters.
                List<Reference> pieces = Stream.of(unquote(params.get(14)).trim().split("\\s+"))
                        .map(ref -> edsProfile.new Reference(ref, 16))
                        .collect(Collectors.toList());
                // With 0x20 the next piece is the one-byte class value; with 0x21 piece 1 is
                // skipped and pieces 2 and 3 form a little-endian value, so 21 00 04 01 gives
                // 0x0104 (260).
                boolean isTwoByteClass = pieces.get(0).matchesValue(0x21);
                if (pieces.get(0).matchesValue(0x20) || isTwoByteClass) {
                    this.classSizeInBytes = isTwoByteClass ? 2 : 1;
                    this.classValue = isTwoByteClass ? pieces.get(2).rawValue() + (pieces.get(3).rawValue() << 8)
                            : pieces.get(1).rawValue();
                    boolean firstConnectionPoint = true;
                    int padCount;
                    int valueByteCount;
                    // pieceIndex is advanced once inside the loop past the segment type, then by
                    // the value bytes and pad, so it always lands on the next segment type.
                    for (int pieceIndex = isTwoByteClass ? 4 : 2; pieceIndex < pieces.size();
                         pieceIndex += valueByteCount + padCount) {
                        int segmentType = pieces.get(pieceIndex++).rawValue();
                        int logicalType = segmentType & 0xfc;
                        // The low two bits of the segment type select the width: 0 gives one value
                        // byte and no pad, 1, 2 and 3 give two, four and eight value bytes after
                        // one pad byte.
                        padCount = (segmentType & 3) == 0 ? 0 : 1;
                        int valueIndex = pieceIndex + padCount;
                        boolean isLiteral = pieces.get(pieceIndex).isLiteral();
                        // When the piece after the type byte is a parameter reference, one piece
                        // supplies the whole value as that parameter's Range.
                        valueByteCount = isLiteral ? (int) Math.pow(2, segmentType & 3) : 1;
                        // Literal bytes are combined little-endian: 25 00 10 27 is type 0x25 with
                        // a pad byte, then 0x10 and 0x27 give 0x2710 (10000) as the config
                        // instance.
                        Range segmentValue = isLiteral ? new Range(IntStream.range(0, valueByteCount).map(i ->
                                pieces.get(valueIndex + i).rawValue() << (8 * i)).sum()) :
                                pieces.get(valueIndex).getValue();
                        if (logicalType == 0x24) {
                            this.configInstance = segmentValue;
                            this.configConnSizeInBytes = valueByteCount;
                        } else if (logicalType == 0x2c) {
                            // The first connection point segment becomes the O->T point and any
                            // later one the T->O point, so their order in the path matters.
                            if (firstConnectionPoint) {
                                this.otConnectionPoint = segmentValue;
                                this.otConnSizeInBytes = valueByteCount;
                                firstConnectionPoint = false;
                            } else {
                                this.toConnectionPoint = segmentValue;
                                this.toConnSizeInBytes = valueByteCount;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // ignore parsing errors
            }
        }

        public AdcEthernetIPMessage.ApplicationType getApplicationType() {
            return appType.getApplicationType();
        }

        /**
         * Ordinal of the application type, the number setAppTypeNumber expects back.
         */
        public int getAppTypeNumber() {
            return appType.ordinal();
        }

        public String getName() {
            return name;
        }

        public boolean isOTStatusHeaderIncluded() {
            return otStatusHeaderIncluded;
        }

        public boolean isOTMulticast() {
            return otMulticast;
        }

        public boolean isOTUnicast() {
            return otUnicast;
        }

        public boolean isOTTreatIndirectAsDirect() {
            return otTreatIndirectAsDirect;
        }

        public Range getOTRpi() {
            return otRpi;
        }

        /**
         * Returns the default of the stored Range, or null when no connection point was set.
         */
        public Integer getOTConnectionPoint() {
            return otConnectionPoint == null ? null : ((Integer) otConnectionPoint.getInit());
        }

        public Range getOTConnectionPointRange() {
            return otConnectionPoint;
        }

        public Range getOTSize() {
            return otSize;
        }

        public boolean isOTSizeFromFormat() {
            return otSizeFromFormat;
        }

        public List<ParameterBounds> getOTBitsParamPairs() {
            return otBitsParamPairs;
        }

        public IndirectParamHandling getOTIndirectHandling() {
            return otIndirectHandling;
        }

        public boolean isTOStatusHeaderIncluded() {
            return toStatusHeaderIncluded;
        }

        public boolean isTOMulticast() {
            return toMulticast;
        }

        public boolean isTOUnicast() {
            return toUnicast;
        }

        public boolean isTOTreatIndirectAsDirect() {
            return toTreatIndirectAsDirect;
        }

        public Range getTORpi() {
            return toRpi;
        }

        public Integer getTOConnectionPoint() {
            return toConnectionPoint == null ? null : ((Integer) toConnectionPoint.getInit());
        }

        public Range getTOConnectionPointRange() {
            return toConnectionPoint;
        }

        public Range getTOSize() {
            return toSize;
        }

        public boolean isTOSizeFromFormat() {
            return toSizeFromFormat;
        }

        public List<ParameterBounds> getTOBitsParamPairs() {
            return toBitsParamPairs;
        }

        public IndirectParamHandling getTOIndirectHandling() {
            return toIndirectHandling;
        }

        public Integer getConfigInstance() {
            return this.configInstance == null ? null : ((Integer) this.configInstance.getInit());
        }

        public Range getConfigInstanceRange() {
            return this.configInstance;
        }

        public Range getConfigSize() {
            return configSize;
        }

        public boolean isConfigSizeFromFormat() {
            return configSizeFromFormat;
        }

        public List<ParameterBounds> getConfigBitsParamPairs() {
            return configBitsParamPairs;
        }

        public Map<Integer, ParameterBounds> getIndirectTargets() {
            return indirectTargets;
        }

        public int getClassSizeInBytes() {
            return classSizeInBytes;
        }

        public int getClassValue() {
            return classValue;
        }

        public int getConfigConnSizeInBytes() {
            return configConnSizeInBytes;
        }

        public int getOTConnSizeInBytes() {
            return otConnSizeInBytes;
        }

        public int getTOConnSizeInBytes() {
            return toConnSizeInBytes;
        }


        @XmlElement
        public void setAppTypeNumber(int appTypeNumber) {
            // Indexes values() by ordinal; a number outside 0 to 2 throws
            // ArrayIndexOutOfBoundsException.
            this.appType = ConnectionAppType.values()[appTypeNumber];
        }

        @XmlElement
        public void setName(String name) {
            this.name = name;
        }

        @XmlElement
        public void setOTStatusHeaderIncluded(boolean otStatusHeaderIncluded) {
            this.otStatusHeaderIncluded = otStatusHeaderIncluded;
        }

        @XmlElement
        public void setOTMulticast(boolean otMulticast) {
            this.otMulticast = otMulticast;
        }

        @XmlElement
        public void setOTUnicast(boolean otUnicast) {
            this.otUnicast = otUnicast;
        }

        @XmlElement
        public void setOTTreatIndirectAsDirect(boolean otTreatIndirectAsDirect) {
            this.otTreatIndirectAsDirect = otTreatIndirectAsDirect;
        }

        @XmlElement
        public void setOTRpi(Range otRpi) {
            this.otRpi = otRpi;
        }

        @XmlElement
        public void setOTConnectionPoint(Integer otConnectionPoint) {
            // Fills the point only when none is set, while setOTConnectionPointRange always
            // overwrites, so a stored Range takes precedence over this Integer form whichever
            // setter runs first.
            if (this.otConnectionPoint == null) {
                this.otConnectionPoint = new Range(otConnectionPoint);
            }
        }

        @XmlElement
        public void setOTConnectionPointRange(Range otConnectionPoint) {
            this.otConnectionPoint = otConnectionPoint;
        }

        @XmlElement
        public void setOTSize(Range otSize) {
            this.otSize = otSize;
        }

        @XmlElement
        public void setOTSizeFromFormat(boolean otSizeFromFormat) {
            this.otSizeFromFormat = otSizeFromFormat;
        }

        @XmlElement
        @XmlJavaTypeAdapter(GenericXmlAdapter.class)
        public void setOTBitsParamPairs(List<ParameterBounds> otInputBitsParamPairs) {
            this.otBitsParamPairs = otInputBitsParamPairs;
        }

        @XmlElement
        public void setOTIndirectHandling(IndirectParamHandling otIndirectParamHandling) {
            this.otIndirectHandling = otIndirectParamHandling;
        }

        @XmlElement
        public void setTOStatusHeaderIncluded(boolean toStatusHeaderIncluded) {
            this.toStatusHeaderIncluded = toStatusHeaderIncluded;
        }

        @XmlElement
        public void setTOMulticast(boolean toMulticast) {
            this.toMulticast = toMulticast;
        }

        @XmlElement
        public void setTOUnicast(boolean toUnicast) {
            this.toUnicast = toUnicast;
        }

        @XmlElement
        public void setTOTreatIndirectAsDirect(boolean toTreatIndirectAsDirect) {
            this.toTreatIndirectAsDirect = toTreatIndirectAsDirect;
        }

        @XmlElement
        public void setTORpi(Range toRpi) {
            this.toRpi = toRpi;
        }

        @XmlElement
        public void setTOConnectionPoint(Integer toConnectionPoint) {
            // Same rule as for O->T: the Range setter takes precedence.
            if (this.toConnectionPoint == null) {
                this.toConnectionPoint = new Range(toConnectionPoint);
            }
        }

        @XmlElement
        public void setTOConnectionPointRange(Range toConnectionPoint) {
            this.toConnectionPoint = toConnectionPoint;
        }

        @XmlElement
        public void setTOSize(Range toSize) {
            this.toSize = toSize;
        }

        @XmlElement
        public void setTOSizeFromFormat(boolean toSizeFromFormat) {
            this.toSizeFromFormat = toSizeFromFormat;
        }

        @XmlElement
        @XmlJavaTypeAdapter(GenericXmlAdapter.class)
        public void setTOBitsParamPairs(List<ParameterBounds> toOutputBitsParamPairs) {
            this.toBitsParamPairs = toOutputBitsParamPairs;
        }

        @XmlElement
        public void setTOIndirectHandling(IndirectParamHandling toIndirectParamHandling) {
            this.toIndirectHandling = toIndirectParamHandling;
        }

        @XmlElement
        public void setConfigInstance(Integer configInstance) {
            // Same rule: this only fills a missing instance, so setConfigInstanceRange takes
            // precedence.
            if (this.configInstance == null) {
                this.configInstance = new Range(configInstance);
            }
        }

        @XmlElement
        public void setConfigInstanceRange(Range configInstance) {
            this.configInstance = configInstance;
        }

        @XmlElement
        public void setConfigSize(Range configSize) {
            this.configSize = configSize;
        }

        @XmlElement
        public void setConfigSizeFromFormat(boolean configSizeFromFormat) {
            this.configSizeFromFormat = configSizeFromFormat;
        }

        @XmlElement
        @XmlJavaTypeAdapter(GenericXmlAdapter.class)
        public void setConfigBitsParamPairs(List<ParameterBounds> configBitsParamPairs) {
            this.configBitsParamPairs = configBitsParamPairs;
        }

        @XmlElement
        @XmlJavaTypeAdapter(GenericXmlAdapter.class)
        public void setIndirectTargets(Map<Integer, ParameterBounds> indirectTargets) {
            this.indirectTargets = indirectTargets;
        }

        @XmlElement
        public void setClassSizeInBytes(int classSizeInBytes) {
            this.classSizeInBytes = classSizeInBytes;
        }

        @XmlElement
        public void setClassValue(int classValue) {
            this.classValue = classValue;
        }

        @XmlElement
        public void setConfigConnSizeInBytes(int configConnSizeInBytes) {
            this.configConnSizeInBytes = configConnSizeInBytes;
        }

        @XmlElement
        public void setOTConnSizeInBytes(int otConnSizeInBytes) {
            this.otConnSizeInBytes = otConnSizeInBytes;
        }

        @XmlElement
        public void setTOConnSizeInBytes(int toConnSizeInBytes) {
            this.toConnSizeInBytes = toConnSizeInBytes;
        }
    }

    /**
     * Orders numbers by longValue, so Integer 1, Long 1 and Double 1.9 all compare equal; the enum
     * and fixed-value maps rely on this so an Integer lookup finds a Long key.
     */
    private static class NumberComparator implements Serializable, Comparator<Number> {
        @Override
        public int compare(Number o1, Number o2) {
            long v1 = o1.longValue(), v2 = o2.longValue();
            return v1 > v2 ? 1 : (v1 < v2 ? -1 : 0);
        }
    }

    /**
     * Describes a value: default, optional min and max, display and enum options, and for packed
     * bit types the bit count used to render bits and limit selectable ones. Min or max may be
     * null for ranges built around a single value, and the OrElse getters then fall back to the
     * default.
     */
    public static class Range implements Serializable {

        /**
         * Formats the pair as "(min, max)", in hex through IpAddressParser.toHexString when asked.
         */
        public static String getRangeStr(Number min, Number max, boolean inHex) {
            String strVal = inHex ? (IpAddressParser.toHexString(min) + ", " + IpAddressParser.toHexString(max))
                    : (min + ", " + max);
            return "(" + strVal + ")";
        }

        private Number min, max;
        private Object defaultValue;
        private boolean hexDisplay;
        /**
         * TreeMaps with NumberComparator so keys of different Number classes compare by long
         * value; iteration is in ascending key order.
         */
        private Map<Number, String> enumValues = new TreeMap<>(new NumberComparator());
        private Map<Number, Number> fixedValues = new TreeMap<>(new NumberComparator());
        private boolean enumConstrained;
        private int packedBitCount;

        public Range() {

        }

        /**
         * Value-only range: min and max stay null.
         */
        private Range(Number defaultValue) {
            this.defaultValue = defaultValue;
        }

        /**
         * Unsigned field of the given width: min 0 and max 2 to the power sizeInBits minus 1, so
         * 12 bits give 4095.
         */
        private Range(Number defaultValue, int sizeInBits) {
            this.defaultValue = defaultValue;
            this.min = 0;
            this.max = ((int) Math.pow(2, sizeInBits)) - 1;
        }

        /**
         * Range from a parameter's min, max and default text fields, parsed with the data type's
         * parser.
         */
        private Range(EthernetIPDeviceTemplate edsProfile, String min, String max, String defaultValue,
                      DataType dataType, int dataTypeCode, boolean isEnumConstrained, int packedBitCount) {
            this.enumConstrained = isEnumConstrained;
            this.packedBitCount = packedBitCount;
            Number dataTypeMinVal = dataType.getMinValue();
            Number dataTypeMaxVal = dataType.getMaxValue();
            // Unparseable or empty min and max fall back to the data type's own bounds; an
            // unparseable default falls back to null and fails below.
            this.min = (Number) dataType.parseOrDefault(min.trim(), dataTypeMinVal);
            this.max = (Number) dataType.parseOrDefault(max.trim(), dataTypeMaxVal);
            this.defaultValue = dataType.parseOrDefault(defaultValue.trim(), null);
            // Hex display needs an integral type and at least one of the raw texts starting with
            // 0x or 0X.
            this.hexDisplay = dataType.isIntegral() && Stream.of(min, max, defaultValue)
                    .anyMatch(s -> s.matches("0[xX].*"));
            if (this.defaultValue == null)
                throw new NumberFormatException("Invalid range/default values: " + min + "," + max + "," + defaultValue);
            // When either parsed bound lies outside the type's bounds, both are clamped to them
            // and a warning is recorded.
            if (this.min.doubleValue() < dataTypeMinVal.doubleValue()
                    || this.max.doubleValue() > dataTypeMaxVal.doubleValue()) {
                this.min = dataType.pickBound(this.min, dataTypeMinVal, (a, b) -> a < b);
                this.max = dataType.pickBound(this.max, dataTypeMaxVal, (a, b) -> a > b);
                // The type name appears with its comma-separated parts reversed, so US32's
                // "Integer, 32 Bit Unsigned" reads "32 Bit Unsigned Integer".
                edsProfile.addErrorMessage("Converting data type " + DataType.getTypeName(dataTypeCode) +
                        " to " + Stream.of(dataType.toString().split(", ")).reduce((a, b) ->
                        b + " " + a).get() + " with range " + this.min + "," + this.max);
            }
            // validateDefault may change the default; the message then shows the original text and
            // the new value.
            if (!validateDefault()) {
                edsProfile.addErrorMessage("Changing default value from " + defaultValue + " to " + this.defaultValue);
            }
        }

        public Number getMin() {
            return min;
        }

        public Number getMax() {
            return max;
        }

        public Object getInit() {
            return defaultValue;
        }

        public Map<Number, String> getEnumValues() {
            return enumValues;
        }

        public boolean isEnumConstrained() {
            return enumConstrained;
        }

        public int getPackedBitCount() {
            return packedBitCount;
        }

        public Map<Number, Number> getFixedValues() {
            return fixedValues;
        }


        @XmlElement
        @XmlJavaTypeAdapter(GenericXmlAdapter.NumberAdapter.class)
        public void setMin(Number min) {
            this.min = min;
        }

        @XmlElement
        @XmlJavaTypeAdapter(GenericXmlAdapter.NumberAdapter.class)
        public void setMax(Number max) {
            this.max = max;
        }

        @XmlElement
        @XmlJavaTypeAdapter(GenericXmlAdapter.NumberAdapter.class)
        public void setInit(Object defaultValue) {
            this.defaultValue = defaultValue;
        }

        @XmlElement
        @XmlJavaTypeAdapter(GenericXmlAdapter.class)
        public void setEnumValues(Map<Number, String> enumMap) {
            // Adds to the existing map rather than replacing it; null adds nothing.
            if (enumMap != null)
                this.enumValues.putAll(enumMap);
        }

        @XmlElement
        public void setEnumConstrained(boolean enumConstrained) {
            this.enumConstrained = enumConstrained;
        }

        @XmlElement
        public void setPackedBitCount(int packedBitCount) {
            this.packedBitCount = packedBitCount;
        }

        @XmlElement
        @XmlJavaTypeAdapter(GenericXmlAdapter.class)
        public void setFixedValues(Map<Number, Number> fixedValuesMap) {
            this.fixedValues.putAll(fixedValuesMap);
        }


        /**
         * Disabled when an enum constraint leaves exactly one choice, or when max does not exceed
         * min after int conversion.
         */
        public boolean isEnabled() {
            return !(enumConstrained && enumValues.size() == 1) && getMaxOrElse().intValue()
                    > getMinOrElse().intValue();
        }

        /**
         * Packed bit values are never editable here. Otherwise an enum-constrained range is
         * editable only when it has no labels, and an unconstrained one when max exceeds min.
         */
        public boolean isEditable() {
            return packedBitCount == 0 && (enumConstrained ? enumValues.isEmpty() :
                    getMaxOrElse().intValue() > getMinOrElse().intValue());
        }

        public boolean isInHex() {
            return hexDisplay;
        }

        /**
         * Renders a value for display: packed bit types as a binary string, numbers with an enum
         * label as the label, anything else through toStringOverride when given or toString. null
         * gives an empty string.
         */
        public String getDisplayValue(Object value, Function<Object, String> toStringOverride) {
            if (value == null)
                return "";
            // Bits are written least significant first by inserting at the front, with '_' before
            // each group of four, so 5 over 8 bits gives 0000_0101.
            if (packedBitCount > 0) {
                if (value instanceof Number) {
                    StringBuilder sb = new StringBuilder();
                    int num = ((Number) value).intValue();
                    for (int i = 0; i < packedBitCount; ++i) {
                        if (i > 0 && i % 4 == 0)
                            sb.insert(0, '_');
                        sb.insert(0, (num & 1) == 0 ? '0' : '1');
                        num = num >>> 1;
                    }
                    return sb.toString();
                } else if (value instanceof String[]) {
                    // Starts from packedBitCount zeros and sets the position of each named bit,
                    // counted from the right; a first name that is null or empty leaves all zeros.
                    StringBuilder sb = new StringBuilder(String.format("%0" + packedBitCount + "d", 0));
                    String[] bitNames = (String[]) value;
                    if (bitNames.length > 0 && bitNames[0] != null && !bitNames[0].toString().isEmpty())
                        getBitIndexes(bitNames).map(i -> packedBitCount - i.intValue() - 1).forEach(bit -> sb.setCharAt(bit, '1'));
                    // Separators are inserted right to left, at positions 12, 8 and 4 for 16 bits,
                    // so each insert leaves the smaller positions still to come unchanged.
                    IntStream.range(1, packedBitCount / 4)
                            .forEach(bit -> sb.insert(packedBitCount - bit * 4, '_'));
                    return sb.toString();
                }
            }
            // Only numbers are looked up; NumberComparator lets an Integer find a Long key.
            String enumValue = value instanceof Number ? enumValues.get(value) : null;
            return enumValue != null ? enumValue : (toStringOverride != null ?
                    toStringOverride.apply(value) : value.toString());
        }

        /**
         * Reverses getDisplayValue's bit string: underscores are removed and each bounded bit
         * whose character, counted from the right, is '1' contributes its label. For 0000_0101
         * with no enum labels the result is Bit 0 and Bit 2, provided both lie within the bounded
         * bits.
         */
        public String[] getSelectedBitLabels(String bitVal) {
            String parts = bitVal.replaceAll("_+", "");
            int len = parts.length();
            return getBoundedEnumValues().entrySet().stream()
                    .filter(e -> parts.charAt(len - e.getKey().intValue() - 1) == '1')
                    .map(e -> e.getValue()).toArray(String[]::new);
        }

        /**
         * Names map to bit numbers through the bounded labels; unknown names contribute nothing.
         */
        public Stream<Integer> getBitIndexes(String[] names) {
            return Stream.of(names).flatMap(n -> getBoundedEnumValues().entrySet().stream()
                    .filter(e -> n.equals(e.getValue())).map(e -> e.getKey().intValue()));
        }

        /**
         * Without a min, a numeric default stands in; a non-numeric default such as a string
         * stands in by its length, so "abc" gives 3, and no default gives 0.
         */
        public Number getMinOrElse() {
            return min != null ? min : (defaultValue instanceof Number ? ((Number) defaultValue) :
                    Integer.valueOf(defaultValue != null ? defaultValue.toString().length() : 0));
        }

        public Number getMaxOrElse() {
            return max != null ? max : (defaultValue instanceof Number ? ((Number) defaultValue) :
                    Integer.valueOf(defaultValue != null ? defaultValue.toString().length() : 0));
        }

        /**
         * Combines two size ranges by adding their defaults and widening the bounds to cover both
         * ranges and the sum; results are Doubles. Defaults 4 and 6 with ranges 0 to 8 and 2 to 10
         * give default 10.0, min 0.0 and max 10.0. A null argument returns this; a non-numeric
         * default throws ClassCastException.
         */
        public Range merge(Range that) {
            if (that == null)
                return this;
            double newDef = ((Number) this.defaultValue).doubleValue() + ((Number) that.defaultValue).doubleValue();
            Range newRange = new Range(newDef);
            newRange.min = this.min != null && that.min != null ? Math.min(Math.min(this.min.doubleValue(),
                    that.min.doubleValue()), newDef) : (this.min != null ? this.min : that.min);
            newRange.max = this.max != null && that.max != null ? Math.max(Math.max(this.max.doubleValue(),
                    that.max.doubleValue()), newDef) : (this.max != null ? this.max : that.max);
            return newRange;
        }

        public String getRangeStr(boolean inHex) {
            return getRangeStr(getMinOrElse(), getMaxOrElse(), inHex);
        }

        @Override
        public String toString() {
            return (hexDisplay ? IpAddressParser.toHexString(defaultValue) : defaultValue) +
                    getRangeStr(hexDisplay);
        }


        /**
         * Lowest set bit of min among the packed bits, or 0 when none; for min 4 it is 2.
         */
        public int getMinBit() {
            final int intMin = getMinOrElse().intValue();
            return IntStream.range(0, packedBitCount).filter(i -> ((intMin >> i) & 1) != 0)
                    .findFirst().orElse(0);
        }

        /**
         * Highest set bit of max among the packed bits, or the top bit when none; for max 0x30
         * over 8 bits it is 5.
         */
        public int getMaxBit() {
            final int intMax = getMaxOrElse().intValue();
            return IntStream.range(0, packedBitCount).map(i -> packedBitCount - i - 1)
                    .filter(i -> (intMax & (1 << i)) != 0).findFirst().orElse(packedBitCount - 1);
        }

        /**
         * Labels for selectable bits from getMinBit to getMaxBit: generated "Bit n" labels when no
         * enum exists, otherwise only enum keys within that span. With min 4 and max 0x30 over 8
         * bits and no enum, that is Bit 2 through Bit 5.
         */
        public Map<Number, String> getBoundedEnumValues() {
            int minBit = getMinBit();
            int maxBit = getMaxBit();
            if (enumValues.isEmpty()) {
                return IntStream.range(minBit, maxBit + 1).boxed()
                        .collect(Collectors.toMap(i -> i, i -> "Bit " + i));
            } else {
                return enumValues.keySet().stream().map(k -> k.intValue())
                        .filter(k -> k >= minBit && k <= maxBit)
                        .collect(Collectors.toMap(i -> i, i -> enumValues.get(i)));
            }
        }

        /**
         * Merges fixed values and, for packed bit types with a numeric default, sets in the
         * default every bit whose fixed value is non-zero: default 1 with fixed values {3: 1, 2:
         * 0} becomes 9.
         */
        private void applyFixedValues(Map<Number, Number> fixedValues) {
            if (fixedValues != null) {
                this.fixedValues.putAll(fixedValues);
                if (packedBitCount > 0 && defaultValue instanceof Number) {
                    defaultValue = ((Number) defaultValue).intValue() | fixedValues.keySet().stream()
                            .filter(k -> fixedValues.get(k).intValue() != 0)
                            .map(k -> k.intValue()).reduce(0, (a, b) -> a | (1 << b));
                }
            }
        }

        /**
         * Returns false after changing an out-of-range default. For packed bits, bits below
         * getMinBit or above getMaxBit are cleared; otherwise a non-zero default is clamped to min
         * or max, while 0 is always kept.
         */
        private boolean validateDefault() {
            if (defaultValue instanceof Number) {
                if (packedBitCount > 0) {
                    int defaultInt = ((Number) defaultValue).intValue();
                    int fixedLow = (1 << getMinBit()) - 1;
                    int bitHigh = getMaxBit();
                    // Java masks shift counts to five bits, so 1 << 32 would equal 1; a top bit of
                    // 31 therefore gets no high mask. With min bit 2 and max bit 5 the masks are
                    // 0b11 and every bit above 5, so a default of 0xFF becomes 0x3C.
                    int fixedHigh = bitHigh > 30 ? 0 : -(1 << (bitHigh + 1));
                    boolean hasInvalidBit = ((defaultInt & fixedLow) != 0)
                            || ((defaultInt & fixedHigh) != 0);
                    if (hasInvalidBit) {
                        defaultValue = defaultInt & ~(fixedLow | fixedHigh);
                        return false;
                    }
                } else {
                    double defaultDouble = ((Number) defaultValue).doubleValue();
                    // With min 10 and max 20, a default of 25 becomes 20 and a default of 0 stays
                    // 0.
                    if (defaultDouble != 0) {
                        if (defaultDouble < min.doubleValue()) {
                            defaultValue = min;
                            return false;
                        } else if (defaultDouble > max.doubleValue()) {
                            defaultValue = max;
                            return false;
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * Places a parameter in a bit layout: start offset, width in bits and the parameter; start may
     * be null.
     */
    public static class ParameterBounds implements Serializable {
        private Integer start;
        private Integer size;
        private Parameter parameter;

        public ParameterBounds() {

        }

        private ParameterBounds(Integer start, Integer size, Parameter parameter) {
            this.start = start;
            this.size = size;
            this.parameter = parameter;
        }

        public Integer getStart() {
            return start;
        }

        /**
         * Falls back to the parameter's byte size times 8 when no explicit width was given.
         */
        public Integer getSize() {
            return size != null ? size : (parameter.getSize() * 8);
        }

        public Parameter getParameter() {
            return parameter;
        }


        @XmlElement
        public void setStart(Integer start) {
            this.start = start;
        }

        @XmlElement
        public void setSize(Integer size) {
            this.size = size;
        }

        @XmlElement
        public void setParameter(Parameter parameter) {
            this.parameter = parameter;
        }
    }

    /**
     * A reference from one field to an assembly, array or parameter of this template, or a literal
     * number; inner so it can look those up in the template's maps. Construction throws when a
     * non-empty text resolves to none of them.
     */
    public class Reference implements Serializable {

        private Assembly assembly;
        private Parameter param;
        private ArrayEntry array;
        private Integer constValue;
        private Integer bitOffset;
        private Integer size;
        private boolean literal;

        /**
         * Decimal literals and no placeholder assemblies.
         */
        private Reference(String refKeyword) {
            parseRef(refKeyword, 10, false);
        }

        /**
         * Used for path tokens, where literals are hexadecimal.
         */
        private Reference(String refKeyword, int radix) {
            parseRef(refKeyword, radix, false);
        }

        /**
         * Assembly member form: an unknown assembly becomes a placeholder, and a Param reference
         * with a bit offset must fit inside the parameter. For Param5:4 with size 8 on a one-byte
         * parameter, 4 + 8 exceeds 8 bits and construction fails.
         */
        private Reference(Integer size, String refKeyword, boolean allowUnregisteredAssembly) {
            parseRef(refKeyword, 10, allowUnregisteredAssembly);
            this.size = size;
            int maxBytes = assembly != null ? this.assembly.getSize() : (param != null ? this.param.getSize() : 0);
            if (bitOffset != null && size != null && bitOffset + size > maxBytes * 8)
                throw new IllegalEdsFormatException("Size and bit offset overflow");
        }

        /**
         * Brackets are stripped, then the text's case-insensitive prefix picks the kind; anything
         * else is parsed as a long in the given radix and narrowed to int. An empty text leaves
         * every field unset without an error.
         */
        private void parseRef(String refKeyword, int radix, boolean allowUnregisteredAssembly) {
            if (refKeyword.startsWith("[") && refKeyword.endsWith("]"))
                refKeyword = refKeyword.substring(1, refKeyword.length() - 1);
            if (refKeyword.toLowerCase().startsWith("assem")) {
                Integer assemId = parseIdAndIndex(refKeyword)[0];
                this.assembly = assemblies.get(assemId);
                if (this.assembly == null && allowUnregisteredAssembly)
                    this.assembly = new Assembly(assemId);
            } else if (refKeyword.toLowerCase().startsWith("array")) {
                Integer arrayId = parseIdAndIndex(refKeyword)[0];
                this.array = arrayEntries.get(arrayId);
            } else if (refKeyword.toLowerCase().startsWith("param")) {
                Integer[] ids = parseIdAndIndex(refKeyword);
                this.param = parameters.get(ids[0]);
                this.bitOffset = ids[1];
            } else {
                this.literal = true;
                try {
                    // A literal that does not parse leaves constValue null and is caught by the
                    // check below.
                    this.constValue = Long.valueOf(refKeyword, radix).intValue();
                } catch (Exception ex) {
                    // ignore
                }
            }
            // An unknown Param or Array number, or an unregistered Assem number when placeholders
            // are not allowed, also ends here.
            if (this.assembly == null && this.param == null && this.array == null &&
                    this.constValue == null && !refKeyword.isEmpty())
                throw new IllegalEdsFormatException("Reference to a non-existent or invalid member '" + refKeyword + "'");
        }

        /**
         * 0 for literals and empty references.
         */
        public int getId() {
            return this.assembly != null ? this.assembly.getId() :
                    (this.param != null ? this.param.getId() : (this.array != null ? this.array.id : 0));
        }

        /**
         * Precedence: explicit size, then assembly, parameter and array size, then the unit size
         * of US32 for a literal, else 0.
         */
        public int getSize() {
            return this.size != null ? this.size : (this.assembly != null ? this.assembly.getSize() :
                    (this.param != null ? this.param.getSize() : (this.array != null ?
                            this.array.getSizeInBytes() : this.constValue != null ? DataType.US32.getUnitSizeInBytes() : 0)));
        }

        /**
         * A plain parameter reference yields the parameter's own Range, so a size can carry min
         * and max; every other kind becomes a value-only Range of the literal or of the assembly
         * or array byte size.
         */
        public Range getSizeRange() {
            return this.constValue == null && this.assembly == null && this.param != null ?
                    this.param.getValue() : new Range(this.constValue != null ? this.constValue :
                    (this.assembly != null ? this.assembly.getSize() : (this.array != null ?
                            this.array.getSizeInBytes() : 0)));
        }

        /**
         * null for assembly, array and empty references.
         */
        public Range getValue() {
            return this.param != null ? this.param.getValue() :
                    (this.constValue != null ? new Range(this.constValue) : null);
        }

        /**
         * Assembly and array references expand into their members' bounds. A literal becomes a
         * value-reference US32 parameter, and a parameter reference a copy sliced by the bit
         * offset and size. When directBoolean holds and there is no parameter or only a literal,
         * bitInput selects per-byte bounds through toByteBounds or one bound through
         * toSingleBounds.
         */
        List<ParameterBounds> toBounds(boolean directBoolean, boolean bitInput) {
            if (this.assembly == null && this.param == null && this.array == null &&
                    this.size == null && this.constValue == null)
                throw new IllegalEdsFormatException("Member size and reference cannot both be empty");
            if (this.assembly != null)
                return this.assembly.getBounds(bitInput);
            else if (this.array != null)
                return this.array.getBounds(bitInput);
            else {
                Parameter param = this.constValue != null ? new Parameter(this.constValue) :
                        (this.param != null ? new Parameter(this.param, this.bitOffset, this.size) : null);
                ParameterBounds bounds = new ParameterBounds(this.bitOffset, this.size, param);
                return directBoolean && (param == null || param.isValueReference()) ? (bitInput ?
                        EthernetIPDeviceTemplate.toByteBounds(bounds) :
                        Arrays.asList(EthernetIPDeviceTemplate.toSingleBounds(bounds))) :
                        Arrays.asList(bounds);
            }
        }

        public IndirectParamHandling getIndirectParamHandling() {
            return this.assembly != null ? this.assembly.indirectHandling : null;
        }

        public boolean isTreatIndirectAsDirect() {
            return this.assembly != null ? this.assembly.treatIndirectAsDirect : false;
        }

        /**
         * Integer view of a literal or of a parameter's default, used when decoding the path.
         */
        private Integer rawValue() {
            return this.param != null ? ((Integer) (this.param.getValue().getInit())) :
                    (this.constValue != null ? this.constValue : null);
        }

        /**
         * Null-safe equality; the == test covers both being null.
         */
        private boolean matchesValue(Integer value) {
            Integer rawValue = rawValue();
            return rawValue == value || (rawValue != null && rawValue.equals(value));
        }

        private boolean isLiteral() {
            return literal;
        }

        /**
         * Swaps a placeholder for the assembly registered under the same number once all Assem
         * entries are read, reporting and returning false when none exists. Non-assembly
         * references always succeed.
         */
        private boolean resolveAssembly() {
            boolean registered = true;
            if (this.assembly != null && !this.literal) {
                Integer id = this.assembly.getId();
                this.assembly = assemblies.get(id);
                if (this.assembly == null) {
                    registered = false;
                    addErrorMessage("Reference to a non-existent assembly instance '" + id + "'");
                }
            }
            return registered;
        }
    }

    /**
     * One AssemN entry: name, declared size, descriptor flags and member references built from
     * size and reference pairs.
     */
    public class Assembly implements Serializable {

        private int id;
        private String name;
        private Integer declaredSize;
        private boolean treatIndirectAsDirect = false;
        private IndirectParamHandling indirectHandling = null;
        private boolean editableReference = false;

        private List<Reference> members = new ArrayList<>();

        private Assembly(Integer id) {
            this.id = id;
        }

        /**
         * Fields by index: 0 name, 2 size, 3 descriptor, members from 6 on in pairs. A size or
         * descriptor that does not decode leaves the defaults.
         */
        private Assembly(Integer id, List<String> params) {
            this.id = id;
            this.name = unquote(params.get(0));
            int paramSize = params.size();
            try {
                this.declaredSize = Integer.decode(params.get(2));
            } catch (Exception ex) {
                // ignore parsing errors
            }
            try {
                int descriptor = Integer.decode(params.get(3));
                // Bit 0x0800 sets treatIndirectAsDirect, bits 5 and 6 choose the indirect
                // handling, and bit 0 marks editable references, which later become per-byte or
                // single bounds.
                this.treatIndirectAsDirect = (descriptor & 0x0800) >> 11 == 1;
                this.indirectHandling = IndirectParamHandling.fromDescriptor(descriptor);
                this.editableReference = (descriptor & 1) == 1;
            } catch (Exception ex) {
                // ignore parsing errors
            }
            // Members are pairs of size and reference
            for (int i = 6; i < paramSize; i += 2) {
                // An undecodable member size stays null, so the member's size falls back to its
                // reference.
                Integer memberSize = null;
                try {
                    memberSize = Integer.decode(params.get(i));
                } catch (Exception ex) {
                    // ignore parsing errors
                }
                // Placeholders allowed, so members may name assemblies defined later in the file.
                this.members.add(new Reference(memberSize, params.get(i + 1), true));
            }
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * A declared size wins; otherwise member sizes are summed and rounded up by 8, so members
         * of 12 and 4 give 2.
         */
        public int getSize() {
            return this.declaredSize != null ? this.declaredSize : ((members.stream()
                    .mapToInt(m -> m.getSize()).sum() + 7) / 8);
        }

        public boolean getTreatIndirectAsDirect() {
            return treatIndirectAsDirect;
        }

        public IndirectParamHandling getIndirectParamHandling() {
            return indirectHandling;
        }

        public boolean isEditableReference() {
            return editableReference;
        }

        @XmlElement
        public void setEditableReference(boolean editableReference) {
            this.editableReference = editableReference;
        }


        /**
         * The assembly's editable flag is passed as directBoolean to every member.
         */
        List<ParameterBounds> getBounds(boolean bitInput) {
            return members.stream().flatMap(m -> m.toBounds(
                    this.editableReference, bitInput).stream()).collect(Collectors.toList());
        }

        /**
         * Resolves each member in turn, stopping at the first failure.
         */
        private boolean isValid() {
            return members.stream().allMatch(m -> m.resolveAssembly());
        }

        @Override
        public String toString() {
            return "[Assem" + id + "]\n" +
                    "  name: " + name + "\n" +
                    "  size: " + getSize() + "\n" +
                    "  treatIndirectAsDirect: " + treatIndirectAsDirect + "\n" +
                    "  indirectParamHandling: " + indirectHandling + "\n" +
                    "  members.size: " + members.size();
        }
    }

    public enum IndirectParamHandling {
        IGNORE_SINGLE(0), IGNORE_REMAINING(1), USE_PADDING(2);

        int flagBits;

        IndirectParamHandling(int flagBits) {
            this.flagBits = flagBits;
        }

        /**
         * Bits 5 and 6 of the descriptor: 0x40 gives 2, USE_PADDING; the value 3 matches no
         * constant and gives null.
         */
        public static IndirectParamHandling fromDescriptor(int assemblyDescriptor) {
            int handling = (assemblyDescriptor & 0x60) >> 5;
            for (IndirectParamHandling h : values()
            ) {
                if (h.flagBits == handling)
                    return h;
            }
            return null;
        }
    }

    /**
     * One ArrayN entry: an element count and an element that is a parameter, an assembly or only a
     * size. Element references resolve later in validateRefs, after assemblies exist.
     */
    public class ArrayEntry implements Serializable {

        private int id;
        private String name;
        private Integer elementSize;
        private String elementRef;
        private int dimensions;
        private int elementCount;
        private Parameter elementParam;
        private Assembly elementAssembly;
        private boolean editableReference = false;

        /**
         * Fields by index: 0 name, 2 descriptor whose bit 0 marks editable, 7 element size in
         * bits, 8 element reference, 9 dimensions, 10 element count. Any failure other than the
         * multi-dimension error is wrapped in an IllegalEdsFormatException carrying its message.
         */
        private ArrayEntry(int id, List<String> params) {
            this.id = id;
            try {
                this.editableReference = (Integer.decode(params.get(2)) & 1) == 1;
            } catch (Exception ex) {
                // ignore parsing errors
            }
            try {
                this.name = unquote(params.get(0));
                String sizeStr = params.get(7).trim();
                // An empty size field leaves the size to the referenced element.
                this.elementSize = !sizeStr.isEmpty() ? Integer.decode(sizeStr) : null;
                this.elementRef = params.get(8).trim();
                this.dimensions = Integer.decode(params.get(9).trim());
                this.elementCount = Integer.decode(params.get(10).trim());
                if (this.dimensions > 1)
                    throw new IllegalEdsFormatException("Array" + id + " is defined as a multi-dimensional array in the EDS file. " +
                            "The Productivity Suite EDS import feature does not currently support multi-dimensional ArrayN entries. " +
                            "Any Assemblies or Connections referencing this Array will not be imported.");
            } catch (IllegalEdsFormatException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new IllegalEdsFormatException(ex.getMessage());
            }
        }

        /**
         * Binds the element reference, reporting and returning false when it names a missing
         * parameter or assembly or is of another kind; an empty reference is accepted and leaves a
         * size-only array.
         */
        private boolean validateRefs() {
            if (this.elementRef.isEmpty())
                return true;
            if (elementRef.toLowerCase().startsWith("param")) {
                Integer paramId = parseIdAndIndex(this.elementRef)[0];
                this.elementParam = parameters.get(paramId);
                if (this.elementParam == null) {
                    addErrorMessage("Array" + id + ": Reference to a non-existent parameter '" + this.elementRef + "'");
                    return false;
                }
            } else if (elementRef.toLowerCase().startsWith("assem")) {
                Integer assemId = parseIdAndIndex(this.elementRef)[0];
                this.elementAssembly = assemblies.get(assemId);
                if (this.elementAssembly == null) {
                    addErrorMessage("Array" + id + ": Reference to a non-existent assembly '" + this.elementRef + "'");
                    return false;
                }
            } else {
                addErrorMessage("Array" + id + ": Invalid element type reference '" + this.elementRef + "'");
                return false;
            }
            return true;
        }

        /**
         * Explicit size in bits wins, then the parameter's or assembly's byte size times 8.
         */
        private int getElementBits() {
            return this.elementSize != null ? this.elementSize :
                    (this.elementParam != null ? (this.elementParam.getSize() * 8) :
                            (this.elementAssembly != null ? (this.elementAssembly.getSize() * 8) : 0));
        }

        /**
         * For 5 elements of a two-byte parameter: 80 bits, or 10 bytes.
         */
        public int getSizeInBits() {
            return getElementBits() * elementCount;
        }

        public int getSizeInBytes() {
            return (getSizeInBits() + 7) / 8;
        }

        /**
         * One entry per element: a parameter copy named with its index, such as Temp [2]; the
         * whole assembly's bounds; or an unnamed bound, split or kept whole like editable assembly
         * members.
         */
        List<ParameterBounds> getBounds(boolean bitInput) {
            List<ParameterBounds> bounds = new ArrayList<>();
            int eltSize = getElementBits();
            for (int i = 0; i < elementCount; ++i) {
                if (this.elementParam != null) {
                    Parameter param = new Parameter(this.elementParam, null, null);
                    param.setName(this.elementParam.getName() + " [" + i + "]");
                    // An explicit element size that differs from the parameter's bit size changes
                    // the copy's byte size to size/8.
                    if (this.elementSize != null && this.elementSize != (this.elementParam.getSize() * 8)) {
                        param.setSize(this.elementSize / 8);
                    }
                    bounds.add(new ParameterBounds(null, eltSize, param));
                } else if (this.elementAssembly != null) {
                    bounds.addAll(this.elementAssembly.getBounds(bitInput));
                } else {
                    ParameterBounds dummyBounds = new ParameterBounds(null, eltSize, null);
                    if (this.editableReference) {
                        if (bitInput) {
                            bounds.addAll(EthernetIPDeviceTemplate.toByteBounds(dummyBounds));
                        } else {
                            bounds.add(EthernetIPDeviceTemplate.toSingleBounds(dummyBounds));
                        }
                    } else {
                        bounds.add(dummyBounds);
                    }
                }
            }
            return bounds;
        }
    }

    /**
     * Named list of parameter numbers; the constructor validates it against the template's
     * parameters and throws IllegalEdsFormatException on any broken rule. Group -1 is the
     * all-parameters group and may be empty.
     */
    public static class ParameterGroup implements Serializable, Comparable<ParameterGroup> {

        private int instance;
        private String name;
        private int paramCount;
        private List<Integer> params;

        public ParameterGroup() {

        }

        public ParameterGroup(int instance) {
            this.instance = instance;
            params = new ArrayList<>();
        }

        public ParameterGroup(EthernetIPDeviceTemplate edsProfile, int instance, String name,
                              int paramCount, List<Integer> params) {
            this.instance = instance;
            this.name = name;
            this.paramCount = paramCount;
            this.params = params;
            validate(edsProfile);
        }

        /**
         * Rules: non-zero number, non-empty name, non-empty list and positive count except for -1,
         * count equal to list size, and every number defined. Other exceptions, such as a
         * NullPointerException, are rethrown as format errors.
         */
        private void validate(EthernetIPDeviceTemplate edsProfile) {
            try {
                if (instance == 0)
                    throw edsProfile.new IllegalEdsFormatException("Parameter group number is invalid");
                if (name == null || name.length() == 0)
                    throw edsProfile.new IllegalEdsFormatException("Parameter group name is missing or invalid");
                if (params == null || (params.size() == 0 && instance != -1))
                    throw edsProfile.new IllegalEdsFormatException("Parameter group parameter list is missing or empty");
                if (paramCount <= 0 && instance != -1)
                    throw edsProfile.new IllegalEdsFormatException("Parameter group's parameter count is invalid");
                if (paramCount != params.size())
                    throw edsProfile.new IllegalEdsFormatException("Parameter group's parameter count does not match the declared count");
                for (int param : params) {
                    if (!edsProfile.parameters.containsKey(param))
                        throw edsProfile.new IllegalEdsFormatException("Parameter group references non-existent ID: " + param);
                }
            } catch (IllegalEdsFormatException ex) {
                throw ex;
            } catch (Exception ex) {
                throw edsProfile.new IllegalEdsFormatException(ex.getMessage());
            }
        }

        public int getInstance() {
            return instance;
        }

        public String getName() {
            return name;
        }

        public int getParamCount() {
            return paramCount;
        }

        public List<Integer> getParams() {
            return params;
        }


        @XmlElement
        public void setInstance(int instance) {
            this.instance = instance;
        }

        @XmlElement
        public void setName(String name) {
            this.name = name;
        }

        @XmlElement
        public void setParamCount(int paramCount) {
            this.paramCount = paramCount;
        }

        @XmlElement
        public void setParams(List<Integer> params) {
            this.params = params;
        }

        /**
         * Sorts by number, so group -1 comes before all positive group numbers.
         */
        @Override
        public int compareTo(ParameterGroup other) {
            return (instance - other.instance);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A parameter's type, byte size, name, flags and value Range. It comes from a ParamN entry, as
     * a slice or copy of another parameter, as a literal wrapper, or as an unnamed byte
     * placeholder.
     */
    public static class Parameter implements Serializable {

        private int id;
        private DataType dataType;
        private int size;
        private String name;

        private Range value;

        private boolean indirect = false;
        private boolean nonDisplayed = false;
        private boolean readOnly = false;
        private boolean valueReference = false;

        public Parameter() {
        }

        /**
         * Wraps a literal as a four-byte US32 value reference, which toBounds may turn into byte
         * or single bounds.
         */
        private Parameter(Number init) {
            this.dataType = DataType.US32;
            this.size = 4;
            this.value = new Range(init);
            this.valueReference = true;
        }

        /**
         * Byte size is the bit size rounded up, so 12 bits give 2 bytes and values 0 to 4095; a
         * null value becomes 0.
         */
        Parameter(String name, DataType dataType, int sizeInBits, Number value) {
            this.name = name;
            this.dataType = dataType;
            this.size = (sizeInBits + 7) / 8;
            this.value = new Range(value != null ? value : 0, sizeInBits);
        }

        /**
         * Copies identity and flags; with both bit offset and size it extracts that bit field from
         * an Integer default, otherwise it shares the source's Range object.
         */
        private Parameter(Parameter src, Integer bitOffset, Integer sizeInBits) {
            this.id = src.id;
            this.dataType = src.dataType;
            this.name = src.name;
            this.indirect = src.indirect;
            this.nonDisplayed = src.nonDisplayed;
            this.readOnly = src.readOnly;
            Object init;
            if (bitOffset != null && sizeInBits != null) {
                if ((init = src.value.getInit()) instanceof Integer) {
                    int shiftRight = bitOffset;
                    int shiftLeft = 32 - sizeInBits;
                    // Shifts the field down, then left and back unsigned to drop higher bits:
                    // default 0xABCD with offset 4 and size 8 gives 0xBC. A non-Integer default
                    // leaves value null.
                    int n = ((Integer) init) >> shiftRight;
                    this.value = (new Range(((n << shiftLeft) >>> shiftLeft), sizeInBits));
                    this.size = (sizeInBits + 7) / 8;
                }
            } else {
                this.value = src.value;
                this.size = src.size;
            }
        }

        /**
         * ParamN entry. Fields by index: 3 descriptor, 4 type code, 5 byte size, 6 name, 9 min, 10
         * max and 11 default.
         */
        private Parameter(EthernetIPDeviceTemplate edsProfile, int id, List<String> params) {
            this.id = id;
            try {
                int rawDataType = Integer.decode(params.get(3).trim());
                this.size = Integer.decode(params.get(5).trim());
                this.name = unquote(params.get(6));
                int paramDataTypeCode = Integer.decode(params.get(4).trim());
                // Descriptor bit 0x0400 marks indirect, 0x0200 not displayed and 0x0010 read only;
                // bit 0x0100 clear means values are limited to the enum.
                this.indirect = (rawDataType & 0x0400) >> 10 == 1;
                this.nonDisplayed = (rawDataType & 0x0200) >> 9 == 1;
                this.readOnly = (rawDataType & 0x0010) >> 4 == 1;
                // An indirect parameter's code is first mapped through resolveType, so 0xc3 reads
                // as US16.
                this.dataType = this.indirect ? DataType.resolveType(edsProfile, paramDataTypeCode) :
                        DataType.findTypeByCode(paramDataTypeCode);
                if (this.indirect && !DataType.isIndirectAllowed(paramDataTypeCode)) {
                    throw edsProfile.new IllegalEdsFormatException("Data type " + DataType.getTypeName(paramDataTypeCode)
                            + " is not supported for indirect parameters");
                }
                if (dataType == null) {
                    throw edsProfile.new IllegalEdsFormatException("Data type " + DataType.getTypeName(paramDataTypeCode) +
                            " is not supported");
                }
                // The declared byte size must equal the type's unit size.
                if (dataType.getUnitSizeInBytes() != this.size) {
                    throw edsProfile.new IllegalEdsFormatException("Data size of " + (size * 8) +
                            " bits for type " + DataType.getTypeName(paramDataTypeCode) + " is not supported.");
                }
                this.value = new Range(edsProfile, params.get(9), params.get(10), params.get(11),
                        dataType, paramDataTypeCode, (rawDataType & 0x100) == 0,
                        DataType.getPackedBitCount(paramDataTypeCode));
            } catch (IllegalEdsFormatException ex) {
                throw ex;
            } catch (Exception ex) {
                throw edsProfile.new IllegalEdsFormatException(ex.getMessage());
            }
        }

        public int getId() {
            return id;
        }

        public DataType getDataType() {
            return dataType;
        }

        /**
         * Returns the enum constant name, not toString, so setTypeName can restore it with
         * valueOf.
         */
        public String getTypeName() {
            return this.dataType != null ? this.dataType.name() : null;
        }

        public int getSize() {
            return size;
        }

        public String getName() {
            return name;
        }

        public Range getValue() {
            return value;
        }

        public boolean isIndirect() {
            return indirect;
        }

        public boolean isNonDisplayed() {
            return nonDisplayed;
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        public boolean isValueReference() {
            return this.valueReference;
        }


        @XmlElement
        public void setId(int id) {
            this.id = id;
        }

        @XmlElement
        public void setTypeName(String typeName) {
            this.dataType = typeName != null ? DataType.valueOf(typeName) : null;
        }

        @XmlElement
        public void setSize(int size) {
            this.size = size;
        }

        @XmlElement
        public void setName(String name) {
            this.name = name;
        }

        @XmlElement
        public void setValue(Range value) {
            this.value = value;
        }

        @XmlElement
        public void setIndirect(boolean indirect) {
            this.indirect = indirect;
        }

        @XmlElement
        public void setNonDisplayed(boolean nonDisplayed) {
            this.nonDisplayed = nonDisplayed;
        }

        @XmlElement
        public void setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
        }

        @Override
        public String toString() {
            return "[Param" + id + "]\n" +
                    "  name: " + name + "\n" +
                    "  dataType: " + dataType + "\n" +
                    "  size: " + size + "\n" +
                    "  isIndirect: " + indirect + "\n" +
                    "  isNonDisplayed: " + nonDisplayed + "\n" +
                    "  isReadOnly: " + readOnly + "\n" +
                    "  value: " + value;
        }
    }

    /**
     * Root of the XML file that stores several imported device stores with a creation time and
     * version id.
     */
    @XmlRootElement
    public static class EdsStore implements Serializable {

        private String dateTime;    // date & time EdsStore was created
        private AdcVersionId versionId;
        private List<ConnectionStore> connectionStores;

        /**
         * Creation time is the local date and time in ISO form; restoring from XML replaces it.
         */
        public EdsStore() {
            this.dateTime = LocalDateTime.now().toString();
            this.versionId = VersionInfo.getVersion();
            this.connectionStores = new ArrayList<>();
        }

        public void addConnectionStore(ConnectionStore cs) {
            this.connectionStores.add(cs);
        }

        public String getDateTime() {
            return dateTime;
        }

        public AdcVersionId getVersionId() {
            return versionId;
        }

        public List<ConnectionStore> getConnectionStores() {
            return connectionStores;
        }

        @XmlElement
        public void setDateTime(String dateTime) {
            this.dateTime = dateTime;
        }

        @XmlElement
        public void setVersionId(AdcVersionId versionId) {
            this.versionId = versionId;
        }

        @XmlElement
        @XmlJavaTypeAdapter(GenericXmlAdapter.class)
        public void setConnectionStores(List<ConnectionStore> connectionStores) {
            this.connectionStores = connectionStores;
        }

        /**
         * Fills placeholders in every store, for example after loading stores that lack some
         * fields.
         */
        public void initMissingData() {
            if (this.getConnectionStores() != null) {
                for (ConnectionStore store : this.getConnectionStores()) {
                    store.setDefaultsForMissingProps();
                }
            }
        }
    }

}
