/*
 * A named key that protects UDI definitions from being opened; NONE marks a definition without
 * protection. Keys with the same name are equal.
 */
package com.renlalio.common.model.udi;

import java.io.Serializable;
import java.util.Objects;

public class UDISecurityKey implements Serializable
{

	public static final UDISecurityKey NONE = new UDISecurityKey("NONE");

	private final String name;

	public UDISecurityKey(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public UDISecurityKey getCopy()
	{
		return new UDISecurityKey(name);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof UDISecurityKey other && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(name);
	}
}
