/*
 * Menu action that opens the help index, reached through the mnemonic H or the F1 key with no
 * modifiers; one instance is built eagerly when the class loads and is returned by getInstance.
 */
package com.renlalio.apps.pac.action;

import com.renlalio.apps.ui.BaseAction;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import unnamed.ResourceLoader;
import unnamed.HelpLauncher;

public class HelpIndexAction extends BaseAction
{
	private static final HelpIndexAction instance = new HelpIndexAction();
	
	public static final HelpIndexAction getInstance()
	{
		return instance;
	}
	
	/**
	 * Private, so the static instance is the only one.
	 */
	private HelpIndexAction()
	{
		super(ResourceLoader.getString("apps/uilabels/AdcActions", "HELP_INDEX_MI"),
			new ImageIcon(ResourceLoader.getImageUrl("apps/images/common/help.png")));
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_H));
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		
	}
	
	@Override
	public void performAction(ActionEvent ae)
	{
		HelpLauncher.showHelpIndex();
	}
}
