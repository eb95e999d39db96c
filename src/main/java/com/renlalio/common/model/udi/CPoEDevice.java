/*
 * A CPoE device used by a UDI definition.
 */
package com.renlalio.common.model.udi;

public class CPoEDevice extends Peripheral
{

	public CPoEDevice(String name)
	{
		super(name);
	}
}
