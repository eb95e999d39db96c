/*
 * An axis of a motion controller: a high speed channel with its own input and output points,
 * which may use a servo enable output.
 */
package com.renlalio.common.model.udi;

import java.util.ArrayList;
import java.util.List;

public class AMCAxis extends HsChannel
{

	private final boolean servoEnable;
	private final List<IOPoint> inputs = new ArrayList<>();
	private final List<IOPoint> outputs = new ArrayList<>();

	public AMCAxis(String name, boolean useRotaryMode, boolean servoEnable)
	{
		super(name, useRotaryMode);
		this.servoEnable = servoEnable;
	}

	public boolean usesServoEnable()
	{
		return servoEnable;
	}

	/**
	 * The live list of the axis's input points.
	 */
	public List<IOPoint> getInputs()
	{
		return inputs;
	}

	/**
	 * The live list of the axis's output points.
	 */
	public List<IOPoint> getOutputs()
	{
		return outputs;
	}
}
