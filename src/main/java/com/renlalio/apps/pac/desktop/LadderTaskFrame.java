/*
 * The editor desktop's frame for a ladder task.
 */
package com.renlalio.apps.pac.desktop;

import com.renlalio.apps.pac.editor.ladder.EditorFrame;
import com.renlalio.common.model.project.AdcTask;

@SuppressWarnings("serial")
public class LadderTaskFrame extends EditorFrame {

	public LadderTaskFrame(AdcTask task) {
		super(task);
	}
}
