/*
 * Assigns a device to one peripheral of a UDI instance. The device is either a device configured
 * on the PLC, named by its id (a negative or null id means none), or a peripheral of the UDI
 * definition that encloses the instance.
 */
package com.renlalio.common.model.udi;

import java.io.Serializable;

public abstract class UDIDeviceAssignment implements Serializable
{

	private Peripheral peripheral;
	private Peripheral assignedDevice;
	private Integer assignedDeviceId;

	protected UDIDeviceAssignment(Peripheral peripheral, Integer assignedDeviceId)
	{
		this.peripheral = peripheral;
		this.assignedDeviceId = assignedDeviceId;
	}

	public Peripheral getPeripheral()
	{
		return peripheral;
	}

	public void setPeripheral(Peripheral peripheral)
	{
		this.peripheral = peripheral;
	}

	public Peripheral getAssignedDevice()
	{
		return assignedDevice;
	}

	public void setAssignedDevice(Peripheral assignedDevice)
	{
		this.assignedDevice = assignedDevice;
	}

	public Integer getAssignedDeviceId()
	{
		return assignedDeviceId;
	}
}
