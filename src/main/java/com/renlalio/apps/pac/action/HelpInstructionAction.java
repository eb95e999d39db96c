/*
 * Menu action that opens the help topic for the instruction held in the action's context object,
 * with the topic name worked out by getInstructionHelpTopic.
 */
package com.renlalio.apps.pac.action;

import com.renlalio.apps.ui.BaseAction;
import com.renlalio.common.model.instruction.AdcInstruction;

import java.awt.event.ActionEvent;

import unnamed.HelpLauncher;
import unnamed.ResourceLoader;

public class HelpInstructionAction extends BaseAction
{
	private static HelpInstructionAction instance = null;
	
	public static synchronized HelpInstructionAction getInstance()
	{
		if(instance == null)
			instance = new HelpInstructionAction();
		
		return instance;
	}

	protected HelpInstructionAction()
	{
		super(ResourceLoader.getString("apps/uilabels/AdcActions", "HELP_INST_MI"));
	}

	@Override
	public void performAction(ActionEvent arg0)
	{
		// Any other context object, including null, does nothing.
		if(contextObject instanceof AdcInstruction)
		{
			HelpLauncher.showHelpTopic(
				getInstructionHelpTopic((AdcInstruction) contextObject));
		}
	}
	
	/**
	 * A custom topic wins; otherwise the topic is the class's simple name after its first
	 * underscore, e.g. com.x.Foo_Bar gives Foo_Bar and then Bar, and a name without an underscore
	 * is used whole because indexOf returns -1.
	 */
	public static String getInstructionHelpTopic(AdcInstruction inst)
	{
		String customHelpTopic = inst.getCustomHelpTopic();
		if(customHelpTopic != null)
			return customHelpTopic;
		
		String instName =
			inst.getClass().getName();
		
		int shortNameIndex = 
			instName.lastIndexOf(".");
		
		instName =
			instName.substring(shortNameIndex + 1);
		
		int instTokenIndex =
			instName.indexOf("_");
		
		return
			instName.substring(instTokenIndex + 1);
	}
}
