/*
 * Describes the data type wanted for an operand or for a tag that is created on demand: the kind
 * of data it accepts (or a list of type numbers), the type number a new tag gets and, for
 * structures, the structure type name, whether it is an array and of which rank, whether it may
 * be left out, and whether literals are allowed.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DataTypeSpec {

    private final DataType kind;
    private final List<Integer> types;
    private int defaultType;
    private int rank;
    private boolean array;
    private boolean optional;
    private boolean allowLiterals = true;

    public DataTypeSpec(DataType kind) {
        this(kind, false);
    }

    public DataTypeSpec(DataType kind, boolean optional) {
        this.kind = kind;
        this.types = new ArrayList<>();
        this.optional = optional;
        this.defaultType = kind == DataType.BOOLEAN_IN ? 11 : kind == DataType.STRUCTURE ? 300 : 43;
    }

    /** Accepts just the given type numbers; the first is the default type. */
    public DataTypeSpec(Collection<Integer> types) {
        this.kind = DataType.ANY_IN;
        this.types = new ArrayList<>(types);
        this.defaultType = this.types.isEmpty() ? 43 : this.types.get(0);
    }

    public DataTypeSpec(DataTypeSpec other) {
        this.kind = other.kind;
        this.types = new ArrayList<>(other.types);
        this.defaultType = other.defaultType;
        this.rank = other.rank;
        this.array = other.array;
        this.optional = other.optional;
        this.allowLiterals = other.allowLiterals;
    }

    public DataType getKind() {
        return kind;
    }

    /** The element type, or an array of it with the rank asked for. */
    public int getDefaultType() {
        return TagTypes.ofRank(TagTypes.toElementType(defaultType), rank);
    }

    public void setDefaultType(int defaultType) {
        this.defaultType = defaultType;
    }

    public String getStructureTypeName() {
        return "";
    }

    /** True when a tag of this data type number fits: kind or list, and array rank. */
    public boolean accepts(int dataType) {
        if (TagTypes.rank(dataType) != rank) {
            return false;
        }
        int e = TagTypes.toElementType(dataType);
        return types.isEmpty() ? kind.accepts(e) : types.contains(e);
    }

    /** A bit of a word fits where a bit does. */
    public boolean allowsBitAddressing() {
        return types.isEmpty() ? kind.accepts(11) : types.stream().anyMatch(TagTypes::isBitType);
    }

    public void addArrayDimension() {
        rank++;
    }

    /** Makes the type wanted a one-dimensional array of its element type. */
    public void setOneDimensional() {
        rank = 1;
    }

    /** Makes the type wanted a two-dimensional array of its element type. */
    public void setTwoDimensional() {
        rank = 2;
    }

    /**
     * Whether an array element may be named by a tag's value as its index. A spec that takes a
     * list of tags (a gadget's property) names fixed elements only.
     */
    public boolean allowsNonConstantIndex() {
        return !array;
    }

    /**
     * Turns a kind into the list of element type numbers it accepts, so that the list can be
     * offered; a spec made with a list keeps it.
     */
    public void resolveTypes() {
        if (types.isEmpty()) {
            for (com.renlalio.common.model.tag.AdcTagDefine.TagDataType t : com.renlalio.common.model.tag.AdcTagDefine.TagDataType.values()) {
                int number = t.getTypeNumber();
                if (number > 0 && TagTypes.rank(number) == 0 && kind.accepts(number)) {
                    types.add(number);
                }
            }
        }
    }

    /** The type numbers a tag of this spec may have, at the spec's rank. */
    public List<Integer> getAllowedTypes() {
        List<Integer> allowed = new ArrayList<>();
        for (int t : types) {
            int type = TagTypes.ofRank(TagTypes.toElementType(t), rank);
            if (com.renlalio.common.model.tag.AdcTagDefine.TagDataType.isValidTypeNumber(type)) {
                allowed.add(type);
            }
        }
        return allowed;
    }

    public boolean isArray() {
        return array;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public boolean isAllowLiterals() {
        return allowLiterals;
    }

    public void setAllowLiterals(boolean allowLiterals) {
        this.allowLiterals = allowLiterals;
    }
}
