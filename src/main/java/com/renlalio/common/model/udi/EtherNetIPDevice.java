/*
 * An EtherNet/IP device used by a UDI definition.
 */
package com.renlalio.common.model.udi;

public class EtherNetIPDevice extends Peripheral
{

	public EtherNetIPDevice(String name)
	{
		super(name);
	}
}
