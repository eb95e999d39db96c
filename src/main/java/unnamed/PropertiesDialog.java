/*
 * Asks for the name and comment of a project tree item, filled with the current ones.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Shows a modal OK/Cancel dialog titled with the kind, with a name field and a line-wrapping
 * comment area filled with the values given to the constructor; showDialog returns what was
 * entered, or null when not confirmed.
 */
public class PropertiesDialog
{
	private final Component parent;
	private final String kind;
	private final JTextField nameField;
	private final JTextArea commentArea;

	public PropertiesDialog(Component parent, String kind, String name, String comment)
	{
		this.parent = parent;
		this.kind = kind;
		nameField = new JTextField(name, 30);
		commentArea = new JTextArea(comment, 4, 30);
		commentArea.setLineWrap(true);
	}

	/**
	 * The name and comment entered; null when the user cancelled.
	 */
	public NodeProperties showDialog()
	{
		// GridLayout with zero rows stacks the labels and name field in one column, adding as many
		// rows as needed.
		JPanel labels = new JPanel(new GridLayout(0, 1));
		labels.add(new JLabel("Name"));
		labels.add(nameField);
		labels.add(new JLabel("Comment"));
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(labels, BorderLayout.NORTH);
		panel.add(new JScrollPane(commentArea), BorderLayout.CENTER);
		int answer = JOptionPane.showConfirmDialog(parent, panel, kind + " Properties", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		// Only the name is trimmed; Cancel or closing the window gives null.
		return answer == JOptionPane.OK_OPTION ? new NodeProperties(nameField.getText().trim(), commentArea.getText()) : null;
	}
}
