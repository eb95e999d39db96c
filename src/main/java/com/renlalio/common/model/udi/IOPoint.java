/*
 * One input or output point of a high speed device or axis: its id and its name.
 */
package com.renlalio.common.model.udi;

import java.io.Serializable;

public class IOPoint implements Serializable
{

	private final int id;
	private final String name;

	public IOPoint(int id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
}
