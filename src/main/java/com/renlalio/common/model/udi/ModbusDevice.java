/*
 * A Modbus device used by a UDI definition.
 */
package com.renlalio.common.model.udi;

public class ModbusDevice extends Peripheral
{

	public ModbusDevice(String name)
	{
		super(name);
	}
}
