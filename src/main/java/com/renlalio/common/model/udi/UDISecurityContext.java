/*
 * The UDI security keys the user holds in this session; a definition protected by a key that is
 * not held stays locked.
 */
package com.renlalio.common.model.udi;

import java.util.ArrayList;
import java.util.List;

public class UDISecurityContext
{

	private static final UDISecurityContext instance = new UDISecurityContext();

	private final List<UDISecurityKey> keys = new ArrayList<>();

	private UDISecurityContext()
	{
	}

	public static UDISecurityContext getInstance()
	{
		return instance;
	}

	/**
	 * The live list of keys held.
	 */
	public List<UDISecurityKey> getAllKeys()
	{
		return keys;
	}

	public static boolean isKeyAuthorized(UDISecurityKey key)
	{
		return instance.keys.contains(key);
	}
}
