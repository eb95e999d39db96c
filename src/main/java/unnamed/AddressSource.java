/*
 * Anything that occupies PLC memory and can be monitored: a tag, an array element, or a name-only
 * placeholder read back from a file. getBaseReference names the source that owns the memory with
 * the element offset and count inside it; decode turns monitored bytes into values.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcDataType;

import java.util.Map;

public interface AddressSource extends AddressRequest {

    int getDataSize();

    String getName();

    // a name-only source has no data type
    default int getDataType() {
        return 0;
    }

    // the number of elements in getDataSize(); a single value has one
    default int getElementCount() {
        return 1;
    }

    // the offset inside its program module's parameters; a source laid out elsewhere has 0
    default int getAddrIndex() {
        return 0;
    }

    default boolean isDeleted() {
        return false;
    }

    // the whole source from offset 0, one item
    @SuppressWarnings("unchecked")
    default <T extends AddressSource> Map.Entry<T, Map.Entry<Integer, Integer>> getBaseReference() {
        return Map.entry((T) this, Map.entry(0, 1));
    }

    // the source whose decode reads the monitored bytes
    default AddressSource getMonitorBase() {
        return this;
    }

    // a source that cannot decode returns null, and callers skip it
    default AdcDataType[] decode(byte[] data, int offset, int len, boolean isStoppedState) {
        return null;
    }

    // a name-only source has no value to keep, so the value is not stored
    default void setMonitorValue(AdcDataType value) {
    }
}
