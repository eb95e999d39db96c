/*
 * Opens the UDI dialogs that the project tree and the library nodes offer: the UDI definition
 * dialog (UDIDefinitionEditPanel in an EditorDialog) to create or edit a definition, a UDI made
 * from a library task, a library UDI group to copy from, and the read-only view of a UDI's
 * program with Validate.
 */
package unnamed;

import com.renlalio.apps.grid.GridContext;
import com.renlalio.apps.pac.editor.ladder.StyleHelper;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents;
import com.renlalio.apps.ui.AppDialog;
import com.renlalio.apps.ui.EditorDialog;
import com.renlalio.apps.util.AppContext;
import com.renlalio.common.datatransfer.TransferAdapter;
import com.renlalio.common.datatransfer.types.TransferType;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.UDILibrary.UDIGroup;
import com.renlalio.common.model.udi.StructuredTextUDI;
import com.renlalio.common.model.udi.UDIDefinition;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class UiHub
{
	private static final UiHub instance = new UiHub();

	public static UiHub getInstance()
	{
		return instance;
	}

	/**
	 * The definition dialog for the definition, or for a new one when it is null; returns the
	 * definition applied (the new one, which the caller adds) or null when cancelled.
	 */
	public UDIDefinition showDefinitionDialog(Component owner, UDIDefinition definition)
	{
		UDIDefinition[] definitions = { definition };
		EditorDialog dlg = new EditorDialog(owner, definition == null ? "New UDI Definition" : "UDI Definition - " + definition.getName(),
				d -> new UDIDefinitionEditPanel(d, definitions));
		return dlg.showDialog() ? definitions[0] : null;
	}

	/**
	 * New UDI: the definition dialog, then the new definition joins the project's UDIs (undoably).
	 */
	public void newUdiDefinition(Component owner)
	{
		UDIDefinition created = showDefinitionDialog(owner, null);
		if (created != null)
			LibraryManager.getInstance().addDefinition(created);
	}

	/**
	 * A UDI made from the task's program, named by the user, joins the project's UDIs.
	 */
	public void createUdiDefinition(AdcTask task)
	{
		String name = JOptionPane.showInputDialog(AppContext.getMainFrame(), "UDI Name", "Create UDI Definition",
				JOptionPane.PLAIN_MESSAGE);
		if (name == null || !LibraryManager.getInstance().validateName(name.trim()))
			return;
		UDIDefinition udi = task.toUDI(name.trim());
		if (!(udi instanceof StructuredTextUDI))
			task.setProgramContent(udi);
		udi.setComment(task.getComment());
		LibraryManager.getInstance().addDefinition(udi);
	}

	/**
	 * The read-only view of the UDI's program with Validate, in a dialog of its own; closing it
	 * releases the view's monitoring. A structured-text UDI opens in its editor frame instead.
	 */
	public void viewProgram(UDIDefinition definition)
	{
		if (definition instanceof StructuredTextUDI)
		{
			EventBus.post(new ViewEvents.ProgramSourceEvent(ViewEvents.ProgramSourceEvent.Type.LOCATION, definition));
			return;
		}
		GridContext grid = new GridContext(new StyleHelper(), new TransferAdapter(TransferType.RUNGS),
				new TransferAdapter(TransferType.CELLS));
		ProgramValidationPanel panel = new ProgramValidationPanel(grid, definition, true);
		AppDialog dlg = new AppDialog(AppContext.getMainFrame(), "UDI - " + definition.getName(), false);
		JButton close = new JButton("Close");
		close.addActionListener(e -> dlg.dispose());
		dlg.addCloseButton(close);
		dlg.addWindowListener(new java.awt.event.WindowAdapter()
		{
			@Override
			public void windowClosed(java.awt.event.WindowEvent e)
			{
				panel.destruct();
			}
		});
		dlg.getContentPane().add(panel.getView(), BorderLayout.CENTER);
		dlg.setPreferredSize(new Dimension(800, 600));
		dlg.pack();
		dlg.setLocationRelativeTo(AppContext.getMainFrame());
		dlg.setVisible(true);
	}

	/**
	 * Reads a library UDI group file and shows the group, to copy definitions into the project.
	 */
	public void openUdiGroup(Component owner)
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("UDI files", "udi"));
		if (chooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		UDIGroup group = LibraryManager.getInstance().openGroup(file);
		if (group == null || group.getUDIDefs().isEmpty())
			JOptionPane.showMessageDialog(owner, "No UDI definitions in " + file.getName(), "Open UDI Group", JOptionPane.ERROR_MESSAGE);
		else
			new LibraryUdiGroupDialog(AppContext.getWindow(owner), group, null, -1);
	}
}
