/*
 * Stand-in for the JxBrowser embedded browser (com.teamdev.jxbrowser), which no registry serves:
 * a plain HTML view over Swing's JEditorPane, with only the members WhatsNewDialog calls. It
 * renders simple HTML and runs no JavaScript.
 */
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class Engine
{
	private final List<Browser> browsers = new ArrayList<>();

	private Engine()
	{
	}

	/**
	 * Creates the user data directory when one is named, as the engine keeps its profile there.
	 */
	public static Engine newInstance(EngineOptions options)
	{
		if(options.userDataDir() != null)
		{
			try
			{
				Files.createDirectories(options.userDataDir());
			}
			catch(IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
		return new Engine();
	}

	public Browser newBrowser()
	{
		Browser browser = new Browser(this);
		browsers.add(browser);
		return browser;
	}

	/**
	 * Closes the engine and every browser it made.
	 */
	public void close()
	{
		browsers.forEach(Browser::close);
	}
}
