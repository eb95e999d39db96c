/*
 * A high speed output module, used by a UDI definition.
 */
package com.renlalio.common.model.udi;

public class HSOModule extends HsPeripheral
{

	public HSOModule(String name)
	{
		super(name);
	}
}
