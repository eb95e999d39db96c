/*
 * A named key that protects UDI definitions from being opened; NONE marks a definition without
 * protection. Keys with the same name are equal.
 */
package com.renlalio.common.model.udi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.Objects;

@XmlAccessorType(XmlAccessType.FIELD)
public class UDISecurityKey implements Serializable
{

	public static final UDISecurityKey NONE = new UDISecurityKey("NONE");

	private String name;

	// read from XML, which then sets the name
	private UDISecurityKey()
	{
	}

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

	// the name, as the key lists show it
	@Override
	public String toString()
	{
		return name;
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(name);
	}
}
