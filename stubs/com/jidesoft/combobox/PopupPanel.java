/*
 * Stand-in for JIDE's commercial combo box part (com.jidesoft.combobox.PopupPanel): the panel that
 * a combo box shows as its popup, with a title.
 */
package com.jidesoft.combobox;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class PopupPanel extends JPanel {

	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
