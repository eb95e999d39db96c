/*
 * A serial port used by a UDI definition.
 */
package com.renlalio.common.model.udi;

public class SerialPort extends Peripheral
{

	public SerialPort(String name)
	{
		super(name);
	}
}
