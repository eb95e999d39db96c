/*
 * Serializes an array-valued variable: nested lists are flattened depth-first into bytes, then
 * padded with zero-filled units. setCounts stores the unit size and minimum count. Through
 * getUnitSize and getCount, those two values also give getDataSize.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcBoolean;
import com.renlalio.common.model.tag.AdcDataType;
import com.renlalio.common.model.tag.AdcFloat32;
import com.renlalio.common.model.tag.AdcInt16;
import com.renlalio.common.model.tag.AdcInt32;
import com.renlalio.common.model.tag.AdcUint8;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.IntStream;

/**
 * 数组变量项基类
 */
public abstract class ArrayVariable extends BaseVariable {
    private int unitSize = 1;
    private int minCount = 1;

    public ArrayVariable(String name, DataSpec dataSpec) {
        super(name, dataSpec);
    }

    @Override
    public void setCounts(int unitSize, int minCount) {
        this.unitSize = unitSize;
        this.minCount = minCount;
    }

    @Override
    public Vector<Byte> toBytes() {
        // The value must be a List, or the cast throws.
        Vector<Byte> vector = this.flattenBytes((List<?>) this.getValue());
        int length = vector.size();
        // The loop steps from the flattened byte length by the unit size up to minCount units of
        // bytes and adds one zero unit per step; e.g. 4 bytes with minCount 4 and unit size 4 add
        // 12 zero bytes.
        for (int i = length; i < this.minCount * this.getUnitSize(); i += this.getUnitSize()) {
            vector.addAll(Collections.nCopies(this.getUnitSize(), (byte) 0));
        }
        return vector;
    }

    private Vector<Byte> flattenBytes(List<?> list) {
        Vector<Byte> vector = new Vector<>();
        for (Object o : list) {
            if (o instanceof List) {
                vector.addAll(this.flattenBytes((List<?>) o));
                continue;
            }
            // Each element is converted by the entry whose class it is an instance of. AdcDataType
            // values pass through, and boxed Boolean, Float, Integer, Short and Byte are wrapped.
            // At most one class can match, so map order does not matter. Elements of any other
            // type add no bytes.
            Map.of(AdcDataType.class, (Function<Object, AdcDataType>) AdcDataType.class::cast,
                            Boolean.class, (Function<Object, AdcDataType>) v -> new AdcBoolean((Boolean) v),
                            Float.class, (Function<Object, AdcDataType>) v -> new AdcFloat32(((Float) v).floatValue()),
                            Integer.class, (Function<Object, AdcDataType>) v -> new AdcInt32((Integer) v),
                            Short.class, (Function<Object, AdcDataType>) v -> new AdcInt16(((Short) v).shortValue()),
                            Byte.class, (Function<Object, AdcDataType>) v -> new AdcUint8(((Byte) v).byteValue())).entrySet().stream()
                    .filter(e -> e.getKey().isInstance(o))
                    .map(e -> e.getValue().apply(o))
                    .map(AdcDataType::toBytes)
                    .forEach(ar -> IntStream.range(0, ar.length)
                            .forEach(i -> vector.add(ar[i])));
        }
        return vector;
    }

    @Override
    public int getUnitSize() {
        return unitSize;
    }

    @Override
    public int getCount() {
        return minCount;
    }
}
