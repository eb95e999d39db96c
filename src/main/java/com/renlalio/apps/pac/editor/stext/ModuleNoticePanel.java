/*
 * The editor strip of a text in a module that is not called by others (a task of the project): the
 * common buttons and notices, without a monitor.
 */
package com.renlalio.apps.pac.editor.stext;

@SuppressWarnings("serial")
class ModuleNoticePanel extends EditorPanelBase {

	ModuleNoticePanel(SourceEditorPanel sourceEditor) {
		super(sourceEditor);
	}
}
