/*
 * A channel of a high speed device. Its name is the full path "module.channel", and a rotary
 * channel counts positions around a circle.
 */
package com.renlalio.common.model.udi;

import java.io.Serializable;

public class HsChannel implements Serializable
{

	private final String name;
	private final boolean useRotaryMode;

	public HsChannel(String name, boolean useRotaryMode)
	{
		this.name = name;
		this.useRotaryMode = useRotaryMode;
	}

	public String getName()
	{
		return name;
	}

	public boolean getUseRotaryMode()
	{
		return useRotaryMode;
	}
}
