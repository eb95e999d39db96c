/*
 * Assigns the PLC's device with the given id, an Integer, to a peripheral of a UDI instance.
 */
package com.renlalio.common.model.udi;

public class UDILocalDevice extends UDIDeviceAssignment
{

	public UDILocalDevice(Object id, Peripheral peripheral)
	{
		super(peripheral, (Integer) id);
	}
}
