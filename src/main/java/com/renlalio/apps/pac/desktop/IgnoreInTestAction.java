/*
 * A single shared toggle action that copies the selected state of the button that fired it into
 * the system-wide ignore-InTest-on-load flag. It also rewrites its tooltip text to describe the
 * current choice, and the constructor seeds that text from the stored flag.
 */
package com.renlalio.apps.pac.desktop;

import com.renlalio.apps.ui.ListenableAction;
import com.renlalio.common.model.system.AdcSystem;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;

import unnamed.LabelBundle;

public class IgnoreInTestAction
	extends ListenableAction
{
	private static   IgnoreInTestAction instance = null;

	public static synchronized IgnoreInTestAction getInstance()
	{
		if (instance == null)
			instance = new IgnoreInTestAction();
		return instance;
	}

	protected IgnoreInTestAction()
	{
		super(LabelBundle.getString("apps/uilabels/AdcActions", "IGNORE_INTEST_ON_LOAD"));
		this.putValue("SHORTNAME", LabelBundle.getString("apps/uilabels/AdcActions", "IGNORE_INTEST_ON_LOAD"));
		this.updateDescription(AdcSystem.isIgnoreInTestOnLoad());
	}

	@Override
	public void performAction(ActionEvent event)
	{
		// The event source must be an AbstractButton such as a check box; its new state is stored
		// as the action's selected value and in AdcSystem before the tooltip is rewritten.
		boolean ignoreIntest = ((AbstractButton)event.getSource()).isSelected();
		this.putValue("selected", ignoreIntest);
		AdcSystem.setIgnoreInTestOnLoad(ignoreIntest);
		this.updateDescription(ignoreIntest);
	}

	private void updateDescription(boolean ignoreIntest)
	{
		String desc = "InTest flag will be ignored on project load";
		if (!ignoreIntest)
		{
			desc = "Project will load with InTest flag";
		}
		this.putValue("ShortDescription", desc);
	}
}
