/*
 * Stand-in for the JxBrowser embedded browser (com.teamdev.jxbrowser), which no registry serves:
 * a plain HTML view over Swing's JEditorPane, with only the members WhatsNewDialog calls. It
 * renders simple HTML and runs no JavaScript.
 */
package com.teamdev.jxbrowser.engine;

import java.nio.file.Path;

public final class EngineOptions
{
	private final Path userDataDir;

	private EngineOptions(Path userDataDir)
	{
		this.userDataDir = userDataDir;
	}

	public static Builder newBuilder(RenderingMode renderingMode)
	{
		return new Builder(renderingMode);
	}

	public Path userDataDir()
	{
		return userDataDir;
	}

	public static final class Builder
	{
		private Path userDataDir;

		// The Swing view has one way of drawing, whatever the mode.
		private Builder(RenderingMode renderingMode)
		{
		}

		public Builder userDataDir(Path dir)
		{
			userDataDir = dir;
			return this;
		}

		// The Swing view has no web security model and always reads file: pages.
		public Builder disableWebSecurity()
		{
			return this;
		}

		public Builder allowFileAccessFromFiles()
		{
			return this;
		}

		public EngineOptions build()
		{
			return new EngineOptions(userDataDir);
		}
	}
}
