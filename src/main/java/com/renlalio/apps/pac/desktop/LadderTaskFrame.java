/*
 * The editor desktop's frame for a ladder task: it shows the task's rungs in a ladder editor,
 * makes that editor the active one when the frame is selected, and lets it go when the frame
 * closes.
 */
package com.renlalio.apps.pac.desktop;

import com.renlalio.apps.pac.editor.ladder.EditorFrame;
import com.renlalio.apps.pac.editor.ladder.LadderEditorPanel;
import com.renlalio.common.model.project.AdcTask;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

@SuppressWarnings("serial")
public class LadderTaskFrame extends EditorFrame {

	public LadderTaskFrame(AdcTask task) {
		super(task);
		LadderEditorPanel ladderEditor = new LadderEditorPanel(task, true);
		this.editor = ladderEditor;
		this.setContentPane(ladderEditor);
		this.setSize(640, 420);
		this.addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameActivated(InternalFrameEvent e) {
				ladderEditor.activate();
			}

			@Override
			public void internalFrameClosed(InternalFrameEvent e) {
				ladderEditor.destruct();
			}
		});
	}
}
