/*
 * An editor strip that also monitors: it keeps the tag model (the tags of the program module that
 * the text names, as the last check found them), a timer that asks the MonitorManager for new
 * values while monitoring runs, and it has the text area draw the monitored value of each tag named
 * on a visible line: the value in the chosen instance's frame, or the tag's own value.
 */
package com.renlalio.apps.pac.editor.stext;

import com.renlalio.apps.pac.editor.Destructible;
import com.renlalio.common.model.instruction.AdcJumpInstruction;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcTagList;

import java.awt.event.AdjustmentEvent;

import javax.swing.Timer;

import unnamed.MonitorManager;
import unnamed.TagDictionary;

@SuppressWarnings("serial")
abstract class EditorSidePanel extends EditorPanelBase {

	protected Timer monitorTimer;
	private final AdcTagList tagModel = new AdcTagList();

	EditorSidePanel(SourceEditorPanel sourceEditor) {
		super(sourceEditor);
	}

	/**
	 * Sets up the monitor: the refresh timer, the panel's instance choice when it monitors through
	 * Destructible, and the values the text area draws.
	 */
	void initMonitoring() {
		monitorTimer = new Timer(500, e -> MonitorManager.getInstance().refreshMonitors());
		if (this instanceof Destructible monitor) {
			monitor.initMonitor();
		}
		updateTagModel(sourceArea.getEditHistory());
		sourceArea.setMonitorValues(this::getMonitorValue);
	}

	boolean isMonitorRunning() {
		return monitorTimer != null && monitorTimer.isRunning();
	}

	AdcTagList getTagModel() {
		return tagModel;
	}

	/** The value to show for a tag named in the text, null while not monitoring or when none came. */
	private Object getMonitorValue(String name) {
		AdcAbstractTag tag = tagModel.stream().filter(t -> t.getName().equals(name)).findFirst().orElse(null);
		if (!isMonitorRunning() || tag == null) {
			return null;
		}
		Object instance = this instanceof Destructible monitor ? monitor.getMonitorPanel().getSelectedItem() : null;
		return instance instanceof AdcJumpInstruction.ParamFrame frame ? frame.getMonitorValue(tag) : tag.getCurnValue();
	}

	private void updateTagModel(EditHistory history) {
		TagDictionary dictionary = sourceArea.getTextSource().getProgramModule().getActiveTagDictionary();
		tagModel.clear();
		if (dictionary != null) {
			history.getTagBlocks().stream()
					.map(block -> dictionary.getTag(block.getName()))
					.filter(tag -> tag != null && !tagModel.contains(tag))
					.forEach(tagModel::addTag);
		}
	}

	@Override
	public void historyChanged(EditHistory history) {
		updateTagModel(history);
		super.historyChanged(history);
	}

	/** Scrolling changes the rows on screen, so the monitor asks for theirs at once. */
	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		if (!e.getValueIsAdjusting() && isMonitorRunning()) {
			MonitorManager.getInstance().refreshMonitors();
		}
	}
}
