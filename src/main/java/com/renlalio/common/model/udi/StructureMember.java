/*
 * A member of a structure, as a structure definition is built from it: name, data type, string
 * length, comment, structure type name and array dimensions. The assignable root parameters of a
 * UDI definition are its members, so parameter tags implement this.
 */
package com.renlalio.common.model.udi;

public interface StructureMember
{

	String getName();

	int getDataType();

	int getStrLength();

	String getComment();

	String getStructName();

	int[] getDimensions();
}
