/*
 * The Manage UDI Security Keys action: a list of the keys held in this session (UDISecurityContext)
 * where keys are added by name and removed. Its small icon is the button's image.
 */
package unnamed;

import com.renlalio.apps.util.AppContext;
import com.renlalio.common.model.udi.UDISecurityContext;
import com.renlalio.common.model.udi.UDISecurityKey;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ActionManager extends AbstractAction
{
	/**
	 * One action is shared by every menu or button that uses it, built when the class loads.
	 */
	private static final ActionManager instance = new ActionManager();

	public static ActionManager getInstance()
	{
		return instance;
	}

	private ActionManager()
	{
		super("Manage UDI Security Keys");
		java.net.URL url = ResourceLoader.getResource("apps/images/udi_keys.png");
		// A missing image gives an empty icon, so the small icon value is never null.
		putValue(Action.SMALL_ICON, url != null ? new ImageIcon(url) : new ImageIcon());
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// A source that is not a component passes null, and the dialog then opens over the main
		// frame.
		reset(e.getSource() instanceof Component c ? c : null);
	}

	/**
	 * Shows the key list over the component's window until the user closes it.
	 */
	public void reset(Component parent)
	{
		// The session's live list: adding and removing below change the held keys at once, not on
		// close. The list model is a separate copy kept in step by hand.
		List<UDISecurityKey> keys = UDISecurityContext.getInstance().getAllKeys();
		DefaultListModel<UDISecurityKey> model = new DefaultListModel<>();
		keys.forEach(model::addElement);
		JList<UDISecurityKey> list = new JList<>(model);
		list.setCellRenderer(new javax.swing.DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean sel, boolean focus)
			{
				// Each element is a UDISecurityKey, so the cast holds. The cell shows the key's
				// name.
				return super.getListCellRendererComponent(l, ((UDISecurityKey) value).getName(), index, sel, focus);
			}
		});
		JButton add = new JButton("Add...");
		JButton remove = new JButton("Remove");
		add.addActionListener(ev -> {
			String name = JOptionPane.showInputDialog(list, "Key", "Add UDI Security Key", JOptionPane.PLAIN_MESSAGE);
			// Null means the input was cancelled. A blank name, or the name of NONE (the
			// no-protection marker), is refused.
			if (name != null && !name.isBlank() && !name.equals(UDISecurityKey.NONE.getName()))
			{
				UDISecurityKey key = new UDISecurityKey(name);
				// Keys are equal by exact name, so adding "Key" twice is ignored, while "key" is a
				// different key.
				if (!keys.contains(key))
				{
					keys.add(key);
					model.addElement(key);
				}
			}
		});
		remove.addActionListener(ev -> {
			UDISecurityKey key = list.getSelectedValue();
			if (key != null)
			{
				// The key is removed from both the live list and the model, so the view matches
				// the session.
				keys.remove(key);
				model.removeElement(key);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(add);
		buttons.add(remove);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(list), BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.SOUTH);
		JOptionPane.showMessageDialog(parent != null ? parent : AppContext.getMainFrame(), panel, "Manage UDI Security Keys",
				JOptionPane.PLAIN_MESSAGE);
	}
}
