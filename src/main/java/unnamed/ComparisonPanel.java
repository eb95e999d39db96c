/*
 * Provides a Swing panel for choosing two projects, each from the workspace, from disk or from a
 * Git commit, and comparing them in Tag DB, Task and optional UDI tabs. buildUi lays out the
 * controls, and refreshOptions and updateEnabledState keep the source choices, path fields and
 * commit lists in step with each other. compare() turns the selections into a ComparisonTask run
 * under a progress runner. That task first exports any chosen commit revision to a file through
 * resolveFileFromRepo, then opens both projects and hands the resulting ProjectAnalogy to every
 * tab. Exported revisions are cached in a static map shared by all instances.
 */
package unnamed;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.ui.ProgressTaskRunner;
import com.renlalio.apps.util.AppContext;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.ProjectAnalogy;

import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;

public class ComparisonPanel extends ComparePanelBase {

	/**
	 * Each source's flags drive the UI and compare(): isFieldEnabled enables the path field and
	 * its Browse button, and isVersionControlEnabled enables the commit combo and commit Browse
	 * button and makes compare() pass that combo to the task.
	 */
	public enum ProjectSource {
		THIS_PROJ_WORKSPACE("The Current Project in Workspace", false, false),
		THIS_PROJ_ON_DISK("The Current Project on Disk", false, false),
		THIS_PROJ_HIST("The Current Project's History", false, true),

		OTHER_PROJ_ON_DISK("A Project on Disk", true, false),
		OTHER_PROJ_HIST("A Project's History", true, true);

		String label;
		boolean isFieldEnabled;
		boolean isVersionControlEnabled;

		ProjectSource(String label, boolean isFieldEnabled, boolean isVersionControlEnabled) {
			this.label = label;
			this.isFieldEnabled = isFieldEnabled;
			this.isVersionControlEnabled = isVersionControlEnabled;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	private JPanel comparePanel;
	private LadderScrollPane baseTypeCombo;
	private CommitCombo baseCommitCombo;
	private CommitCombo compCommitCombo;
	private JButton baseCommitBrowseButton;
	private JButton compCommitBrowseButton;
	
	/**
	 * Maps "path|full commit id" to the exported revision file, so repeated comparisons of the
	 * same commit skip the Git export while the file still exists. Being static, it is shared
	 * across every panel for the life of the class.
	 */
	private static HashMap<String, File> exportedFiles = new HashMap<>();

	@Override
	protected void buildUi() {
		JPanel panel;

		// The toolbar goes in grid row 0 and the working/saved card in row 1. The tabs go in row 3
		// with both weights at 1, so they take all the spare space.
		panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		add(panel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));

		saveButton = new JButton("Save");
		saveButton.setEnabled(false);
		saveButton.setToolTipText("Save comparison results");
		panel.add(saveButton);

		openButton = new JButton("Open");
		openButton.setToolTipText("Open previous comparison");
		panel.add(openButton);

		closeButton = new JButton("Close");
		closeButton.setEnabled(false);
		closeButton.setToolTipText("Close comparison report");
		panel.add(closeButton);

		printButton = new JButton("Print");
		printButton.setEnabled(false);
		printButton.setToolTipText("Print active report");
		panel.add(printButton);

		helpButton = new JButton("Help");
		HelpUtil.attachHelp(panel, helpButton, helpTopic);
		panel.add(helpButton);

		// Both rows use the same six columns: label, source combo, path field, Browse, commit
		// combo, commit Browse. The path field gets weight 0.6 and the commit combo 0.4 of the
		// extra width.
		comparePanel = new JPanel(new GridBagLayout());
		comparePanel.setBorder(BorderFactory.createTitledBorder((String)null));

		baseLabel = new JLabel("Base Project");
		comparePanel.add(baseLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

		baseTypeCombo = new LadderScrollPane();
		baseTypeCombo.setName("baseTypeCombo");
		baseTypeCombo.setItems(List.of(ProjectSource.values()));
		baseTypeCombo.setAllowNull(true);
		baseTypeCombo.setSelectedItem(ProjectSource.THIS_PROJ_WORKSPACE);
		baseTypeCombo.addActionListener(e -> updateEnabledState(true, true));
		comparePanel.add(baseTypeCombo, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));

		basePathField = new PathTextField(0);
		basePathField.setName("basePathField");
		basePathField.setPreferredSize(basePathField.getMinimumSize());
		basePathField.setHorizontalAlignment(SwingConstants.LEFT);
		comparePanel.add(basePathField, new GridBagConstraints(2, 0, 1, 1, 0.6, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));

		baseBrowseButton = new JButton("Browse");
		baseBrowseButton.setName("basePathBrowseBtn");
		comparePanel.add(baseBrowseButton, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));

		baseCommitCombo = new CommitCombo();
		baseCommitCombo.setName("baseCommitCombo");
		baseCommitCombo.setAllowNull(false);
		comparePanel.add(baseCommitCombo, new GridBagConstraints(4, 0, 1, 1, 0.4, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

		baseCommitBrowseButton = new JButton("Browse");
		baseCommitBrowseButton.setName("baseCommitBrowseBtn");
		baseCommitBrowseButton.addActionListener(e -> browseCommit(true));
		comparePanel.add(baseCommitBrowseButton, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));

		compLabel = new JLabel("Comparing To");
		comparePanel.add(compLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

		compTypeCombo = new LadderScrollPane();
		compTypeCombo.setName("compTypeCombo");
		compTypeCombo.setItems(List.of(ProjectSource.values()));
		compTypeCombo.setAllowNull(true);
		compTypeCombo.setSelectedItem(ProjectSource.THIS_PROJ_ON_DISK);
		compTypeCombo.addActionListener(e -> updateEnabledState(true, false));
		comparePanel.add(compTypeCombo, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));

		compPathField = new PathTextField(0);
		compPathField.setName("compPathField");
		compPathField.setPreferredSize(compPathField.getMinimumSize());
		compPathField.setHorizontalAlignment(SwingConstants.LEFT);
		comparePanel.add(compPathField, new GridBagConstraints(2, 1, 1, 1, 0.6, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));

		compBrowseButton = new JButton("Browse");
		compBrowseButton.setName("compPathBrowseBtn");
		comparePanel.add(compBrowseButton, new GridBagConstraints(3, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));

		compCommitCombo = new CommitCombo();
		compCommitCombo.setName("compCommitCombo");
		compCommitCombo.setAllowNull(false);
		comparePanel.add(compCommitCombo, new GridBagConstraints(4, 1, 1, 1, 0.4, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

		compCommitBrowseButton = new JButton("Browse");
		compCommitBrowseButton.setName("compCommitBrowseBtn");
		compCommitBrowseButton.addActionListener(e -> browseCommit(false));
		comparePanel.add(compCommitBrowseButton, new GridBagConstraints(5, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));

		JPanel workingPanel = new JPanel(new GridBagLayout());
		workingPanel.add(comparePanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

		compareButton = new JButton("Compare");
		workingPanel.add(compareButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 10), 0, 0));

		JPanel savedPanel = new JPanel(new GridBagLayout());
		savedPanel.add(new JLabel("Saved Result: "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 5, 5), 0, 0));

		savedResultLabel = new JLabel();
		savedResultLabel.setName("SavedResultPath");
		savedPanel.add(savedResultLabel, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		savedPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));

		// The two cards are keyed by the Mode names; showing either one is done by looking up that
		// name.
		cardPanel = new JPanel(new CardLayout());
		cardPanel.add(workingPanel, Mode.working.name());
		cardPanel.add(savedPanel, Mode.saved.name());
		add(cardPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

		JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP);
		add(tabs, new GridBagConstraints(0, 3, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 10, 10, 10), 0, 0));

		tagDbPanel = new TagDbPanel(analogyConfig);
		tabs.addTab("Tag DB", null, tagDbPanel, null);

		// LinkedHashMap keeps the tabs' task types in the order of ProjectAnalogy.TASK_TYPES.
		Map<Integer, String> taskMap = new LinkedHashMap<>();
		for (Integer taskType : ProjectAnalogy.TASK_TYPES) {
			taskMap.put(taskType, (String) ProjectAnalogy.TASK_TYPE_NAMES.get(taskType));
		}
		taskPanel = new TaskPanel(analogyConfig, taskMap);
		tabs.addTab("Task", null, taskPanel, null);

		Map<Integer, String> udiMap = new HashMap<>();
		udiMap.put(0, "Definitions");
		// udiPanel is always built even when the UDI feature is off and its tab is not added, so
		// ComparisonTask.run can still call setAnalogy on it.
		udiPanel = new UdiPanel(analogyConfig, udiMap);
		if (FirmwareFeatures.FirmwareFeature.UDI.isEnabled()) {
			tabs.addTab("UDI", null, udiPanel, null);
		}

		AdcProject currentProject = PacUtils.getCurrentProject();
		// Passes updateField as false, so the initial refresh never calls clear().
		refreshOptions(currentProject != null, (currentProject != null && currentProject.isSavable()), false);
	}

	/**
	 * Null arguments leave the current selection alone. Types are applied before commits, and
	 * compare() runs last so it reads the updated selections.
	 */
	public void setSelections(ProjectSource baseType, CommitInfo baseCommit, ProjectSource compType, CommitInfo compCommit, boolean runComparison) {
		if (baseType != null) {
			baseTypeCombo.setSelectedItem(baseType);
		}
		if (compType != null) {
			compTypeCombo.setSelectedItem(compType);
		}
		
		// A commit list that is still loading is empty: the commit goes in, and the loaded list
		// keeps it selected.
		if (baseCommit != null) {
			if (baseCommitCombo.getItemCount() == 0) {
				baseCommitCombo.addItem(baseCommit);
			}
			baseCommitCombo.setSelectedItem(baseCommit);
		}
		if (compCommit != null) {
			if (compCommitCombo.getItemCount() == 0) {
				compCommitCombo.addItem(compCommit);
			}
			compCommitCombo.setSelectedItem(compCommit);
		}
		
		if (runComparison) {
			compare();
		}
	}
	
	@Override
	protected void onFieldFocusChanged(PathTextField field) {
		super.onFieldFocusChanged(field);
		// Refreshes enabled state and commit lists without clearing text, so a path just typed for
		// a history source is used to reload its commits.
		updateEnabledState(false, field.equals(basePathField));
	}

	@Override
	protected void compare() {
		AdcProject cwProject = PacUtils.getCurrentProject();
		ProjectSource baseSource = (ProjectSource)baseTypeCombo.getSelectedItem();
		ProjectSource compSource = (ProjectSource)compTypeCombo.getSelectedItem();
		
		// A workspace base leaves basePath null, which validatePath accepts only while a current
		// project exists; the task then uses that project object directly.
		boolean useCurrAsBase = baseSource.equals(ProjectSource.THIS_PROJ_WORKSPACE);
		String basePath = null;
		if (!useCurrAsBase) {
			// Both "current project" sources resolve to the current project's path name, not the
			// field text. Only the OTHER_* sources read the typed path.
			basePath = baseSource.equals(ProjectSource.THIS_PROJ_ON_DISK) || baseSource.equals(ProjectSource.THIS_PROJ_HIST) ? cwProject.getPathName(): basePathField.getText().trim();
		}
		String compPath = compSource.equals(ProjectSource.THIS_PROJ_ON_DISK) || compSource.equals(ProjectSource.THIS_PROJ_HIST) ? cwProject.getPathName() : compPathField.getText().trim();
		// A null combo tells the task to use the path as it stands. A non-null combo makes the
		// task export the selected commit's revision first.
		CommitCombo baseCombo = baseSource.isVersionControlEnabled ? baseCommitCombo : null;
		CommitCombo compareCombo = compSource.isVersionControlEnabled ? compCommitCombo : null;
		
		ComparisonTask task = new ComparisonTask(useCurrAsBase, basePath, compPath, baseCombo, compareCombo);
		// Both sides are validated before any work starts; each failure shows its own error dialog
		// and stops the comparison.
		if (task.validatePath(true) && task.validatePath(false)) {
			ProgressTaskRunner.runWithProgress(AppContext.getWindow(this), "Comparing Projects", true, task);
		}
	}
	
	private void browseCommit(boolean base) {
		AdcProject cwProject = PacUtils.getCurrentProject();
		ProjectSource source = (ProjectSource)(base ? baseTypeCombo.getSelectedItem() : compTypeCombo.getSelectedItem());
		String path = base ? basePathField.getText() : compPathField.getText();
		
		// For the current project's history the field only shows the source label, so the real
		// project path is used instead.
		if (source.equals(ProjectSource.THIS_PROJ_HIST)) {
			path = cwProject.getPathName();
		}
		
		GitRepository repository = null;
		try {
			repository = GitRepositories.openRepository(path);
		} catch (GitRepositories.RepositoryException ex) {
			showVersionControlError(ex);
			return;
		}
		
		ProjectHistoryDialog dialog = new ProjectHistoryDialog(path, repository);
		dialog.setVisible(true);
		// Only a non-null selection replaces the combo's commit; cancelling the dialog leaves the
		// previous choice.
		CommitInfo selected = dialog.getSelectedCommit();
		if (selected != null) {
			if (base) {
				baseCommitCombo.setSelectedItem(selected);
			} else {
				compCommitCombo.setSelectedItem(selected);
			}
		}
	}
	
	/**
	 * Returns a file path holding the project as it was at the combo's selected commit, the
	 * unchanged path when no commit is selected, or null after telling the user of a failure.
	 * ComparisonTask.run stops on null.
	 */
	private String resolveFileFromRepo(String path, LadderScrollPane combo) {
		CommitInfo selected = (CommitInfo)combo.getSelectedItem();
		if (selected == null) {
			return path;
		}

		String cacheKey = path + "|" + selected.getObjectId().getName();
		// A cache hit counts only if the exported file is still on disk; otherwise the revision is
		// exported again and the entry overwritten.
		if (exportedFiles.containsKey(cacheKey) && exportedFiles.get(cacheKey).exists()) {
			return exportedFiles.get(cacheKey).getPath();
		}

		// The project name is the text after the last file separator, or the whole path if it has
		// none. For example "C:\work\Line1" gives "Line1".
		int i = path.lastIndexOf(File.separatorChar) + 1;
		String projectName = path.substring(i);

		GitRepository repository = null;
		try {
			repository = GitRepositories.openRepository(path);
		} catch (GitRepositories.RepositoryException ex) {
			showVersionControlError(ex);
			return null;
		}

		StatusReport.StatusEntry entry = null;
		// Searches the files reported by getChangedFiles for the selected commit and picks the
		// first whose base name equals the project name.
		for (StatusReport.StatusEntry e : repository.getChangedFiles(selected.getObjectId().getName(), false).getEntries()) {
			if (e.getBaseName().equals(projectName)) {
				entry = e;
				break;
			}
		}
		if (entry == null) {
			try {
				// The dialog goes through invokeAndWait, so the calling thread waits until the
				// user dismisses it. Any exception from showing it is ignored and null is still
				// returned.
				SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(AppContext.getMainFrame(), "The system couldn't find a project with the name '" + projectName + "'\nat this commit.", "Project Retrieval Failed", JOptionPane.ERROR_MESSAGE));
			} catch (Exception ex) {}
			return null;
		}

		// The temp name is the first 8 characters of the commit id plus the base name. For example
		// commit "a1b2c3d4e5…" and "Line1" give "a1b2c3d4_Line1" in the working directory. The
		// same commit and name always map to the same file.
		String sha1 = selected.getObjectId().getName().substring(0, 8);
		String randomFileName = sha1 + "_" + entry.getBaseName();
		File tempFile = new File(ProjectFileIo.getWorkingDirectory().getPath() + "/" + randomFileName);
		
		ObjectLoader loader = repository.loadObject(selected.getObjectId().getName(), entry.getFileName());
		if (loader == null) {
			try {
				SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(AppContext.getMainFrame(),"Failed to retrieve file from repository.", "File Retrieval Failed", JOptionPane.ERROR_MESSAGE));
			} catch (Exception ex) {}
			return null;
		}

		try (ObjectStream input = loader.openStream()) {
			// REPLACE_EXISTING lets a stale export whose cache entry was lost be overwritten. The
			// cache entry is added only after the copy succeeds.
			Files.copy(input, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			exportedFiles.put(cacheKey, tempFile);
			return tempFile.getPath();
		} catch (IOException ex) {
			ErrorLogger.log(ex);
			return null;
		}
	}

	@Override
	protected void refreshOptions(boolean projectOpen, boolean projectOnDisk, boolean updateField) {
		// Clears the current results only when a field update is requested and no report is open,
		// since an enabled Close button means a report is showing.
		if (updateField && !closeButton.isEnabled()) {
			clear();
		}

		AdcProject cwProject = PacUtils.getCurrentProject();
		List<ProjectSource> baseSources = new ArrayList<>();
		List<ProjectSource> compSources = new ArrayList<>();

		ProjectSource thisProjWorkSpace = ProjectSource.THIS_PROJ_WORKSPACE;
		// The workspace is never offered as the "Comparing To" source, whatever the project state.
		compSources.add(thisProjWorkSpace);

		// With no current project, every "current project" source is disabled and both sides
		// switch to a project on disk.
		if (cwProject == null) {
			baseSources.add(thisProjWorkSpace);
			baseSources.add(ProjectSource.THIS_PROJ_ON_DISK);
			baseSources.add(ProjectSource.THIS_PROJ_HIST);
			compSources.add(ProjectSource.THIS_PROJ_ON_DISK);
			compSources.add(ProjectSource.THIS_PROJ_HIST);

			baseTypeCombo.setSelectedItem(ProjectSource.OTHER_PROJ_ON_DISK);
			compTypeCombo.setSelectedItem(ProjectSource.OTHER_PROJ_ON_DISK);
		} else if (!cwProject.isVersionControlled()) {
			baseSources.add(ProjectSource.THIS_PROJ_HIST);
			compSources.add(ProjectSource.THIS_PROJ_HIST);
		}

		baseTypeCombo.setDisabledItems(baseSources.toArray());
		compTypeCombo.setDisabledItems(compSources.toArray());
	}

	/**
	 * Enables each side's controls from its source flags. When clearFields is set, it resets only
	 * the side named by base: an editable field is emptied, and a fixed source shows its label,
	 * such as "The Current Project on Disk". Commit lists for both sides are then reloaded.
	 */
	private void updateEnabledState(boolean clearFields, boolean base) {
		ProjectSource baseSource = (ProjectSource)baseTypeCombo.getSelectedItem();
		ProjectSource compSource = (ProjectSource)compTypeCombo.getSelectedItem();

		basePathField.setEnabled(baseSource.isFieldEnabled);
		baseBrowseButton.setEnabled(baseSource.isFieldEnabled);
		baseCommitCombo.setEnabled(baseSource.isVersionControlEnabled);
		baseCommitBrowseButton.setEnabled(baseSource.isVersionControlEnabled);

		compPathField.setEnabled(compSource.isFieldEnabled);
		compBrowseButton.setEnabled(compSource.isFieldEnabled);
		compCommitCombo.setEnabled(compSource.isVersionControlEnabled);
		compCommitBrowseButton.setEnabled(compSource.isVersionControlEnabled);

		if (clearFields) {
			if (base) {
				basePathField.setText(baseSource.isFieldEnabled ? "" : baseSource.label);
				basePathField.setToolTipText(basePathField.getText());
				basePathField.setCaretPosition(0);
				baseCommitCombo.removeAllItems();
			} else {
				compPathField.setText(compSource.isFieldEnabled ? "" : compSource.label);
				compPathField.setToolTipText(compPathField.getText());
				compPathField.setCaretPosition(0);
				compCommitCombo.removeAllItems();
			}
		}
		
		// Both sides reload every time, so a commit list never outlives a change to either source
		// or path.
		loadCommitHistory(baseSource, basePathField, baseCommitCombo, baseCommitBrowseButton);
		loadCommitHistory(compSource, compPathField, compCommitCombo, compCommitBrowseButton);
		
		// CommitCombo overrides setDisabledItems to do nothing, so these calls leave the commit
		// lists as loaded.
		baseCommitCombo.setDisabledItems((Object) null);
		compCommitCombo.setDisabledItems((Object) null);
	}

	/**
	 * Empties the commit combo and disables it with its Browse button. Then, for a history source,
	 * it lists up to 50 recent commits asynchronously and re-enables both only if at least one
	 * commit came back.
	 */
	private void loadCommitHistory(ProjectSource source, PathTextField field, LadderScrollPane commitCombo, JButton commitBrowseBtn) {
		if (!source.isVersionControlEnabled) {
			commitCombo.removeAllItems();
			commitCombo.setEnabled(false);
			commitBrowseBtn.setEnabled(false);
			return;
		}
		
		Object previous = commitCombo.getSelectedItem();
		commitCombo.removeAllItems();
		commitCombo.setEnabled(false);
		commitBrowseBtn.setEnabled(false);
		commitCombo.setToolTipText("Loading commits...");
		commitBrowseBtn.setToolTipText("Loading commits...");
		
		// Single-element arrays let the async lambdas capture values that are assigned inside the
		// try block.
		GitRepository[] repo = {null};
		String[] path = {null};
		boolean[] failed = {false};

		try {
			AdcProject cwProject;
			if (source.equals(ProjectSource.THIS_PROJ_HIST)) {
				cwProject = PacUtils.getCurrentProject();
				// The current project's repository is opened from its version-control path, and
				// the project path is made relative to it for the commit query.
				repo[0] = cwProject != null ? GitRepositories.openRepository(cwProject.getVersionControlPath()) : null;
				path[0] = repo[0] != null ? repo[0].toRelativePath(cwProject.getPathName()) : null;
			} else if (source.equals(ProjectSource.OTHER_PROJ_HIST)) {
				String str = field.getText().trim();
				// An empty path field leaves repo null, which falls through to the "No project
				// commit history" state without an error dialog.
				if (str.length() > 0) {
					repo[0] = GitRepositories.openRepository(str);
					path[0] = repo[0] != null ? repo[0].toRelativePath(str) : null;
				}
			}
		} catch (GitRepositories.RepositoryException ex) {
			showVersionControlError(ex);
			failed[0] = true;
		}
		
		if (failed[0] || repo[0] == null || path[0] == null) {
			commitCombo.setToolTipText("No project commit history");
			commitBrowseBtn.setToolTipText("No project commit history");
			return;
		}
		
		ProjectHistoryPanel.runAsync(() -> repo[0].listRecentCommits(50, path[0]), commits -> {
			// Unless one was chosen while the list loaded, the commit selected before the reload
			// goes in, as setSelections does, so that the loaded list keeps it selected.
			if (previous != null && commitCombo.getItemCount() == 0) {
				commitCombo.addItem(previous);
			}
			commitCombo.setItems(commits);
			// The first returned commit is preselected unless the chosen commit is listed; with an
			// empty list the selection is cleared and the controls stay disabled.
			if (!commits.contains(commitCombo.getSelectedItem())) {
				commitCombo.setSelectedIndex(commits.size() > 0 ? 0 : -1);
			}
			commitCombo.setEnabled(commits.size() > 0);
			commitCombo.setToolTipText(commits.size() > 0 ? "Select a project commit" : "No project commit history");
			commitBrowseBtn.setEnabled(commits.size() > 0);
			commitBrowseBtn.setToolTipText(commits.size() > 0 ? "Browse to select a project commit" : "No project commit history");
		}, ex -> {
			commitCombo.setToolTipText("Failed to load commits");
			commitBrowseBtn.setToolTipText("Failed to load commits");
			ErrorLogger.log(ex);
		});
	}
	
	private void showVersionControlError(GitRepositories.RepositoryException ex) {
		JOptionPane.showMessageDialog(this, "The Version Control repository for the selected project could not be accessed.\n\n" + ex.getMessage(), "Version Control Error", JOptionPane.ERROR_MESSAGE);
	}

	class ComparisonTask implements Runnable {
		/**
		 * The current project and its path are captured when the task is created, not when it
		 * runs.
		 */
		AdcProject currentProject = PacUtils.getCurrentProject();
		String currentProjectPath = currentProject == null ? null : currentProject.getPathName();
		boolean useCurrentAsBase;
		String basePath;
		String comparePath;
		LadderScrollPane baseCombo;
		LadderScrollPane compareCombo;
		
		/**
		 * @param useCurrentAsBase - If false, open the project at basePath as the base project
		 * @param basePath         - the path to the base project. Only used if useCurrentAsBase is false
		 * @param comparePath      - the path to the comparing to project
		 * @param baseCombo        - combo to extract commit info from if comparing the base to a commit. Can be null
		 * @param compareCombo     - combo to extract commit info from if comparing the other to a commit. Can be null
		 */
		ComparisonTask(boolean useCurrentAsBase, String basePath, String comparePath, LadderScrollPane baseCombo, LadderScrollPane compareCombo) {
			this.useCurrentAsBase = useCurrentAsBase;
			this.basePath = basePath;
			this.comparePath = comparePath;
			this.baseCombo = baseCombo;
			this.compareCombo = compareCombo;
		}
		
		boolean validatePath(boolean base) {
			String path = base ? basePath : comparePath;
			// The "Comparing To" side always needs a path. The base side may be empty only when it
			// means the workspace project.
			if (path == null || path.isEmpty()) {
				// If base is null, comparing to workspace
				if (!base || currentProject == null) {
					String which = base ? "Base" : "Comparing To";
					JOptionPane.showMessageDialog(ComparisonPanel.this, "Invalid " + which + " Project",  "Error.", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			} else {
				File pathFile = new File(path);
				// A path must both exist and be readable; either failure gets the same "does not
				// exist" message.
				if (!pathFile.exists() || !pathFile.canRead()) {
					JOptionPane.showMessageDialog(ComparisonPanel.this, "Path '" + path + "' does not exist.",  "Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
			return true;
		}

		@Override
		public void run() {
			// Revisions are exported before clear() so that a failed export leaves the previous
			// results in place.
			if (baseCombo != null) {
				ProgressTaskRunner.setMessage("Loading base project revision...");
				basePath = resolveFileFromRepo(basePath, baseCombo);
				if (basePath == null) {
					return;
				}
			}
			if (compareCombo != null) {
				ProgressTaskRunner.setMessage("Loading comparing project revision...");
				comparePath = resolveFileFromRepo(comparePath, compareCombo);
				if (comparePath == null) {
					return;
				}
			}
			
			clear();
			
			AdcProject base = currentProject;
			if (!useCurrentAsBase) {
				ProgressTaskRunner.setMessage("Opening Base Project...");
				// The base project is opened from the possibly exported path through
				// StructureRegistry.execute. A null result ends the task silently, since any
				// message is left to the opener.
				base = StructureRegistry.execute(() -> new ProjectFileManager().openProjectFromPath(basePath.trim(), false, false));
			}
			if (base == null) {
				return;
			}

			ProgressTaskRunner.setMessage("Opening Comparing To Project...");
			AdcProject comp = StructureRegistry.execute(() -> new ProjectFileManager().openProjectFromPath(comparePath, false, false));
			if (comp == null) {
				return;
			}

			ProgressTaskRunner.setMessage("Comparing Projects...");
			// Passes whether the base path field is enabled at run time, so this follows the base
			// source's isFieldEnabled flag rather than anything fixed when the task was created.
			analogy = new ProjectAnalogy(base, comp, basePathField.isEnabled(), analogyConfig);
			taskPanel.setAnalogy(analogy);
			udiPanel.setAnalogy(analogy);
			tagDbPanel.setAnalogy(analogy);

			// Save and Print are enabled only after a complete comparison; any early return leaves
			// them as they were.
			saveButton.setEnabled(true);
			printButton.setEnabled(true);
		}
	}
	
	private class CommitCombo extends LadderScrollPane {
		public CommitCombo() {
			// The 20-character prototype fixes the combo's preferred width, so long commit
			// descriptions do not resize the layout.
			this.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");
		}
		
		@Override
		public void setDisabledItems(Object items) {
		}
	}

}
