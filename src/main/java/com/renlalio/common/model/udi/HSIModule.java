/*
 * A high speed input module, used by a UDI definition.
 */
package com.renlalio.common.model.udi;

public class HSIModule extends HsPeripheral
{

	public HSIModule(String name)
	{
		super(name);
	}
}
