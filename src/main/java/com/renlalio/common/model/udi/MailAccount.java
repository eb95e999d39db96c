/*
 * A mail account used by a UDI definition.
 */
package com.renlalio.common.model.udi;

public class MailAccount extends Peripheral
{

	public MailAccount(String name)
	{
		super(name);
	}
}
