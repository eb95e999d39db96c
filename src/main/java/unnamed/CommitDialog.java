/*
 * Builds a modal dialog that lists the current project's repository status entries in a
 * four-column table, lets the user tick which files to include, and commits them with a message.
 * The constructor opens the repository from the project's version control path and lays out the
 * widgets. It then loads the status in a task run through ProgressTaskRunner and fills
 * FilesTableModel back on the Swing thread. The selection buttons, the save-and-refresh action and
 * commit() all read and write the include column through the table, so any running cell edit is
 * stopped first. FileCellRenderer and CheckBoxCellEditor draw and edit that column as check boxes.
 */
package unnamed;

import com.renlalio.apps.pac.action.SaveProjectAction;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.events.ErrorNotice;
import com.renlalio.apps.ui.ProgressTaskRunner;
import com.renlalio.apps.ui.StandardDialog;
import com.renlalio.apps.util.AppContext;
import com.renlalio.common.model.project.AdcProject;

import unnamed.StatusReport.FileStatus;
import unnamed.StatusReport.StatusEntry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Displays a dialog for selecting/deselecting repository files to commit, and
 * enter a commit message.
 */
public class CommitDialog extends StandardDialog
{
	// width settings for the files table at [include, file, extension, status] - where -1 indicates no set width (ie.
	// expandable to fill whatever space is available)
	private static final int[] columnWidths = { 45, -1, 60, 60 };

	/**
	 * project and repository are set once in the constructor; repository stays null when opening
	 * fails, and the path field, status load, project-file selection and refresh each check for
	 * that.
	 */
	private AdcProject project;
	private GitRepository repository;
	private JPanel mainPanel;
	private JLabel warningLabel;
	private JButton saveButton;
	private JButton commitButton;
	private JTextArea commitMessageArea;
	private JTable filesTable;
	private FilesTableModel filesModel;
	/**
	 * Set to true only by the Cancel button and cleared after a commit; callers read it through
	 * isCancelled.
	 */
	private boolean cancelled;

	/** Creates a new instance of <code>CommitDialog</code>. */
	public CommitDialog(Window parent)
	{
		super(parent, "Commit Changes to Repository",true);
		setPreferredSize(new Dimension(700,450));
		setMinimumSize(new Dimension(400,350));

		project = PacUtils.getCurrentProject();
		try {
			// On failure the project is marked as not version controlled, the error is shown
			// against the main window, an ErrorNotice is posted on the event bus and the dialog is
			// disposed; construction still continues, with repository left null.
			repository = GitRepositories.openRepository(project.getVersionControlPath());
		}
		catch (GitRepositories.RepositoryException e) {
			project.setVersionControlled(false);
			GitRepositories.showErrorDialog(AppContext.getMainWindow(),e);
			EventBus.post(new ErrorNotice("Disable Repo due to Error",ErrorNotice.NoticeLevel.UPDATED));
			dispose();		// close dialog
		}

		// main panel uses a grid bag layout
		mainPanel = new JPanel(new GridBagLayout());
		getContentPane().add(mainPanel);

		// panel of buttons for selecting files
		GridLayout selectGrid = new GridLayout(1,0);
		selectGrid.setHgap(10);
		JPanel selectPanel = new JPanel(selectGrid);
		selectPanel.setBorder(BorderFactory.createCompoundBorder(new TitledBorder("Select..."),new EmptyBorder(5,5,10,5)));
		JButton button = new JButton("All");
		// All passes false and None passes true because setAllSelected stores the negation of its
		// argument, so false ticks every editable row and true clears them.
		button.addActionListener((e) -> { setAllSelected(false); });
		selectPanel.add(button);
		button = new JButton("None");
		button.addActionListener((e) -> { setAllSelected(true); });
		selectPanel.add(button);
		button = new JButton("This Project");
		button.addActionListener((e) -> { selectProjectFiles(); });
		selectPanel.add(button);
		button = new JButton("Untracked");
		button.addActionListener((e) -> { selectUntracked(); });
		selectPanel.add(button);
		button = new JButton("Inverse");
		button.addActionListener((e) -> { invertSelection(); });
		selectPanel.add(button);

		// save button in standard button panel
		saveButton = new JButton("Save Project");
		// Saving also reloads the file list, because a save changes which files the repository
		// reports as modified.
		saveButton.addActionListener((e) -> { saveProjectAndRefresh(e); });
		addButton(saveButton);

		// dialog buttons
		commitButton = new JButton("Commit");
		commitButton.addActionListener((e) -> { commit(); });
		addButton(commitButton);
		setDefaultButton(commitButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener((e) -> {
			cancelled = true;
			dispose();
		});
		addButton(cancelButton);
		setCancelButton(cancelButton);
		JButton helpButton = new JButton("Help");
		HelpUtil.showHelp(getRootPane(),helpButton,"VERSION_CONTROL");
		addButton(helpButton);

		// location of repository
		JLabel label = new JLabel("Repository Location");
		// Every component sits in grid column 1 at rows 1 to 8; only the message area (weighty
		// 0.2) and the files table (weighty 0.8) take extra height, so the table gets four times
		// as much of any vertical growth.
		mainPanel.add(label,new GridBagConstraints(1,1,1,1,1.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(0,15,0,15),0,0));
		// The path field is left empty when the repository could not be opened.
		JTextField repoText = new JTextField(repository != null ? repository.getPath() : "");
		repoText.setEditable(false);
		repoText.setColumns(15);
		mainPanel.add(repoText,new GridBagConstraints(1,2,1,1,1.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(5,15,0,15),0,0));

		// commit message entry
		label = new JLabel("Commit Message");
		mainPanel.add(label,new GridBagConstraints(1,3,1,1,1.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(20,15,0,15),0,0));
		commitMessageArea = new JTextArea();
		commitMessageArea.setLineWrap(true);
		commitMessageArea.setWrapStyleWord(true);
		JScrollPane scrollPane = new JScrollPane(commitMessageArea);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		mainPanel.add(scrollPane,new GridBagConstraints(1,4,1,1,1.0,0.2,GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH,new Insets(5,15,0,15),0,0));

		// table of changed files
		label = new JLabel("Files Changed");
		mainPanel.add(label,new GridBagConstraints(1,5,1,1,1.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(20,15,0,15),0,0));
		// A null status gives zero rows, so the table can be shown before the status load
		// finishes.
		filesModel = new FilesTableModel(null);
		filesTable = new JTable(filesModel);
		filesTable.setName("CommitFilesTable");
		filesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		filesTable.setRowHeight(20);

		// register custom cell renderer for all column types and the check box editor for the include column
		FileCellRenderer renderer = new FileCellRenderer();
		// The same renderer is registered for every class the table may report, so all four
		// columns go through FileCellRenderer whatever column class applies.
		filesTable.setDefaultRenderer(String.class,renderer);
		filesTable.setDefaultRenderer(Number.class,renderer);
		filesTable.setDefaultRenderer(Boolean.class,renderer);
		filesTable.setDefaultRenderer(Object.class,renderer);
		// The editor belongs to the column object, which the table rebuilds whenever the model's
		// data vector is replaced, so it is attached again after every model load.
		filesTable.getColumnModel().getColumn(0).setCellEditor(new CheckBoxCellEditor());
		filesTable.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				// if needed, manually select the row under the right click
				int row = filesTable.rowAtPoint(e.getPoint());
				int column = filesTable.columnAtPoint(e.getPoint());
				if (e.isPopupTrigger()) {
					if (row >= 0 && row < filesTable.getRowCount())
						filesTable.setRowSelectionInterval(row,row);
					else filesTable.clearSelection();
					int selectedRow = filesTable.getSelectedRow();
					if (selectedRow >= 0) {
						JPopupMenu popupMenu = createPopupMenu(filesModel.getFile(selectedRow));
						popupMenu.show((Component)e.getSource(),e.getX(),e.getY());
					}
				}

				// double click on file (any column except include) automatically opens dialog to display
				// revision contents; double click on include column ignored
				else if (e.getClickCount() == 2 && column > 0) {
					int selectedRow = filesTable.getSelectedRow();
					if (selectedRow >= 0) {
						// Opens the revision view for the clicked row's entry; because column must
						// be greater than 0, double clicks that land on the check box column only
						// toggle it.
						new ViewFileRevisionAction(repository,null,filesModel.getFile(selectedRow)).perform(null);
					}
				}

			}
		});

		// set initial column widths
		applyColumnWidths();
		scrollPane = new JScrollPane(filesTable);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		mainPanel.add(scrollPane,new GridBagConstraints(1,6,1,1,1.0,0.8,GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH,new Insets(5,15,5,15),0,0));

		// file selection panel goes below the table
		mainPanel.add(selectPanel,new GridBagConstraints(1,7,1,1,1.0,0.0,GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL,new Insets(5,15,25,15),0,0));

		// warning label for unsaved changes goes below the main panels; empty by default, and only filled in
		// when there are pending unsaved changes to the project
		warningLabel = new JLabel("");
		mainPanel.add(warningLabel,new GridBagConstraints(1,8,1,1,1.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(0,15,0,15),0,0));
		// Sets the initial warning text and Save button state from the project's current
		// unsaved-changes flag.
		updateSaveWarning();

		pack();

		// load the repository status as a background task - allows the Commit dialog to first display and then wait
		// for the status to be acquired
		if (repository != null) {
			// getStatus runs inside the task, while every table update is posted back with
			// invokeLater because Swing components must only be changed on the event dispatch
			// thread.
			final Runnable loadRunner = () -> {
				StatusReport status = repository.getStatus();
				SwingUtilities.invokeLater(() -> {
					// A null status still reaches load below, which then shows an empty table
					// after the warning.
					if (status == null) {
						JOptionPane.showMessageDialog(CommitDialog.this,
								"Unable to load the full repository status.\n" +
										"The repository may be too large.","Repository Status",JOptionPane.WARNING_MESSAGE);
					}
					filesModel.load(status,false);
					filesTable.getColumnModel().getColumn(0).setCellEditor(new CheckBoxCellEditor());
					applyColumnWidths();
					// After this pair of calls only the project's own files are ticked, whatever
					// included flags the status supplied.
					setAllSelected(true);			// start with all files de-selected
					selectProjectFiles();
					commitMessageArea.requestFocus();
				});
			};
			ProgressTaskRunner.run(this,"Loading repository status...",true,loadRunner);
		}
	}

	/**
	 * Set the warning label text and save button based on whether there are unsaved changes to the current
	 * project. If there are unsaved changes, red warning text is displayed and the save button is enabled,
	 * otherwise the text is cleared and the button is disabled.
	 */
	private void updateSaveWarning()
	{
		// Called once during construction and again after each save, so the label and the button
		// follow the project's saved state.
		if (PacUtils.hasUnsavedChanges()) {
			warningLabel.setText("<html><span color='red'><b>WARNING:</b></span> There are unsaved project changes which will not be committed!" +
					" Save first if you want those changes to be committed.</html>");
			saveButton.setEnabled(true);
			saveButton.setToolTipText("Save project changes to disk");
		}
		else {
			warningLabel.setText("");
			saveButton.setEnabled(false);
			saveButton.setToolTipText("There are no unsaved changes to the project");
		}
		repaint();
	}

	/**
	 * Mark all files either selected or de-selected; files that are not valid for select/deselect
	 * (ignored, missing) are left unchanged.
	 * @param selected If true all files are de-selected, if false all files are selected.
	 */
	private void setAllSelected(boolean selected)
	{
		// Any check box edit in progress is committed first; otherwise the editor would later
		// write its older value over the row changed here.
		if (filesTable.isEditing())
			filesTable.getCellEditor().stopCellEditing();
		for (int index = 0; index < filesTable.getRowCount(); ++index) {
			// isCellEditable on column 0 is false for IGNORED and MISSING entries, so those rows
			// keep whatever value they were loaded with.
			if (filesTable.isCellEditable(index,0))
				filesTable.setValueAt(!selected,index,0);
		}
	}

	/**
	 * Select all files that are part of the current project -- the project file (.adpro) and its
	 * _Basic.csv and _Extended.csv files.
	 */
	private void selectProjectFiles()
	{
		if (filesTable.isEditing())
			filesTable.getCellEditor().stopCellEditing();
		// The project path is made relative with toRelativePath so it can be compared with the
		// File column. For a relative path models/plant.adpro the stem is models/plant and the
		// names are models/plant.adpro, models/plant_Basic.csv and models/plant_Extended.csv. A
		// null repository or a path without .adpro selects nothing.
		String projectFile = repository != null ? repository.toRelativePath(project.getPathName()) : null;
		int index = projectFile != null ? projectFile.lastIndexOf(".adpro") : -1;
		if (index >= 0) {
			projectFile = projectFile.substring(0,index);
			String[] files = new String[] { projectFile + ".adpro", projectFile + "_Basic.csv", projectFile + "_Extended.csv" };

			for (int row = 0; row < filesTable.getRowCount(); ++row) {
				String fileName = (String)filesTable.getValueAt(row,1);
				// Only adds ticks; rows already ticked for other files are left as they are.
				if (filesTable.isCellEditable(row,0) && (fileName.equals(files[0]) || fileName.equals(files[1]) || fileName.equals(files[2])))
					filesTable.setValueAt(true,row,0);
			}
		}
	}

	/**
	 * Select all files that are marked as UNTRACKED.
	 */
	private void selectUntracked()
	{
		if (filesTable.isEditing())
			filesTable.getCellEditor().stopCellEditing();
		for (int row = 0; row < filesTable.getRowCount(); ++row) {
			// getFile cannot return null here because row stays within the table's row count,
			// which equals the model's entry count.
			if (filesModel.getFile(row).getFileStatus().equals(FileStatus.UNTRACKED) && filesTable.isCellEditable(row,0))
				filesTable.setValueAt(true,row,0);
		}
	}

	/**
	 * Invert the selection state (selected/deselected) for all files.
	 */
	private void invertSelection()
	{
		if (filesTable.isEditing())
			filesTable.getCellEditor().stopCellEditing();
		for (int row = 0; row < filesTable.getRowCount(); ++row) {
			if (filesTable.isCellEditable(row,0)) {
				// The cast holds because load always stores a Boolean in column 0.
				boolean selected = (Boolean)filesTable.getValueAt(row,0);
				filesTable.setValueAt(!selected,row,0);
			}
		}
	}

	/**
	 * Performs the save action to save a project, then reloads the list of changed files, keeping any user
	 * selected files.
	 * @param e The action event being processed.
	 */
	private void saveProjectAndRefresh(ActionEvent e)
	{
		// The save runs before the status is read again, so the reloaded list reflects the files
		// just written.
		SaveProjectAction.getInstance().perform(e,false);

		// get current list of selected files (included files)
		List<String> includedFiles = new ArrayList<>();
		// Included files are remembered by their relative path in column 1, because reloading
		// replaces every row.
		for (int row = 0; row < filesTable.getRowCount(); ++row) {
			boolean include = (Boolean)filesTable.getValueAt(row,0);
			if (include)
				includedFiles.add((String)filesTable.getValueAt(row,1));
		}

		// reload files with all files unselected
		filesModel.load(repository != null ? repository.getStatus() : null,true);

		// now re-select any files included before reloading
		for (int row = 0; includedFiles.size() > 0 && row < filesTable.getRowCount(); ++row) {
			String relPathToMatch = (String)filesTable.getValueAt(row,1);
			if (includedFiles.contains(relPathToMatch)) {
				filesTable.setValueAt(true,row,0);
				includedFiles.remove(relPathToMatch);
			}
		}
		// The reload rebuilt the table's columns, so the check box editor must be attached again.
		filesTable.getColumnModel().getColumn(0).setCellEditor(new CheckBoxCellEditor());

		// make sure project files are selected and re-apply the column widths
		selectProjectFiles();
		applyColumnWidths();
		updateSaveWarning();
	}

	/**
	 * Apply the fixed column widths for <code>filesTable</code>.
	 */
	private void applyColumnWidths()
	{
		// With widths {45, -1, 60, 60}, the minimum and maximum are pinned, so Include is exactly
		// 45 pixels and Extension and Status are 60. That leaves File as the only column that
		// grows or shrinks with the dialog.
		for (int index = 0; index < columnWidths.length; ++index) {
			if (columnWidths[index] != -1) {
				filesTable.getColumnModel().getColumn(index).setMinWidth(columnWidths[index]);
				filesTable.getColumnModel().getColumn(index).setMaxWidth(columnWidths[index]);
			}
		}
	}
	/**
	 * Performs the commit action; if there are errors, an error message is displayed, otherwise the dialog
	 * is closed.
	 */
	private void commit()
	{
		// The message, conflict and empty-selection checks each show an error and return, leaving
		// the dialog open so the user can correct the input.
		String message = commitMessageArea.getText();
		if (repository == null) {
			String errorText = "The repository was not loaded successfully.\n" +
					"Check that the project's Version Control path is correct and try again.";
			JOptionPane.showMessageDialog(this,errorText,"Invalid Repository",JOptionPane.ERROR_MESSAGE);
		}
		// Trimming makes a message of only spaces or newlines count as missing.
		if (message.trim().length() == 0) {
			JOptionPane.showMessageDialog(this,"A commit message is required.","Missing Commit Message",JOptionPane.ERROR_MESSAGE);
			return;
		}

		// separate files included in commit into lists of added/modified and deleted files
		List<String> addedFiles = new ArrayList<>();
		List<String> deletedFiles = new ArrayList<>();
		// Rows are classified by the status label text stored in column 3. Any single included
		// CONFLICTED row stops the whole commit. Otherwise DELETED rows go to deletedFiles and
		// every other included status, such as UNTRACKED, goes to addedFiles.
		for (int row = 0; row < filesModel.getRowCount(); ++row) {
			if ((Boolean)filesModel.getValueAt(row,0)) {
				if (((String)filesModel.getValueAt(row,3)).equals(StatusReport.FileStatus.CONFLICTED.label)) {
					String errorText = "Files with unresolved merge conflicts are selected but cannot be committed.\n" +
							"Please resolve merge conflicts or de-select conflicted files and try again.\n\n" +
							"NOTE: Resolving merge conflicts will require the use of tools outside Productivity Suite.";
					JOptionPane.showMessageDialog(this,errorText,"Unresolved Merge Conflicts",JOptionPane.ERROR_MESSAGE);
					return;
				}
				if (((String)filesModel.getValueAt(row,3)).equals(FileStatus.DELETED.label))
					deletedFiles.add((String)filesModel.getValueAt(row,1));
				else addedFiles.add((String)filesModel.getValueAt(row,1));
			}
		}
		if (addedFiles.size() == 0 && deletedFiles.size() == 0) {
			String errorText = "There are no files selected to be included in the commit.\n" +
					"Please include at least one file and try again.";
			JOptionPane.showMessageDialog(this,errorText,"No Files Selected",JOptionPane.ERROR_MESSAGE);
			return;
		}

		// attempt the commit
		try {
			// Added or modified paths and deleted paths are passed separately, together with the
			// untrimmed message.
			repository.commitChanges(addedFiles,deletedFiles,message);
		}
		catch (Exception e) {
			// Mirrors the constructor's failure handling: version control is switched off for the
			// project, the error is shown and a notice is posted.
			project.setVersionControlled(false);
			GitRepositories.showErrorDialog(AppContext.getMainWindow(),new GitRepositories.RepositoryException(e.getMessage(),e));
			EventBus.post(new ErrorNotice("Disable Repo due to Error",ErrorNotice.NoticeLevel.UPDATED));

			dispose();		// close dialog
			return;
		}
		// The Commit notice is posted, cancelled is cleared and the result is set to true before
		// the dialog closes.
		EventBus.post(new ErrorNotice("Commit",ErrorNotice.NoticeLevel.UPDATED));
		cancelled = false;
		setResult(true);
		dispose();
	}

	/**
	 * True only when Cancel was pressed; the field starts false, so closing the dialog any other
	 * way also reports false.
	 */
	public boolean isCancelled()
	{
		return cancelled;
	}

	/** Create a popup menu for the currently selected status entry. */
	private JPopupMenu createPopupMenu(StatusEntry entry)
	{
		// Both menu entries act on the given entry against this dialog's repository.
		JPopupMenu menu = new JPopupMenu();
		menu.add(new ViewFileRevisionAction(repository,null,entry));
		menu.add(new ExportRevisionAction(repository,null,entry));
		return menu;
	}

	/**
	 * Custom cell renderer for the commit dialog table; shows the include column as a check box
	 * and colors the cell text according to the related file status.
	 */
	static class FileCellRenderer extends ProjectHistoryPanel.FileIconRenderer
	{
		/**
		 * One check box is reused for every include cell; a renderer component is only painted,
		 * not kept, so sharing it is enough.
		 */
		private JCheckBox checkBox = new JCheckBox();

		/** Create a new instance of <code>FileCellRenderer</code>. */
		public FileCellRenderer()
		{
			super(1);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column)
		{
			// The view row index is used directly on the model, which holds because no sorter is
			// installed on the table.
			StatusEntry entry = ((FilesTableModel)table.getModel()).getFile(row);
			if (column == 0 && value instanceof Boolean) {
				// The superclass is called first only to get the selection-aware background and
				// foreground, which the check box then copies.
				Component renderer = super.getTableCellRendererComponent(table,value,selected,focus,row,column);
				checkBox.setHorizontalAlignment(SwingConstants.CENTER);
				checkBox.setSelected((Boolean)value);
				checkBox.setBackground(renderer.getBackground());
				checkBox.setForeground(renderer.getForeground());
				return checkBox;
			}
			else {
				JLabel label = (JLabel)super.getTableCellRendererComponent(table,value,selected,focus,row,column);
				label.setHorizontalAlignment(SwingConstants.LEFT);
				// Selected rows use white text; other rows take the colour of the entry's file
				// status.
				label.setForeground(selected ? Color.WHITE : entry.getFileStatus().getColor());
				label.setBorder(ICON_CELL_BORDER);

				// if applicable, put the file icon on the left of the label text
				if (column == iconColumn)
					label.setIcon(getFileIcon(entry));
				else label.setIcon(null);
				return label;
			}
		}
	}

	/**
	 * Table model for the list of repository files to display as checkable.
	 */
	static class FilesTableModel extends DefaultTableModel
	{
		/**
		 * Kept in the same order as the table rows, so a row index maps straight to its status
		 * entry.
		 */
		private List<StatusEntry> files;

		/**
		 * Create a new instance of <code>FilesTableModel</code>.
		 * @param status The repository status to display.
		 */
		public FilesTableModel(StatusReport status) {
			load(status,false);
		}

		/**
		 * Initializes the table model from the given repository status object.
		 * @param status The repository status to display; if null, no files are loaded.
		 * @param allUnselected Force all files to be unselected (ignores selection status given in <code>status</code>).
		 */
		void load(StatusReport status,boolean allUnselected)
		{
			// A null status gives an empty list, and so a table with no rows.
			List<StatusEntry> files = status != null ? status.getEntries() : new ArrayList<>();
			this.files = files;

			String[] header = new String[] { "Include", "File", "Extension","Status" };
			Object[][] data = new Object[files.size()][header.length];
			for (int index = 0; index < files.size(); ++index) {
				StatusEntry entry = files.get(index);
				// Unless allUnselected is set, the include box starts from the entry's own
				// included flag.
				data[index][0] = allUnselected ? false : entry.isIncluded();
				data[index][1] = entry.getFileName();
				data[index][2] = entry.getExtension();
				data[index][3] = entry.getFileStatus().label;
			}
			// Replacing both the rows and the header makes the table rebuild its columns, which is
			// why callers attach the editor and apply the widths again afterwards.
			setDataVector(convertToVector(data),convertToVector(header));
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			// only the first (include) column is editable, all else not; furthermore only files that are not
			// ignored or missing are editable
			if (column == 0) {
				// The selection buttons all pass through this check via the table, so IGNORED and
				// MISSING files are never ticked or unticked by them.
				StatusEntry entry = getFile(row);
				if (!entry.getFileStatus().equals(FileStatus.IGNORED) && !entry.getFileStatus().equals(FileStatus.MISSING))
					return true;
			}
			return false;
		}

		/**
		 * Gets the file entry at the given row index.
		 * @param row The row index to return, ignored if outside of index range.
		 * @return The valid entry at <code>row</code> or null if <code>row</code> is out-of-range.
		 */
		public StatusEntry getFile(int row)
		{
			// The bounds check lets callers pass -1 or a stale index and get null instead of an
			// exception.
			if (row >= 0 && row < files.size())
				return files.get(row);
			return null;
		}
	}

	/**
	 * Editor used for the first column (the include column) to display a checkbox instead of the boolean value.
	 */
	private class CheckBoxCellEditor extends AbstractCellEditor implements TableCellEditor
	{
		/**
		 * A click on the box fires its action event, which ends editing at once so the new value
		 * reaches the model without leaving the cell.
		 */
		private JCheckBox checkBox = new JCheckBox();

		/** Create a new instance of <code>CheckBoxCellEditor</code>. */
		private CheckBoxCellEditor()
		{
			checkBox.setHorizontalAlignment(SwingConstants.CENTER);
			checkBox.addActionListener((e) -> { stopCellEditing(); });
		}

		@Override
		public Object getCellEditorValue() {
			// Returns a Boolean, matching the type that load stores in column 0.
			return checkBox.isSelected();
		}

		/**
		 * Editing starts from the cell's Boolean; a null value leaves the shared box in the state
		 * the previous edit left it.
		 */
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int column)
		{
			// set the check box selected state from the given value
			if (value != null)
				checkBox.setSelected((Boolean)value);
			return checkBox;
		}
	}

}
