/*
 * A device that a UDI definition uses, such as a drive, a port or a high speed module. Instances
 * of the definition get a device of the same kind assigned to it, either a device configured on
 * the PLC by its id or a peripheral of an enclosing definition.
 */
package com.renlalio.common.model.udi;

import com.renlalio.common.model.plc.AdcPlc;

import java.io.Serializable;
import java.util.List;

public abstract class Peripheral implements Serializable, Cloneable
{

	private final String name;

	protected Peripheral(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * True when device is of the same kind as this peripheral and so can be assigned to it.
	 */
	public boolean isCompatible(Peripheral device)
	{
		return device != null && device.getClass() == getClass();
	}

	/**
	 * True when the PLC has a device of this kind under the id.
	 */
	public boolean existsDevice(AdcPlc plc, Integer deviceId)
	{
		return deviceId != null && isCompatible(plc.getDevices().get(deviceId));
	}

	/**
	 * The name of the PLC's device of this kind with the id, or an empty string when there is
	 * none.
	 */
	public String getDeviceName(AdcPlc plc, Integer deviceId)
	{
		return existsDevice(plc, deviceId) ? plc.getDevices().get(deviceId).getName() : "";
	}

	/**
	 * The kinds of value that a compiled instance keeps for this device, one data entry each: the
	 * number of the device assigned to the instance.
	 */
	public List<Class<?>> getDataClasses()
	{
		return List.of(Integer.class);
	}

	@Override
	public Peripheral clone()
	{
		try
		{
			return (Peripheral) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e);
		}
	}
}
