/*
 * A GS drive used by a UDI definition.
 */
package com.renlalio.common.model.udi;

public class GSDrive extends Peripheral
{

	public GSDrive(String name)
	{
		super(name);
	}
}
