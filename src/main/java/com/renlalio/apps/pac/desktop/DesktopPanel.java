/*
 * The strip an editor shows across its top on the desktop: its tool buttons and notices, laid out
 * from the left. A dialog that shows the editor on its own may move the strip to its own top.
 */
package com.renlalio.apps.pac.desktop;

import java.awt.FlowLayout;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class DesktopPanel extends JPanel {

	public DesktopPanel() {
		super(new FlowLayout(FlowLayout.LEFT, 2, 2));
	}
}
