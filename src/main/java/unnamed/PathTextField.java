/*
 * A text field holding the path of a project file. It keeps room for a readable part of a path
 * even when its layout gives it no columns.
 */
package unnamed;

import java.awt.Dimension;

import javax.swing.JTextField;

@SuppressWarnings("serial")
public class PathTextField extends JTextField {

	public PathTextField(int columns) {
		super(columns);
	}

	@Override
	public Dimension getMinimumSize() {
		Dimension size = super.getMinimumSize();
		return new Dimension(Math.max(size.width, 20 * getFontMetrics(getFont()).charWidth('m')), size.height);
	}
}
