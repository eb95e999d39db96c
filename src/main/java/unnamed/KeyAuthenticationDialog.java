/*
 * Asks the user for a UDI security key before a definition may be given it. A key is held by
 * knowing its name; the entered text must match it exactly, and the key is then held for the
 * session (UDISecurityContext).
 */
package unnamed;

import com.renlalio.common.model.udi.UDISecurityContext;
import com.renlalio.common.model.udi.UDISecurityKey;

import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import java.awt.GridLayout;

public class KeyAuthenticationDialog
{
	private final Frame parent;
	private final String udiName;
	private final UDISecurityKey key;

	public KeyAuthenticationDialog(Frame parent, String udiName, UDISecurityKey key)
	{
		this.parent = parent;
		this.udiName = udiName;
		this.key = key;
	}

	/**
	 * Shows the prompt; true when the key was entered right (and is now held).
	 */
	public boolean authenticate()
	{
		JPasswordField field = new JPasswordField(20);
		JPanel panel = new JPanel(new GridLayout(0, 1, 0, 4));
		panel.add(new JLabel("Enter the security key to assign it to UDI '" + udiName + "':"));
		panel.add(field);
		int answer = JOptionPane.showConfirmDialog(parent, panel, "UDI Key Authentication", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		return answer == JOptionPane.OK_OPTION && accept(new String(field.getPassword()));
	}

	/**
	 * Holds the key when the text is the key; false otherwise.
	 */
	boolean accept(String entered)
	{
		if (key == null || !key.getName().equals(entered))
			return false;
		if (!UDISecurityContext.isKeyAuthorized(key))
			UDISecurityContext.getInstance().getAllKeys().add(key);
		return true;
	}
}
