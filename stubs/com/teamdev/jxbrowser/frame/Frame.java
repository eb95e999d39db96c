/*
 * Stand-in for the JxBrowser embedded browser (com.teamdev.jxbrowser), which no registry serves:
 * a plain HTML view over Swing's JEditorPane, with only the members WhatsNewDialog calls. It
 * renders simple HTML and runs no JavaScript.
 */
package com.teamdev.jxbrowser.frame;

public final class Frame
{
	/**
	 * The Swing HTML view has no script engine, so the script is not run.
	 */
	public void executeJavaScript(String script)
	{
	}
}
