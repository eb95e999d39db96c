/*
 * Stand-in for JIDE's commercial combo box part (com.jidesoft.combobox.FileChooserPanel): a popup
 * panel holding a file chooser that starts in a folder; choosing a file calls fileChosen.
 */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class FileChooserPanel extends PopupPanel {

	private final JFileChooser chooser;

	public FileChooserPanel(String currentDirectoryPath) {
		super();
		setLayout(new BorderLayout());
		chooser = new JFileChooser(currentDirectoryPath == null || currentDirectoryPath.isEmpty() ? null
				: new File(currentDirectoryPath).getAbsoluteFile().getParentFile());
		chooser.addActionListener(e -> {
			if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
				fileChosen(chooser.getSelectedFile());
			}
			java.awt.Window w = SwingUtilities.getWindowAncestor(this);
			if (w != null) {
				w.dispose();
			}
		});
		add(chooser, BorderLayout.CENTER);
	}

	/** Called with the file the user chose. */
	protected void fileChosen(File file) {
	}
}
