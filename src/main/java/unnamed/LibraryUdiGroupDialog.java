/*
 * Shows one library UDI group's definitions and lets the user copy chosen ones into the project,
 * or move them into targetGroup when one is given. The table selection drives everything:
 * getSelectedDefs maps selected rows to the group's definition list, and getDependentDefs widens
 * that set with the UDIs they call. When moving, getDependentDefs also adds group definitions that
 * call them. onOk refuses to proceed until the selection covers that whole set. A copy goes
 * through UndoManager as a group add; a move clones the definitions into the target, removes them
 * from the source and saves both groups. Both constructors build the UI, apply the initial
 * selection and show the dialog themselves.
 */
package unnamed;

import com.renlalio.apps.ui.ButtonDialog;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.instruction.AdcInst_UDI;
import com.renlalio.common.model.project.UDILibrary;
import com.renlalio.common.model.project.UDILibrary.UDIGroup;
import com.renlalio.common.model.udi.UDIDefinition;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

/**
 * A dialog showing the properties of a UDI group in the library.
 * 
 * Displays the UDI group name, the name of the file it belongs to, a group comment, and a list of UDI definitions.
 * Allows copying selected UDI's to the project or moving them to another group.
 */
public class LibraryUdiGroupDialog extends ButtonDialog
{
	private UDIGroup group;

	/**
	 * Null selects copy mode; non-null selects move mode, which changes the dependency rules, the
	 * error text and the action in onOk.
	 */
	private UDIGroup targetGroup;
	private JTable udiTable;
	private JTextArea commentArea;
	private int insertIndex;

	public LibraryUdiGroupDialog(Window parent, UDIGroup group, UDIDefinition initialSelection, int insertIndex)
	{
		super(parent, null, true, false);
		this.insertIndex = insertIndex;
		this.group = group;
		buildUi();
		// The selection is applied after buildUi because udiTable exists only from then on.
		selectDefinition(initialSelection);
		setTitle("Library UDI Group Properties");
		pack();
		setVisible(true);
	}

	public LibraryUdiGroupDialog(Window parent, UDIGroup group, UDIDefinition initialSelection,
			UDIGroup targetGroup)
	{
		super(parent, null, true, false);
		this.targetGroup = targetGroup;
		this.group = group;
		this.insertIndex = -1;
		buildUi();
		selectDefinition(initialSelection);
		setTitle("Library UDI Group Properties");
		pack();
		setVisible(true);
	}

	private void buildUi()
	{
		JButton okButton = new JButton("OK");
		JButton selRequiredButton = new JButton("<html>Select All<br>Required");
		JButton cancelButton = new JButton("Cancel");

		addButton(okButton);
		setDefaultButton(okButton);
		addButton(selRequiredButton);
		addButton(cancelButton);
		setCancelButton(cancelButton);

		okButton.addActionListener(ev -> onOk());
		selRequiredButton.addActionListener(ev -> selectDependencies());
		cancelButton.addActionListener(ev -> dispose());

		JPanel content = new JPanel(new GridBagLayout());
		getContentPane().add(content, BorderLayout.CENTER);

		int y = 0;
		content.add(new JLabel("Group Name"),
				new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
						new Insets(0, 10, 5, 5), 0, 0));
		content.add(new JLabel(group.getName()), new GridBagConstraints(1, y, 2, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 5, 5), 0, 0));

		y++;
		content.add(new JLabel("File"), new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(0, 10, 5, 5), 0, 0));
		content.add(new JLabel(group.getStore()), new GridBagConstraints(1, y, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 5, 5), 0, 0));

		y++;
		content.add(new JLabel("Comment"), new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(0, 10, 5, 5), 0, 0));

		commentArea = new JTextArea();
		commentArea.setEnabled(false);
		JScrollPane commentScroller = new JScrollPane(commentArea);
		commentScroller.setPreferredSize(new Dimension(400, 100));
		content.add(commentScroller, new GridBagConstraints(1, y, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(0, 10, 5, 5), 0, 0));
		y++;

		content.add(new JLabel("Definition(s) to Copy to Project:"), new GridBagConstraints(0, y, 3, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 5, 5), 0, 0));
		y++;

		// The model is built from the group's own list, so row i is getGroupDefs().get(i).
		// getSelectedDefs and selectDependencies rely on this correspondence.
		UdiDefinitionView.UdiTableModel udiTableModel = new UdiDefinitionView.UdiTableModel(getGroupDefs());
		udiTable = new JTable(udiTableModel);
		udiTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		udiTable.getColumnModel().getColumn(0).setMinWidth(150);
		udiTable.getColumnModel().getColumn(1).setMinWidth(100);
		JScrollPane udiScroller = new JScrollPane(udiTable);
		udiScroller.setPreferredSize(new Dimension(250, 250));
		content.add(udiScroller, new GridBagConstraints(0, y++, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		JLabel secureNote = new JLabel(
				"Note: Secure UDI definitions will require a password to edit and/or view most of their content.");
		JLabel unsecureNote = new JLabel(
				"Both secure and unsecure UDI definitions can be instantiated without a password.");
		content.add(secureNote, new GridBagConstraints(0, y++, 3, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(10, 10, 0, 5), 0, 0));
		content.add(unsecureNote, new GridBagConstraints(0, y, 3, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(0, 41, 5, 5), 0, 0));
	}

	private void onOk()
	{
		LinkedList<UDIDefinition> defs = getSelectedDefs();
		if (defs == null)
			return;

		Set<UDIDefinition> depends = getDependentDefs();
		if (depends != null)
		{
			// Removing the selection leaves only the required definitions that were not chosen.
			// For example, if A is selected and A calls B, depends is {A, B}; after removal {B}
			// remains and is reported.
			depends.removeAll(defs);
			if (!depends.isEmpty())
			{
				String msg;
				if (targetGroup != null)
					msg = "Moving the selected UDIs would break dependencies in the source group. The following UDIs must also be selected:\n";
				else
					msg = "The following UDIs are used and must be selected too.\n";

				msg += depends.stream().map(UDIDefinition::getName).collect(Collectors.joining("\n"));
				JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
				/* The dialog is not closed so the user can interact with it without having to reopen it */
				return;
			}
		}

		if (targetGroup != null)
		{
			moveDefinitions(defs);
		}
		else
		{
			// The new group holding the selected definitions is added inside an undo group:
			// committed when the add is accepted, rolled back otherwise.
			UndoManager.beginGroup();
			UDIGroup dest = new UDIGroup();
			dest.setUDIDefs(defs);
			if (UndoManager.add(new UdiLibraryActions.GroupAddAction(dest)))
				UndoManager.commit();
			else
				UndoManager.rollback();
		}

		dispose();
	}

	private void selectDefinition(UDIDefinition def)
	{
		if (def != null)
		{
			/* Find the def and select it */

			for (int row = 0; row < udiTable.getRowCount(); row++)
			{
				// Definitions are found by their name in column 0.
				if (((String) udiTable.getValueAt(row, 0)).equals(def.getName()))
				{
					udiTable.setRowSelectionInterval(row, row);
					/* Select the definitions that it uses */
					selectDependencies();
					return;
				}
			}
		}
		else
		{
			// With no initial definition, every row is selected.
			if (udiTable.getRowCount() > 0)
				udiTable.setRowSelectionInterval(0, udiTable.getRowCount() - 1);
		}
	}

	private void selectDependencies()
	{
		Set<UDIDefinition> depends = getDependentDefs();
		if (depends != null)
		{
			// The selection is cleared and rebuilt from getDependentDefs, which already contains
			// the current selection. If nothing was selected, getSelectedDefs shows its error and
			// nothing changes.
			udiTable.clearSelection();
			LinkedList<UDIDefinition> defs = getGroupDefs();
			for (UDIDefinition d : depends)
			{
				int p = defs.indexOf(d);
				/* Dependencies outside this group have no row */
				if (p >= 0)
					udiTable.addRowSelectionInterval(p, p);
			}
		}
	}

	private LinkedList<UDIDefinition> getGroupDefs()
	{
		return group.getUDIDefs();
	}

	private LinkedList<UDIDefinition> getSelectedDefs()
	{
		int[] rows = udiTable.getSelectedRows();
		if (rows.length == 0)
		{
			JOptionPane.showMessageDialog(this, "A UDI Definition must be selected", "Error",
					JOptionPane.ERROR_MESSAGE);
			return null;
		}

		LinkedList<UDIDefinition> defs = getGroupDefs();
		// Selected row indices are used directly as positions in the group's list.
		return IntStream.of(rows).mapToObj(defs::get).collect(Collectors.toCollection(LinkedList::new));
	}

	private Set<UDIDefinition> getDependentDefs()
	{
		LinkedList<UDIDefinition> selectedDefs = getSelectedDefs();
		if (selectedDefs == null)
			return null;

		LinkedHashSet<UDIDefinition> allDefs = new LinkedHashSet<>(selectedDefs);
		// Names must be unique within the group, since Collectors.toMap throws on a duplicate key.
		Map<String, UDIDefinition> groupDefs = getGroupDefs().stream()
				.collect(Collectors.toMap(UDIDefinition::getName, Function.identity()));

		for (UDIDefinition def : selectedDefs)
		{
			Set<UDIDefinition> udiDeps = collectDependencies(def, groupDefs);
			if (udiDeps != null)
				allDefs.addAll(udiDeps);
		}

		/* When the definitions are moved to a target group any definitions belonging to the source group that
		 * refer to them must be moved too */
		if (targetGroup != null)
		{
			/* Keep going until nothing is added */
			boolean repeat = true;
			// The loop runs until a pass adds nothing. For example, with A and its callee B
			// collected, a group definition C that calls B is added along with C's own callees,
			// and the loop repeats until the set size stops changing.
			while (repeat)
			{
				int count = allDefs.size();
				Set<UDIDefinition> dependentDefs = findDependents(allDefs);
				for (UDIDefinition def : dependentDefs)
				{
					allDefs.add(def);
					Set<UDIDefinition> udiDeps = collectDependencies(def, groupDefs);
					if (udiDeps != null)
						allDefs.addAll(udiDeps);
				}

				if (allDefs.size() != count)
					repeat = true;
				else
					repeat = false;
			}
		}
		return allDefs;
	}

	private void moveDefinitions(LinkedList<UDIDefinition> defs)
	{
		// Clones are appended to the end of the target and saved before the originals are removed
		// from the source and that group is saved. Both library views are then refreshed.
		LinkedList<UDIDefinition> newDefs = defs.stream().map(UDIDefinition::clone)
				.collect(Collectors.toCollection(LinkedList::new));

		for (UDIDefinition def : newDefs)
			targetGroup.addUDIDefinition(def, targetGroup.getUDIDefs().size());
		UDILibrary.saveGroup(targetGroup);

		for (UDIDefinition def : defs)
			group.removeUDIDefinition(def);
		UDILibrary.saveGroup(group);

		LibraryManager.getInstance().update(targetGroup);
		LibraryManager.getInstance().update(group);
	}

	private Set<UDIDefinition> collectDependencies(UDIDefinition def, Map<String, UDIDefinition> groupDefs)
	{
		LinkedHashSet<UDIDefinition> allDefs = new LinkedHashSet<>();
		// Each called UDI is swapped for the group's instance of the same name, so set membership
		// matches table rows. Definitions from outside the group are kept as referenced and are
		// later ignored by selectDependencies. Recursion gathers callees at every depth.
		def.getInstructions(AdcInst_UDI.class).stream().map(i -> ((AdcInst_UDI) i).getUDIDefinition())
				.filter(x -> x != null).map(d -> groupDefs.getOrDefault(d.getName(), d))
				.peek(d -> allDefs.add(d)).forEach(d -> allDefs.addAll(collectDependencies(d, groupDefs)));
		return allDefs;
	}

	private Set<UDIDefinition> findDependents(Set<UDIDefinition> defs)
	{
		Set<UDIDefinition> result = new LinkedHashSet<UDIDefinition>();
		for (UDIDefinition def : getGroupDefs())
		{
			// Only group definitions not already in the set, and directly calling one of its
			// members, are returned; the caller's loop handles deeper chains.
			if (!defs.contains(def) && def.getChildUDIDefStream().anyMatch(defs::contains))
				result.add(def);
		}
		return result;
	}
}
