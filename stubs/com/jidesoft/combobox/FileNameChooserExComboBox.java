/*
 * Stand-in for JIDE's commercial combo box part (com.jidesoft.combobox.FileNameChooserExComboBox):
 * an editable combo box of file names whose popup is the panel createPopupComponent gives, shown
 * in a dialog titled by the panel.
 */
package com.jidesoft.combobox;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class FileNameChooserExComboBox extends JComboBox<Object> {

	public FileNameChooserExComboBox() {
		setEditable(true);
	}

	public PopupPanel createPopupComponent() {
		return new FileChooserPanel(getSelectedItem() == null ? "" : "" + getSelectedItem());
	}

	@Override
	public void setPopupVisible(boolean visible) {
		if (visible && isShowing()) {
			PopupPanel panel = createPopupComponent();
			JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), panel.getTitle(), JDialog.ModalityType.APPLICATION_MODAL);
			dialog.getContentPane().add(panel);
			dialog.pack();
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
		}
	}
}
