/*
 * Stand-in for the JxBrowser embedded browser (com.teamdev.jxbrowser), which no registry serves:
 * a plain HTML view over Swing's JEditorPane, with only the members WhatsNewDialog calls. It
 * renders simple HTML and runs no JavaScript.
 */
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public final class BrowserView extends JPanel
{
	private BrowserView(Browser browser)
	{
		super(new BorderLayout());
		add(new JScrollPane(browser.pane()), BorderLayout.CENTER);
	}

	public static BrowserView newInstance(Browser browser)
	{
		return new BrowserView(browser);
	}
}
