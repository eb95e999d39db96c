/*
 * Describes the data type wanted for a tag that is created on demand: the type number to use and,
 * for structures, the structure type name.
 */
package unnamed;

public interface DataTypeSpec {

    int getDefaultType();

    String getStructureTypeName();
}
