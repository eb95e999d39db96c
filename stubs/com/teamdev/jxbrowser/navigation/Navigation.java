/*
 * Stand-in for the JxBrowser embedded browser (com.teamdev.jxbrowser), which no registry serves:
 * a plain HTML view over Swing's JEditorPane, with only the members WhatsNewDialog calls. It
 * renders simple HTML and runs no JavaScript.
 */
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JEditorPane;

public final class Navigation
{
	private final JEditorPane pane;
	private final List<Observer<LoadFinished>> loadFinished = new CopyOnWriteArrayList<>();

	public Navigation(JEditorPane pane)
	{
		this.pane = pane;
		// JEditorPane fires "page" once a page (loaded in the background or not) is in place.
		pane.addPropertyChangeListener("page", e -> {
			LoadFinished event = new LoadFinished();
			for(Observer<LoadFinished> o : loadFinished)
				o.on(event);
		});
	}

	public void on(Class<LoadFinished> eventClass, Observer<LoadFinished> observer)
	{
		loadFinished.add(observer);
	}

	public void loadUrl(String url)
	{
		try
		{
			pane.setPage(new URL(url));
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
