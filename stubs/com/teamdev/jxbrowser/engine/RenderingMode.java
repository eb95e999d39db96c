/*
 * Stand-in for the JxBrowser embedded browser (com.teamdev.jxbrowser), which no registry serves:
 * a plain HTML view over Swing's JEditorPane, with only the members WhatsNewDialog calls. It
 * renders simple HTML and runs no JavaScript.
 */
package com.teamdev.jxbrowser.engine;

public enum RenderingMode
{
	HARDWARE_ACCELERATED
}
