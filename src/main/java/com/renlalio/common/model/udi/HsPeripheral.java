/*
 * A high speed device used by a UDI definition: a peripheral with channels and with general
 * purpose input and output points. Channel ids count from 1 in channel order.
 */
package com.renlalio.common.model.udi;

import java.util.ArrayList;
import java.util.List;

public abstract class HsPeripheral extends Peripheral
{

	private List<HsChannel> channels = new ArrayList<>();
	private List<IOPoint> inputs = new ArrayList<>();
	private List<IOPoint> outputs = new ArrayList<>();

	protected HsPeripheral(String name)
	{
		super(name);
	}

	/**
	 * The live list of the device's channels.
	 */
	public List<HsChannel> getChannels()
	{
		return channels;
	}

	/**
	 * The live list of the device's input points.
	 */
	public List<IOPoint> getInputs()
	{
		return inputs;
	}

	/**
	 * The live list of the device's output points.
	 */
	public List<IOPoint> getOutputs()
	{
		return outputs;
	}

	/**
	 * The id of the channel named "module.channelName" on this device, 0 when it has none.
	 */
	public int getHsChannelId(String channelName)
	{
		String fullName = getName() + "." + channelName;
		for (int i = 0; i < channels.size(); i++)
		{
			if (channels.get(i).getName().equals(fullName))
			{
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * The copy has its own lists holding the same channels and points.
	 */
	@Override
	public HsPeripheral clone()
	{
		HsPeripheral copy = (HsPeripheral) super.clone();
		copy.channels = new ArrayList<>(channels);
		copy.inputs = new ArrayList<>(inputs);
		copy.outputs = new ArrayList<>(outputs);
		return copy;
	}
}
