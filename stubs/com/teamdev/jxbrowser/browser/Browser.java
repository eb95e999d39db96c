/*
 * Stand-in for the JxBrowser embedded browser (com.teamdev.jxbrowser), which no registry serves:
 * a plain HTML view over Swing's JEditorPane, with only the members WhatsNewDialog calls. It
 * renders simple HTML and runs no JavaScript.
 */
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;

import java.util.Optional;

import javax.swing.JEditorPane;

public final class Browser
{
	private final JEditorPane pane = new JEditorPane();
	private final Navigation navigation = new Navigation(pane);
	private final Engine engine;
	private boolean closed;

	public Browser(Engine engine)
	{
		this.engine = engine;
		pane.setEditable(false);
	}

	public Engine engine()
	{
		return engine;
	}

	/**
	 * The Swing HTML view that BrowserView shows.
	 */
	public JEditorPane pane()
	{
		return pane;
	}

	public Navigation navigation()
	{
		return navigation;
	}

	/**
	 * Present once a page is loaded and until the browser is closed.
	 */
	public Optional<Frame> mainFrame()
	{
		return closed || pane.getPage() == null ? Optional.empty() : Optional.of(new Frame());
	}

	public void close()
	{
		closed = true;
	}
}
