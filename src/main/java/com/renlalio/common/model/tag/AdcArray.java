/*
 * An array tag value of one or two dimensions. Dimension 0 is the column count and dimension 1
 * the row count; indexes are 1-based and given column first, and the elements are kept in one
 * list with the column varying fastest. An index shorter than the rank addresses the last
 * dimensions, so a single index on a two-dimensional array selects a whole row. The array keeps
 * its (array) data type number; elements added by a larger dimension start as a reset copy of the
 * first element.
 */
package com.renlalio.common.model.tag;

import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import unnamed.TagTypes;

public class AdcArray extends AdcDataType {

    /**
     * An index outside the array's dimensions.
     */
    public static class InvalidArrayIndexException extends IndexOutOfBoundsException {
        public InvalidArrayIndexException(String message) {
            super(message);
        }
    }

    // limits of an array's size: element rows and columns are numbered in 16 bits (see IdCodec)
    public static final int MAX_COLUMNS = 65535;
    public static final int MAX_ROWS = 65535;
    public static final int MAX_CELLS = 65535;

    private int elementDataType;

    private int[] dims;

    private AdcDataType[] elements;

    // an empty element of the type, the model when no element is present
    private AdcDataType prototype;

    /**
     * Fills every position with a zero value of the element type of dataType; each dimension must
     * be at least 1.
     */
    public AdcArray(int dataType, int... dims) {
        if (dims.length == 0) {
            throw new IllegalArgumentException("An array needs at least one dimension");
        }
        for (int d : dims) {
            checkSize(d);
        }
        elementDataType = dataType;
        this.dims = dims.clone();
        prototype = TagTypes.createScalarValue(dataType, 0);
        prototype.resetValue();
        elements = new AdcDataType[product(this.dims, this.dims.length)];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = (AdcDataType) prototype.clone();
        }
    }

    private static void checkSize(int size) {
        if (size < 1) {
            throw new IllegalArgumentException("An array dimension must be at least 1, not " + size);
        }
    }

    // the number of elements in the first n dimensions
    private static int product(int[] dims, int n) {
        int p = 1;
        for (int i = 0; i < n; i++) {
            p *= dims[i];
        }
        return p;
    }

    public int getElementDataType() {
        return elementDataType;
    }

    public void setElementDataType(int elementDataType) {
        this.elementDataType = elementDataType;
    }

    @Override
    public int getRank() {
        return dims.length;
    }

    @Override
    public int[] getDimensions() {
        return dims.clone();
    }

    @Override
    public int getDimension(int dim) {
        return dim < dims.length ? dims[dim] : 1;
    }

    /**
     * Elements that keep their index keep their value; new positions get a reset copy of the
     * first element. Growing a 3-column array to 4 columns adds one element per row.
     */
    @Override
    public void setDimension(int dim, int size) {
        if (dim >= dims.length) {
            super.setDimension(dim, size);
        }
        checkSize(size);
        int[] newDims = dims.clone();
        newDims[dim] = size;
        AdcDataType[] newElements = new AdcDataType[product(newDims, newDims.length)];
        int[] idx = new int[newDims.length];
        Arrays.fill(idx, 1);
        for (int i = 0; i < newElements.length; i++) {
            newElements[i] = inRange(idx) ? elements[offsetOf(idx)] : fresh();
            idx = nextIndex(newDims, idx);
        }
        dims = newDims;
        elements = newElements;
    }

    public boolean inRange(int... indexes) {
        if (indexes == null || indexes.length > dims.length) {
            return false;
        }
        int first = dims.length - indexes.length;
        for (int i = 0; i < indexes.length; i++) {
            if (indexes[i] < 1 || indexes[i] > dims[first + i]) {
                return false;
            }
        }
        return true;
    }

    // position in the list of the first element the (possibly shorter) index addresses
    private int offsetOf(int[] indexes) {
        int first = dims.length - indexes.length;
        int offset = 0;
        for (int i = 0; i < indexes.length; i++) {
            offset += (indexes[i] - 1) * product(dims, first + i);
        }
        return offset;
    }

    private void checkIndex(int[] indexes) {
        if (!inRange(indexes)) {
            throw new InvalidArrayIndexException("Index " + Arrays.toString(indexes) + " is outside the dimensions " + Arrays.toString(dims));
        }
    }

    /**
     * With no index, all elements; otherwise the elements up to and including the first one the
     * index addresses, counted from the dimensions alone. For dims {4, 5}, index {1, 2} gives 5.
     */
    @Override
    public int getElementCount(int... indexes) {
        if (indexes.length == 0) {
            return elements.length;
        }
        if (indexes.length > dims.length) {
            checkIndex(indexes);
        }
        return offsetOf(indexes) + 1;
    }

    /**
     * A full index gives the element; a shorter one gives the addressed row as an array that
     * shares its elements with this one.
     */
    public AdcDataType getElementValue(int... indexes) {
        checkIndex(indexes);
        if (indexes.length == dims.length) {
            return elements[offsetOf(indexes)];
        }
        int rank = dims.length - indexes.length;
        AdcArray part = (AdcArray) super.clone();
        part.dims = Arrays.copyOf(dims, rank);
        int start = offsetOf(indexes);
        part.elements = Arrays.copyOfRange(elements, start, start + product(dims, rank));
        return part;
    }

    /**
     * A full index replaces the element (null clears it); a shorter one takes the elements of an
     * array value of the row's size, or clears the row for null.
     */
    public void setElementValue(AdcDataType value, int... indexes) {
        checkIndex(indexes);
        int start = offsetOf(indexes);
        if (indexes.length == dims.length) {
            elements[start] = value;
            return;
        }
        int count = product(dims, dims.length - indexes.length);
        if (value == null) {
            Arrays.fill(elements, start, start + count, null);
        } else if (value instanceof AdcArray && ((AdcArray) value).elements.length == count) {
            System.arraycopy(((AdcArray) value).elements, 0, elements, start, count);
        } else {
            throw new IllegalArgumentException("A part of " + count + " elements needs an array value of that size");
        }
    }

    public AdcDataType getFirstElement() {
        return elements[0];
    }

    // {1, 1, ...} of the array's rank
    public int[] getFirstIndex() {
        int[] idx = new int[dims.length];
        Arrays.fill(idx, 1);
        return idx;
    }

    /**
     * The next index with the column varying fastest, or null after the last element: for dims
     * {2, 3}, {2, 1} is followed by {1, 2}. A shorter index steps through the last dimensions.
     */
    public int[] getNextIndex(int[] indexes) {
        return nextIndex(Arrays.copyOfRange(dims, dims.length - indexes.length, dims.length), indexes);
    }

    private static int[] nextIndex(int[] dims, int[] indexes) {
        int[] next = indexes.clone();
        for (int i = 0; i < next.length; i++) {
            if (next[i] < dims[i]) {
                next[i]++;
                return next;
            }
            next[i] = 1;
        }
        return null;
    }

    /**
     * The index as text, row before column as in element names: {3, 2} gives "(2),(3)" with
     * parentheses and "2,3" without.
     */
    public String getIndexStr(boolean parentheses, int... indexes) {
        return IntStream.range(0, indexes.length).map(i -> indexes[indexes.length - 1 - i])
                .mapToObj(i -> parentheses ? "(" + i + ")" : String.valueOf(i)).collect(Collectors.joining(","));
    }

    // as above; without commas the groups follow each other, "(2)(3)"
    public String getIndexStr(boolean parentheses, boolean commas, int... indexes) {
        String text = getIndexStr(parentheses, indexes);
        return commas ? text : text.replace(",", "");
    }

    // sets an element by 0-based row and column; a one-dimensional array has only row 0
    public void setElement(int row, int column, AdcDataType value) {
        if (dims.length == 1) {
            setElementValue(value, column + 1);
        } else {
            setElementValue(value, column + 1, row + 1);
        }
    }

    // the elements that are of the given class
    public <T extends AdcDataType> Stream<T> stream(Class<T> type) {
        return Arrays.stream(elements).filter(type::isInstance).map(type::cast);
    }

    // bytes of one element
    public int elementSize() {
        return sample().dataSize();
    }

    public int getElementBits() {
        return sample().bitSize();
    }

    private AdcDataType sample() {
        return Stream.of(elements).filter(e -> e != null).findFirst().orElse(prototype);
    }

    // a reset copy of the first element present
    private AdcDataType fresh() {
        AdcDataType element = (AdcDataType) sample().clone();
        element.resetValue();
        return element;
    }

    /**
     * A new array with this array's dimensions, element type and format, keeping the elements of
     * the given array that still fit: same index, class and size. All other elements are empty
     * (null), as in an array that has not been read yet.
     */
    public AdcArray createCopy(AdcArray values) {
        AdcArray copy = (AdcArray) clone();
        for (int[] idx = getFirstIndex(); idx != null; idx = getNextIndex(idx)) {
            AdcDataType ref = getElementValue(idx);
            AdcDataType old = values != null && values.getRank() == getRank() && values.inRange(idx) ? values.getElementValue(idx) : null;
            boolean fits = old != null && ref != null && old.getClass() == ref.getClass() && old.dataSize() == ref.dataSize();
            copy.elements[offsetOf(idx)] = fits ? old : null;
        }
        return copy;
    }

    // each element with its index
    @Override
    public void apply(BiConsumer<AdcDataType, int[]> visitor) {
        for (int[] idx = getFirstIndex(); idx != null; idx = getNextIndex(idx)) {
            AdcDataType element = elements[offsetOf(idx)];
            if (element != null) {
                visitor.accept(element, idx);
            }
        }
    }

    // the elements show in the array's format
    @Override
    public void setDefaultFormat(DisplayFormat defaultFormat) {
        super.setDefaultFormat(defaultFormat);
        prototype.setDefaultFormat(defaultFormat);
        Stream.of(elements).filter(e -> e != null).forEach(e -> e.setDefaultFormat(defaultFormat));
    }

    @Override
    public int intValue() {
        throw new UnsupportedOperationException("An array has no single number");
    }

    @Override
    public void setValue(String text) {
        throw new IllegalArgumentException("An array takes its values element by element");
    }

    @Override
    public void resetValue() {
        Stream.of(elements).filter(e -> e != null).forEach(AdcDataType::resetValue);
    }

    @Override
    public int dataSize() {
        return elements.length * elementSize();
    }

    @Override
    int bitSize() {
        return elements.length * getElementBits();
    }

    // a deep copy: elements are copied too
    @Override
    public Object clone() {
        AdcArray copy = (AdcArray) super.clone();
        copy.dims = dims.clone();
        copy.prototype = (AdcDataType) prototype.clone();
        copy.elements = Stream.of(elements).map(e -> e != null ? (AdcDataType) e.clone() : null).toArray(AdcDataType[]::new);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdcArray)) {
            return false;
        }
        AdcArray other = (AdcArray) o;
        return other.elementDataType == elementDataType && Arrays.equals(other.dims, dims) && Arrays.equals(other.elements, elements);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(elements) * 31 + Arrays.hashCode(dims);
    }
}
