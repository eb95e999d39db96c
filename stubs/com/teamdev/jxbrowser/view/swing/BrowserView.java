/*
 * Stand-in for the JxBrowser embedded browser (com.teamdev.jxbrowser), which no registry serves:
 * a plain HTML view over Swing's JEditorPane, with only the members WhatsNewDialog calls. It
 * renders simple HTML and runs no JavaScript.
 */
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public final class BrowserView extends JPanel
{
	private BrowserView(Browser browser)
	{
		super(new BorderLayout());
		add(new JScrollPane(browser.pane()), BorderLayout.CENTER);
	}

	/** The size given is the one the view asks for when its window is packed. */
	@Override
	public void setSize(int width, int height)
	{
		super.setSize(width, height);
		setPreferredSize(new Dimension(width, height));
	}

	public static BrowserView newInstance(Browser browser)
	{
		return new BrowserView(browser);
	}
}
