/*
 * The editor desktop's frame for a text task.
 */
package com.renlalio.apps.pac.desktop;

import com.renlalio.apps.pac.editor.ladder.EditorFrame;
import com.renlalio.common.model.project.TextTask;

@SuppressWarnings("serial")
public class TextTaskFrame extends EditorFrame {

	public TextTaskFrame(TextTask task) {
		super(task);
	}
}
