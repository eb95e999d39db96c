/*
 * A motion controller, whose channels are its axes, used by a UDI definition.
 */
package com.renlalio.common.model.udi;

public class AMCDevice extends HsPeripheral
{

	public AMCDevice(String name)
	{
		super(name);
	}
}
