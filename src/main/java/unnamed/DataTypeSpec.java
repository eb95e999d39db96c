/*
 * Describes the data type wanted for a tag that is created on demand: the type number to use and,
 * for structures, the structure type name. The rank of an array type can be set from the uses
 * of the tag.
 */
package unnamed;

public interface DataTypeSpec {

    int getDefaultType();

    String getStructureTypeName();

    /** Makes the type wanted a one-dimensional array of its element type. */
    void setOneDimensional();

    /** Makes the type wanted a two-dimensional array of its element type. */
    void setTwoDimensional();
}
