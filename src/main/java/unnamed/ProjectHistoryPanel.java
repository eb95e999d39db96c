/*
 * Shows a file's git commit history in a three-section split pane: a paged commit table with
 * search, the selected commit's message, and the files that commit touched. The constructor opens
 * or receives a repository, builds the tables and then calls refresh, which reloads the repository
 * and queries the first page of commits off the event thread through runAsync. Selecting a commit
 * fills the message area at once and loads its changed files in the background. Right-click menus
 * and double-clicks hand the selected commit and file to action classes. Background results are
 * dropped when a newer load or search (requestId) or a different commit selection (selectedSha)
 * has replaced them.
 */
package unnamed;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewListener;
import com.renlalio.apps.pac.view.events.ErrorNotice;
import com.renlalio.apps.pac.view.events.ErrorNotice.NoticeLevel;
import com.renlalio.apps.pac.view.events.ProjectChangedEvent;
import com.renlalio.apps.pac.view.ViewEvents.ViewEvent;
import com.renlalio.apps.ui.ProgressTaskRunner;
import com.renlalio.apps.util.AppContext;
import com.renlalio.apps.util.PreferencesUtil;
import com.renlalio.common.model.project.AdcProject;
import com.jidesoft.swing.JideSplitPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import unnamed.GitRepositories.RepositoryException;
import unnamed.StatusReport.StatusEntry;

/**
 * Registers as a ViewListener only when not read-only; background work always returns its results
 * through SwingUtilities.invokeLater, so fields are updated on the event dispatch thread.
 */
public class ProjectHistoryPanel extends JPanel implements ViewListener {

	/**
	 * Preferences node for divider positions, named after this class's package, so every instance
	 * reads and writes the same saved layout.
	 */
	private static final String PREFS_NODE = ProjectHistoryPanel.class.getPackageName();
	// Column widths of history table (-1 => dynamic)
	private static final int[] HISTORY_COLUMN_WIDTHS = {135, 135, -1};
	// Column widths of files changed table (-1 => dynamic)
	private static final int[] FILES_COLUMN_WIDTHS = {-1, 100, 100};
	// Background color of the commit message area when no commit is shown
	private static final Color BACKGROUND_COLOR = new Color(240, 240, 240);

	// Path to the current project file (NULL if no file loaded)
	private String projectPath;
	// Repository service instance for this panel
	private GitRepository repository;

	// Main split pane that contains history, commit message, and file list panels
	private JideSplitPane splitPane;
	// Commit history table
	private JTable commitTable;
	// File change list for commit
	private JTable filesTable;
	// Message text area for commit
	private JTextArea messageArea;
	// Path type selection radio button
	private JRadioButton thisProjectRadio;
	// Commit history table model
	private CommitTableModel commitModel;
	// File change list model
	private FilesTableModel filesModel;
	// True in read-only mode; suppresses event listening, the commit context menu and scope selection
	private boolean readOnly;

	/**
	 * Utility to run tasks asynchronously (on separate threads).
	 * Helps keep tasks off the EDT so the UI (main window) does not hang.
	 *
	 * @param task Task to run asynchronously
	 * @param then EDT-called handler to run after task completes.
	 * @param err EDT-called handler to run if task throws exception.
	 */
	public static <T> void runAsync(Supplier<T> task, Consumer<T> then, Consumer<Exception> err) {
		// Each call starts a new plain thread with no pool or cancellation, so a task that is no
		// longer wanted still runs to completion; only its callback is skipped by the caller's
		// requestId or selectedSha check.
		new Thread(() -> {
			try {
				T cb = task.get();
				// The result is handed to the event thread, so then may touch Swing components
				// directly.
				SwingUtilities.invokeLater(() -> then.accept(cb));
			}
			catch (Exception e) {
				SwingUtilities.invokeLater(() -> err.accept(e));
			}
			catch (OutOfMemoryError e) {
				// OutOfMemoryError is wrapped so err, which only accepts an Exception, still
				// receives it; any other Error escapes the thread and neither handler runs.
				RuntimeException re = new RuntimeException("Out of memory in background task", e);
				SwingUtilities.invokeLater(() -> err.accept(re));
			}
		}).start();
	}

	// Incremented on every new load or search. Async callbacks compare this to their captured
	// value and discard results if a newer request has been issued.
	private int requestId = 0;

	// SHA-1 of the selected commit
	private String selectedSha;
	// Path as known to git repository
	private String repoFilePath;

	// Status line label (e.g., "Showing 25 of 500 commits")
	private JLabel statusLabel;
	// Commit history search fields
	private JTextField searchField;
	private JButton searchButton;
	// "Clear" search button
	private JButton clearButton;
	// TRUE => search results are displayed (not regular commit list)
	private boolean searchActive = false;

	// Button to load more commits
	private JButton loadMoreButton;

	/**
	 * Uses the current project and opens its repository, with full (non-read-only) behaviour.
	 */
	public ProjectHistoryPanel() {
		this(null, null, false);
	}

	/**
	 * A non-null path or repo overrides the value derived from the current project; in read-only
	 * mode these stay in place across refreshes, because refreshRepository does nothing then.
	 */
	public ProjectHistoryPanel(String path, GitRepository repo, boolean readOnly) {
		super(new GridBagLayout());

		// Get the current project
		AdcProject project = PacUtils.getCurrentProject();

		// Open the repository associated with the current project (or use the given one)
		try {
			// An explicit repo wins; otherwise a repository is opened only for a non-null,
			// version-controlled project, and null leaves the panel showing an empty history.
			this.repository = repo != null ? repo : ((project != null && project.isVersionControlled()) ? GitRepositories.openRepository(project.getVersionControlPath()) : null);
		} catch (RepositoryException ex) {
			// Show a fatal error and disable further repository interaction
			project.setVersionControlled(false);
			// project cannot be null in this handler, since openRepository is only reached for a
			// non-null project; once it is marked not version-controlled, later refreshes do not
			// try to reopen it.
			GitRepositories.showErrorDialog(AppContext.getMainFrame(), ex);
			EventBus.post(new ErrorNotice("Disable Repo due to Error", NoticeLevel.UPDATED));
			this.repository = null;
		}

		// Repository file path associated with the current project file
		this.projectPath = path != null ? path : resolveFilePath(project, repository);
		this.readOnly = readOnly;
		// Read-only panels ignore ErrorNotice and ProjectChangedEvent, so they change only when
		// refresh is called directly.
		if (!readOnly) {
			// Post construction, check for status change events to keep panel up to date
			EventBus.register(ErrorNotice.class, this);
			EventBus.register(ProjectChangedEvent.class, this);
		}

		// Initialize the main split pane
		splitPane = new JideSplitPane();
		splitPane.setOpaque(false);
		splitPane.setDoubleBuffered(true);
		splitPane.setShowGripper(true);
		splitPane.setOneTouchExpandable(false);
		splitPane.setEnabled(true);
		splitPane.setProportionalLayout(false);
		splitPane.setOrientation(0);
		splitPane.setDividerSize(8);

		// Create commit history table
		commitModel = new CommitTableModel(new ArrayList<>());
		commitTable = new JTable(commitModel);
		commitTable.setName("VersionHistoryCommitTable");
		commitTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		CommitCellRenderer commitRenderer = new CommitCellRenderer();
		// One renderer serves every value class, so alignment is chosen by column index rather
		// than by the type of the value.
		commitTable.setDefaultRenderer(Object.class, commitRenderer);
		commitTable.setDefaultRenderer(String.class, commitRenderer);
		commitTable.setDefaultRenderer(Number.class, commitRenderer);
		// getCommit returns null for row -1 or for the trailing loading row, and a null commit
		// makes showCommit clear the message and file list.
		commitTable.getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				CommitInfo info = commitModel.getCommit(commitTable.getSelectedRow());
				// Deferred to a later event-thread turn, after the selection change has finished
				// being dispatched.
				SwingUtilities.invokeLater(() -> showCommit(info));
			}
		});

		// Initialize the commit history table as right-clickable (skipped in read-only mode)
		if (!readOnly) {commitTable.addMouseListener(new MouseAdapter() {
			// The popup is checked on release. A right-click first moves the selection to the row
			// under the pointer, so the menu is built for that commit. A click below the last row
			// clears the selection and shows no menu.
			@Override
			public void mouseReleased(MouseEvent e) {
				// Only listen for right clicks in the history list
				if (e.isPopupTrigger()) {
					// Dynamically get the selected row
					int row = commitTable.rowAtPoint(e.getPoint());
					if (row >= 0 && row < commitTable.getRowCount()) {
						commitTable.setRowSelectionInterval(row, row);
					}
					else {
						commitTable.clearSelection();
					}
					int selectedRow = commitTable.getSelectedRow();

					if (commitModel.getCommit(selectedRow) != null && e.isPopupTrigger()) {
						// Use the selected commit to generate the context (pop-up) menu
						CommitInfo selectedCommit = commitModel.getCommit(selectedRow);
						// Building the menu queries the repository synchronously for the commit's
						// changed files (see isProjectChanged) before the menu appears.
						JPopupMenu menu = createCommitMenu(selectedCommit);
						menu.show((Component)e.getSource(), e.getX(), e.getY());
					}
				}
			}
		});}

		// Create read-only commit message text area
		messageArea = new JTextArea();
		messageArea.setEditable(false);
		// The grey background marks the area as empty; showCommit switches it to white while a
		// commit is shown and back to grey when cleared.
		messageArea.setBackground(BACKGROUND_COLOR);

		// Create files touched by commit table
		filesModel = new FilesTableModel(null);
		// Starts with an empty change set; rows appear only after showCommit's background load
		// completes.
		filesTable = new JTable(filesModel);
		filesTable.setName("VersionHistoryFilesTable");
		filesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		filesTable.setRowHeight(20);
		FileCellRenderer fileRenderer = new FileCellRenderer();
		filesTable.setDefaultRenderer(Object.class, fileRenderer);
		filesTable.setDefaultRenderer(String.class, fileRenderer);
		filesTable.setDefaultRenderer(Number.class, fileRenderer);

		// Initialize the file list table as right-clickable
		filesTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Same right-click handling as the commit table, but it is also active in
				// read-only mode; a plain double-click takes the else branch instead.
				if (e.isPopupTrigger()) {
					// Dynamically get the selected row
					int row = filesTable.rowAtPoint(e.getPoint());
					if (row >= 0 && row < filesTable.getRowCount()) {
						filesTable.setRowSelectionInterval(row, row);
					}
					else {
						filesTable.clearSelection();
					}
					int selectedRow = filesTable.getSelectedRow();

					// Regular context menu for revision files
					if (selectedRow >= 0) {
						JPopupMenu menu = createFileMenu(filesModel.getFileChange(selectedRow));
						menu.show((Component)e.getSource(), e.getX(), e.getY());
					}
				}
				else if (e.getClickCount() == 2) {
					// Double-clicking a changed file opens its version-historical copy
					int row = filesTable.getSelectedRow();
					// Pairs the file selected here with the commit selected in the history table,
					// which is the commit whose changes fill this table.
					if (row >= 0) {
						CommitInfo commit = commitModel.getCommit(commitTable.getSelectedRow());
						StatusEntry fileChange = filesModel.getFileChange(row);
						new ViewFileRevisionAction(repository, commit, fileChange).perform(null);
					}
				}
			}
		});

		// Create the components for the panels that make up the main split pane
		JPanel historyPanel = new JPanel(new GridBagLayout());
		JScrollPane commitScroll = new JScrollPane(commitTable);
		thisProjectRadio = new JRadioButton("Only this project");
		// Project-only scope is the default, so the first refresh filters commits by the project
		// file's repository path.
		thisProjectRadio.setSelected(true);
		// Each radio button reloads the first page at once; loadCommits(false) queries with no
		// path filter and covers the whole repository.
		thisProjectRadio.addActionListener(e -> loadCommits(true));
		JRadioButton allFilesRadio = new JRadioButton("All files");
		allFilesRadio.addActionListener(e -> loadCommits(false));
		ButtonGroup bg = new ButtonGroup();
		bg.add(thisProjectRadio);bg.add(allFilesRadio);
		// Radio options are disabled in read-only mode
		if (readOnly) {
			// Scope stays fixed at project-only, because the default selection cannot be changed.
			thisProjectRadio.setEnabled(false);
			allFilesRadio.setEnabled(false);
		}

		// Fill the history panel
		historyPanel.add(new JLabel("Show for:"), new GridBagConstraints(2, 1, 1, 1, 0, 0, 12, 0, new Insets(4, 0, 0, 0), 0, 0));
		// These constraints use the numeric java.awt constants: anchor 12 is NORTHEAST, 13 EAST,
		// 16 SOUTHWEST, 17 WEST and 18 NORTHWEST; fill 0 is NONE, 1 BOTH and 2 HORIZONTAL.
		historyPanel.add(thisProjectRadio, new GridBagConstraints(3, 1, 1, 1, 0, 0, 12, 0, new Insets(0, 0, 0, 0), 0, 0));
		historyPanel.add(allFilesRadio, new GridBagConstraints(3, 2, 1, 1, 0, 0, 18, 0, new Insets(0, 0, 0, 0), 0, 0));
		historyPanel.add(new JLabel("<html>Commit History&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
				+ "<span color='gray'>(Right-click a commit entry for more options)</span></html>"),
				new GridBagConstraints(1, 1, 2, 2, 1.0, 0, 16, 2, new Insets(0, 0, 5, 0), 0, 0));

		// Build search panel
		JPanel searchPanel = new JPanel(new GridBagLayout());
		searchField = new JTextField();
		searchField.setToolTipText("Search commit messages");
		// Pressing Enter in the field runs the same search as the button.
		searchField.addActionListener(e -> search());
		searchButton = new JButton("Search");
		searchButton.addActionListener(e -> search());
		clearButton = new JButton("Clear");
		// Clear stays disabled until a search has run; search enables it and clearSearch disables
		// it again.
		clearButton.setEnabled(false);
		clearButton.addActionListener(e -> clearSearch());
		searchPanel.add(new JLabel("Search:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 5), 0, 0));
		searchPanel.add(searchField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, 17, 2, new Insets(0, 0, 0, 5), 0, 0));
		searchPanel.add(searchButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 2), 0, 0));
		searchPanel.add(clearButton, new GridBagConstraints(3, 0, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		historyPanel.add(searchPanel, new GridBagConstraints(1, 3, 3, 1, 1.0, 0, 18, 2, new Insets(0, 0, 2, 0), 0, 0));

		// Add commit history table and status label
		historyPanel.add(commitScroll, new GridBagConstraints(1, 4, 3, 1, 1.0, 1.0, 18, 1, new Insets(0, 0, 0, 0), 0, 0));

		// Status label (right-aligned, shows e.g. "Showing 25 of 500 commits")
		statusLabel = new JLabel(" ");
		statusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		historyPanel.add(statusLabel, new GridBagConstraints(2, 5, 2, 1, 1.0, 0, 13, 2, new Insets(2, 5, 2, 5), 0, 0));

		// Load more button (hidden by default, shown when more commits are available)
		loadMoreButton = new JButton("Load More");
		// Shown only after a full page of 200 commits arrives, since a shorter page means the
		// history has run out.
		loadMoreButton.setVisible(false);
		loadMoreButton.addActionListener(e -> loadMoreCommits());
		historyPanel.add(loadMoreButton, new GridBagConstraints(1, 5, 1, 1, 0, 0, 17, 0, new Insets(2, 5, 2, 0), 0, 0));

		JPanel messagePanel = new JPanel(new GridBagLayout());
		JScrollPane messageScroll = new JScrollPane(messageArea);
		messagePanel.add(new JLabel("Commit Message"), new GridBagConstraints(1, 1, 1, 1, 1.0, 0, 17, 2, new Insets(5, 0, 5, 0), 0, 0));
		messagePanel.add(messageScroll, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, 18, 1, new Insets(0, 0, 10, 0), 0, 0));

		JPanel filesPanel = new JPanel(new GridBagLayout());
		JScrollPane filesScroll = new JScrollPane(filesTable);
		filesPanel.add(new JLabel("<html>Files Affected by Commit&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
				+ "<span color='gray'>(Right-click a file entry for more options)</span></html>"),
				new GridBagConstraints(1, 1, 1, 1, 1.0, 0, 17, 2, new Insets(5, 0, 5, 0), 0, 0));
		filesPanel.add(filesScroll, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, 16, 1, new Insets(0, 0, 0, 0), 0, 0));

		// Assemble the split pane
		splitPane.add(historyPanel, "flexible");
		splitPane.add(messagePanel, "flexible");
		splitPane.add(filesPanel, "flexible");
		this.add(splitPane, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, 18, 1, new Insets(5, 20, 20, 20), 0, 0));

		// Must come last: loadCommits reads thisProjectRadio and writes commitModel, statusLabel
		// and loadMoreButton, all of which are created above.
		refresh();
	}

	/** Returns the project's file path, mapping a temporary version-history copy back to its repository location. */
	public static String resolveFilePath(AdcProject project, GitRepository repository) {
		// Returns null when either argument is null; otherwise it returns the project's path
		// unchanged, unless that path lies under a Windows temp folder.
		if (project != null && repository != null) {
			String pathName = project.getPathName();
			// Temp detection is a plain substring test on backslash-separated paths, so a path
			// written with forward slashes never matches.
			if (pathName.contains("\\AppData\\Local\\Temp\\")) {
				// Convert temporary version-history path to fixed repo path
				String replacePart =
						pathName.substring(pathName.indexOf("\\AppData\\Local\\Temp\\") + "\\AppData\\Local\\Temp\\".length());
				// For a path ending in \AppData\Local\Temp\t1\sub\ABCDEFGHImodel.prj, replacePart
				// is t1\sub\ABCDEFGHImodel.prj and filePath drops the first folder, giving
				// sub\ABCDEFGHImodel.prj. dirPath is sub\, and the result is the version-control
				// path plus \sub\model.prj. When no backslash is left in filePath, dirPath is
				// empty and only the prefix is cut.
				String filePath = replacePart.substring(replacePart.indexOf("\\") + 1);
				String dirPath = filePath.indexOf("\\") < 0 ? "" :
						filePath.substring(0, filePath.lastIndexOf("\\") + 1);
				// Skip the 9-character prefix of the temporary file name
				pathName = project.getVersionControlPath() + "\\" + dirPath + filePath.substring(dirPath.length() + 9);
			}
			return pathName;
		}
		return null;
	}

	/** Refreshes the panel with the current project. */
	public void refresh() {
		// Keeps whichever scope radio button is selected; called after construction, by
		// clearSearch and for every event received.
		loadCommits(thisProjectRadio.isSelected());
	}

	/**
	 * Reopens the repository for the current project path.
	 */
	private void refreshRepository() {
		// Read-only panels keep the repository and path given at construction and never reopen
		// them.
		if (!readOnly) {
			// Get the current project
			AdcProject project = PacUtils.getCurrentProject();

			// Reopen the repository associated with the current project
			try {
				// A new repository object is opened on every refresh and replaces the previous
				// one.
				this.repository = project != null && project.isVersionControlled() ? GitRepositories.openRepository(
						project.getVersionControlPath()) : null;
			} catch (RepositoryException ex) {
				// Show a fatal error and disable further repository interaction
				project.setVersionControlled(false);
				GitRepositories.showErrorDialog(AppContext.getMainFrame(), ex);
				// This panel is registered for ErrorNotice, so the post can lead back into
				// refresh; because the project was just marked not version-controlled, that
				// refresh opens no repository.
				EventBus.post(new ErrorNotice("Disable Repo due to Error", NoticeLevel.UPDATED));
				this.repository = null;
			}

			// Refresh the project file path (should be the same file)
			projectPath = resolveFilePath(project, repository);
		}
	}

	/**
	 * Loads recent commits for the current version-controlled file in the background.
	 *
	 * @param thisProjectPathOnly TRUE if stating that only commits for the current path are of interest.
	 *                        If FALSE, then all commits are displayed.
	 */
	private void loadCommits(boolean thisProjectPathOnly) {
		// Reopening first means a change of current project, or of its version-control state, is
		// picked up before the query runs.
		refreshRepository();
		// Incremented before any early return, so even a load that ends at once makes the
		// callbacks of earlier loads and searches stale.
		final int requestId = ++this.requestId;
		// With no repository, the table is emptied and the commit details are cleared without any
		// background work.
		if (repository == null) {
			commitModel.setCommits(new ArrayList<>());
			fixColumnWidths();
			showCommit(null);
			statusLabel.setText(" ");
			return;
		}

		// Only convert to repo-relative at query time when in project-path mode
		String ownerKey = null;
		// In project mode the filter is the project path made relative to the repository; in
		// all-files mode the key stays null, which means no filter.
		if (thisProjectPathOnly) {
			// Early return if the current project file does not exist
			if (!new File(projectPath).exists()) {
				commitModel.setCommits(new ArrayList<>());
				fixColumnWidths();
				showCommit(null);
				statusLabel.setText(" ");
				return;
			}
			ownerKey = repository.toRelativePath(projectPath);
		}

		// Store the repo path used to filter commits
		this.repoFilePath = ownerKey;

		// The repoFilePath set above is reused by loadMoreCommits and search, so paging and
		// searching keep this scope. The loading row is added after the old rows, which stay
		// visible until the new page arrives.
		commitModel.setLoadingMessage("Loading...");
		fixColumnWidths();
		showCommit(null);
		statusLabel.setText(" ");

		// Captured copies, so the background lambdas use this request's key and repository even if
		// the fields change before they run.
		final String key = ownerKey;
		final GitRepository repo = repository;
		// Load first page of commits
		runAsync(() -> repo.queryCommits(200, 0, key), commitSet -> {
			// The page holds up to 200 commits starting at offset 0; a page that fills all 200
			// slots shows Load More unless a search is active.
			if (requestId != this.requestId) {return;} // stale response
			commitModel.setCommits(commitSet);
			fixColumnWidths();
			showCommit(null);
			// This overwrites any "~total" text if the count call finished first; the total is
			// added only when the count callback arrives after this point.
			statusLabel.setText("Showing " + commitSet.size() + " commits");
			loadMoreButton.setVisible(commitSet.size() >= 200 && !searchActive);
		}, e -> {
			if (requestId != this.requestId) {return;} // stale response
			// On failure the table empties; the commit details are not touched here because they
			// were cleared when the load began.
			commitModel.setCommits(new ArrayList<>());
			fixColumnWidths();
			statusLabel.setText("Failed to load commit history");
			loadMoreButton.setVisible(false);
		});

		// Load total commit count in background for status line
		runAsync(() -> repo.countCommits(key), count -> {
			// The count runs in parallel with the page query. For example, with 200 rows shown and
			// a count of 530, the label reads "Showing 200 of ~530 commits"; if the count does not
			// exceed the rows shown, the label is left as it is.
			if (requestId != this.requestId) {return;} // stale response
			int shown = commitModel.getCommitCount();
			if (count > shown) {
				statusLabel.setText("Showing " + shown + " of ~" + count + " commits");
			}
		}, e -> {
			// Ignore count failures
		});
	}

	/** Loads the next page of commits and appends to the existing list. */
	private void loadMoreCommits() {
		// Does not increment requestId, because a page extends the current load; a new load or
		// search started while it runs makes its result stale.
		if (repository == null) {return;}
		final int requestId = this.requestId;
		// The offset is the number of commits already listed: after two full pages it is 400, so
		// the query asks for commits 400 to 599.
		final int currentCount = commitModel.getCommitCount();

		final String key = this.repoFilePath;
		final GitRepository repo = repository;
		commitModel.setLoadingMessage("Loading...");
		loadMoreButton.setVisible(false);
		runAsync(() -> repo.queryCommits(200, currentCount, key), moreCommits -> {
			if (requestId != this.requestId) {return;} // stale response
			// Earlier rows stay in place; the status line now shows only the running total,
			// without the "~count" part.
			commitModel.appendCommits(moreCommits);
			statusLabel.setText("Showing " + commitModel.getCommitCount() + " commits");
			fixColumnWidths();
			// Hidden once a page comes back short, since that means no more commits remain.
			loadMoreButton.setVisible(moreCommits.size() >= 200);
		}, e -> {
			if (requestId != this.requestId) {return;} // stale response
			// Setting the same commits again as a new list drops the loading row and keeps what
			// was already listed; the status line stays as it was.
			commitModel.setCommits(new ArrayList<>(commitModel.commits));
			loadMoreButton.setVisible(false);
		});
	}

	/** Searches commit messages for the current search text. */
	private void search() {
		// Blank input or a missing repository is ignored, leaving the current list and the search
		// state untouched.
		String query = searchField.getText().trim();
		if (query.isEmpty() || repository == null) {return;}

		searchActive = true;
		clearButton.setEnabled(true);
		// Incrementing requestId makes any page or count result still in flight stale, so it
		// cannot overwrite the search results.
		final int requestId = ++this.requestId;

		// Search uses the scope of the last load: the project path or, with a null key, the whole
		// repository.
		final String key = this.repoFilePath;
		final GitRepository repo = repository;
		commitModel.setLoadingMessage("Searching...");
		fixColumnWidths();
		showCommit(null);

		// Run the search behind a progress indicator
		ProgressTaskRunner.runWithProgress(AppContext.getWindow(this), "Searching commit history...", true, () -> {
			// This body runs as the progress task and posts its results to the event thread
			// itself; at most 200 matches are returned.
			List<CommitInfo> results = repo.searchCommits(query, key, 200);
			SwingUtilities.invokeLater(() -> {
				if (requestId != this.requestId) {return;} // stale response
				commitModel.setCommits(results);
					fixColumnWidths();
					// Search results are never paged, so Load More stays hidden until the search
					// is cleared.
					loadMoreButton.setVisible(false);
					// For example, 200 results read "200 search results (limit reached)" and 37
					// results read "37 search results".
					statusLabel.setText(results.size() + " search results" + (results.size() >= 200 ? " (limit reached)" : ""));
			});
		});
	}

	/** Clears the search and returns to the normal commit list. */
	private void clearSearch() {
		// Resetting searchActive before refresh lets the reload show Load More again when a full
		// page arrives.
		searchActive = false;
		clearButton.setEnabled(false);
		searchField.setText("");
		refresh();
	}

	/**
	 * Shows the commit message and list of associated files asynchronously.
	 * The file list is loaded in the background to keep the UI responsive.
	 *
	 * @param commit Commit to show (NULL to clear display)
	 */
	private void showCommit(CommitInfo commit) {
		// A null commit resets selectedSha, which also makes any pending file-list callback stale.
		if (commit == null) {
			selectedSha = null;
			messageArea.setText("");
			messageArea.setBackground(BACKGROUND_COLOR);
			messageArea.setToolTipText("");
			filesModel.setChangeSet(null);
		}
		else {
			// Use a local variable for the SHA-1 being loaded for async callback
			final String commitSha = commit.getObjectId().getName();
			// selectedSha marks which result is still wanted: if the user selects commit A and
			// then B before A's file list returns, A's callback finds selectedSha equal to B and
			// drops its result.
			selectedSha = commitSha;

			// Commit is immediately available - publish message and turn everything else back on
			messageArea.setText(commit.getMessage());
			messageArea.setBackground(Color.WHITE);
			// Moves the caret to the start, so a long message is shown from its first line.
			messageArea.setCaretPosition(0);
			messageArea.setToolTipText("SHA-1: " + commitSha);

			// Load file change list asynchronously
			filesModel.setLoadingMessage("Loading...");
			// The previous file rows were replaced by a single loading row, which remains until
			// getChangedFiles returns.
			final GitRepository repo = repository;
			runAsync(() -> repo.getChangedFiles(commitSha, false), report -> {
				if (!commitSha.equals(selectedSha)) {return;} // stale commit selection
				filesModel.setChangeSet(report);
				fixColumnWidths();
			}, e -> {
				if (!commitSha.equals(selectedSha)) {return;} // stale commit selection
				// On failure the file table shows no rows.
				filesModel.setChangeSet(null);
				fixColumnWidths();
			});
		}
		// Runs for both branches, so widths are applied again after the file model has been reset.
		fixColumnWidths();
		this.repaint();
	}

	/** Returns the value of the selected commit. */
	public CommitInfo getSelectedCommit() {
		// Returns null when nothing is selected or when the loading row is selected, since
		// getCommit checks the range.
		int row = commitTable.getSelectedRow();
		return row >= 0 ? commitModel.getCommit(row) : null;
	}

	/** Applies the fixed column widths when data is updated. */
	private void fixColumnWidths() {
		// A width of -1 leaves the column free to take the remaining space; any other value pins
		// the column by setting equal minimum and maximum widths. For example, history columns 0
		// and 1 are fixed at 135 pixels and the message column takes the rest.
		for (int i = 0; i < HISTORY_COLUMN_WIDTHS.length; i++) {
			if (HISTORY_COLUMN_WIDTHS[i] != -1) {
				commitTable.getColumnModel().getColumn(i).setMinWidth(HISTORY_COLUMN_WIDTHS[i]);
				commitTable.getColumnModel().getColumn(i).setMaxWidth(HISTORY_COLUMN_WIDTHS[i]);
			}
		}
		for (int i = 0; i < FILES_COLUMN_WIDTHS.length; i++) {
			if (FILES_COLUMN_WIDTHS[i] != -1) {
				filesTable.getColumnModel().getColumn(i).setMinWidth(FILES_COLUMN_WIDTHS[i]);
				filesTable.getColumnModel().getColumn(i).setMaxWidth(FILES_COLUMN_WIDTHS[i]);
			}
		}
	}

	/** Returns the pop-up menu for the commit history list. */
	private JPopupMenu createCommitMenu(CommitInfo selectedCommit) {
		JPopupMenu menu = new JPopupMenu();
		// repoPath always comes from projectPath, even when the table is in all-files mode, so the
		// menu reports whether the project file itself changed in this commit.
		String repoPath = repository.toRelativePath(projectPath);
		boolean changed = isProjectChanged(selectedCommit, repoPath);

		// Every item receives the changed flag; of those built here, the open and revert items
		// visibly disable themselves on it.
		menu.add(new CopyMessageMenuItem(selectedCommit, changed));
		menu.add(new CheckoutMenuItem(repository, selectedCommit, changed));
		menu.add(new TagMenuItem(selectedCommit, changed));
		menu.add(new CompareMenuItem(selectedCommit, changed));
		menu.add(new OpenInBrowserMenuItem(selectedCommit, changed));
		menu.addSeparator();
		menu.add(createOpenTempItem(selectedCommit, repoPath, changed));
		menu.add(createRevertItem(selectedCommit, repoPath, changed));
		return menu;
	}

	/** Returns TRUE if the entry represents a change to the current project entry in this commit. */
	private boolean isProjectChanged(CommitInfo selectedCommit, String relPath) {
		boolean changed = false;
		// Runs on the calling thread while the menu is built; the project counts as changed only
		// when a file name equals relPath exactly.
		StatusReport report = repository.getChangedFiles(selectedCommit.getObjectId().getName(), false);
		for (StatusEntry entry : report.getEntries()) {
			if (entry.getFileName().equals(relPath)) {
				changed = true;
				break;
			}
		}
		return changed;
	}

	/** Returns the menu item that opens a temporary copy of the historical project version. */
	private OpenProjectRevisionAction createOpenTempItem(CommitInfo selectedCommit, String relPath, boolean changed) {
		OpenProjectRevisionAction open =
				new OpenProjectRevisionAction(repository, selectedCommit, relPath);
		// Disabled when the project file is unchanged in the commit, with a tooltip that says why.
		open.setEnabled(changed);
		open.setToolTip(changed
				? "Open a temporary copy of the historical project version"
				: "This project was not changed in this commit");
		return open;
	}

	/** Returns the menu item that reverts the project to the selected commit. */
	private RevertProjectRevisionAction createRevertItem(CommitInfo selectedCommit, String relPath, boolean changed) {
		RevertProjectRevisionAction revert =
				new RevertProjectRevisionAction(repository, selectedCommit, relPath);
		// Same enablement rule as the open item, so revert only acts on commits that touched the
		// project file.
		revert.setEnabled(changed);
		revert.setToolTip(changed
				? "Revert this project to its state at the time of this commit"
				: "This project was not changed in this commit");
		return revert;
	}

	/** Returns the pop-up menu for the file list. */
	private JPopupMenu createFileMenu(StatusEntry fileChange) {
		JPopupMenu menu = new JPopupMenu();
		// Uses the commit selected in the history table, which is the commit whose files are
		// listed.
		CommitInfo commit = commitModel.getCommit(commitTable.getSelectedRow());
		menu.add(new ViewFileRevisionAction(repository, commit, fileChange));
		menu.add(new ExportRevisionAction(repository, commit, fileChange));
		return menu;
	}

	/** Saves the split pane divider positions. */
	public void saveState() {
		Preferences prefs = PreferencesUtil.getPreferences(PREFS_NODE);
		int splitPaneCommitList = splitPane.getDividerLocation(0);
		int splitPaneCommitMsg = splitPane.getDividerLocation(1);
		// Divider positions are stored as decimal strings under fixed keys and read back by
		// restoreState.
		prefs.put("Key_vcLogSplitPaneCommitList", "" + splitPaneCommitList);
		prefs.put("Key_vcLogSplitPaneCommitMsg", "" + splitPaneCommitMsg);
	}

	/** Restores the saved split pane divider positions. */
	public void restoreState() {
		// Updates the split pane divider positions
		Preferences prefs = PreferencesUtil.getPreferences(PREFS_NODE);
		// The defaults 180 and 245 apply when nothing was saved; a stored value that is not an
		// integer makes parseInt throw NumberFormatException.
		int splitPaneCommitList = Integer.parseInt(prefs.get("Key_vcLogSplitPaneCommitList", "180"));
		int splitPaneCommitMsg = Integer.parseInt(prefs.get("Key_vcLogSplitPaneCommitMsg", "245"));
		// Divider 1 is placed before divider 0; revalidate then lays the panes out with both
		// positions.
		splitPane.setDividerLocation(1, splitPaneCommitMsg);
		splitPane.setDividerLocation(0, splitPaneCommitList);
		splitPane.revalidate();
	}

	@Override
	public void viewChanged(ViewEvent<?> event) {
		// Both event kinds trigger the same full reload through refresh, which reopens the
		// repository and reloads commits in the selected scope.
		if (event instanceof ErrorNotice) {
			refresh();
		}
		else if (event instanceof ProjectChangedEvent) {
			refresh();
		}
	}

	/** Table model for displaying commit history. */
	static class CommitTableModel extends AbstractTableModel {
		private static final String[] COLUMN_NAMES = { "Date", "Author", "Commit Message" };
		/**
		 * Holds the list passed to setCommits by reference; appendCommits adds to it in place, so
		 * the list given must be modifiable.
		 */
		private List<CommitInfo> commits = new ArrayList<>();
		/**
		 * Non-null while a load runs, and adds one extra row after the commits that shows this
		 * text.
		 */
		private String loadingMessage;

		CommitTableModel(List<CommitInfo> commits) {
			setCommits(commits);
		}

		void setCommits(List<CommitInfo> commits) {
			// A null list becomes an empty one; setting commits always removes the loading row.
			this.commits = commits != null ? commits : new ArrayList<>();
			this.loadingMessage = null;
			fireTableDataChanged();
		}

		void appendCommits(List<CommitInfo> moreCommits) {
			// An empty page only removes the loading row.
			if (moreCommits.isEmpty()) {
				// Drop the "Loading..." row even if no commits were added
				setLoadingMessage(null);
				return;
			}
			int idx = commits.size();
			commits.addAll(moreCommits);
			this.loadingMessage = null;
			// For example, 200 existing rows plus 150 new ones fire an insert for rows 200 to 349.
			fireTableRowsInserted(idx, idx + moreCommits.size() - 1);
		}

		/**
		 * Keeps the existing commits, so the old rows stay visible above the loading row.
		 */
		void setLoadingMessage(String msg) {
			this.loadingMessage = msg;
			fireTableDataChanged();
		}

		CommitInfo getCommit(int row) {
			// Out-of-range rows, including -1 and the loading row, return null instead of
			// throwing.
			return row >= 0 && row < commits.size() ? commits.get(row) : null;
		}

		int getCommitCount() {
			return commits.size();
		}

		/**
		 * Adds one row when loadingMessage is set: 200 commits while loading give 201 rows.
		 */
		@Override
		public int getRowCount() {
			// Need one extra row for "Loading ..." message
			return loadingMessage != null ? commits.size() + 1 : commits.size();
		}

		@Override
		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMN_NAMES[column];
		}

		@Override
		public Object getValueAt(int row, int col) {
			// If in the middle of loading, always show the "Loading ..." row at the end
			if (row >= commits.size()) {
				// Only the first column of the loading row shows text; the other columns are
				// blank.
				return col == 0 ? loadingMessage : "";
			}

			// Display the appropriate commit information
			CommitInfo commit = commits.get(row);
			return switch (col) {
				case 0 -> commit.formatDate();
				case 1 -> commit.getAuthorName();
				case 2 -> commit.getMessage();
				default -> "";
			};
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

	}

	/** Table model for displaying changed files for a single commit. */
	static class FilesTableModel extends AbstractTableModel {
		private static final String[] COLUMN_NAMES = { "File", "Extension", "Status" };
		/**
		 * Holds the StatusReport's entries list directly, or an empty list.
		 */
		private List<StatusEntry> files = new ArrayList<>();
		private String loadingMessage;

		public FilesTableModel(StatusReport commitItems) {
			setChangeSet(commitItems);
		}

		void setChangeSet(StatusReport commitItems) {
			// A null report, meaning no commit or a failed load, gives an empty table and removes
			// the loading row.
			files = commitItems != null ? commitItems.getEntries() : new ArrayList<>();
			this.loadingMessage = null;
			fireTableDataChanged();
		}

		void setLoadingMessage(String msg) {
			this.loadingMessage = msg;
			// Drops the old file rows, so the loading row is the only row while the changed files
			// load.
			files = new ArrayList<>();
			fireTableDataChanged();
		}

		/**
		 * Exactly one row while loading; otherwise one row per file.
		 */
		@Override
		public int getRowCount() {
			// If loading and currently have no rows, use a single row for message
			return loadingMessage != null && files.isEmpty() ? 1 : files.size();
		}

		@Override
		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMN_NAMES[column];
		}

		@Override
		public Object getValueAt(int row, int col) {
			// If loading and currently have no rows, use the message above
			if (loadingMessage != null && files.isEmpty()) {
				// The loading row puts its message in the File column only.
				return col == 0 ? loadingMessage : "";
			}
			StatusEntry fileChange = files.get(row);
			return switch (col) {
				case 0 -> fileChange.getFileName();
				case 1 -> fileChange.getExtension();
				// The status column shows the label field of the file's status.
				case 2 -> fileChange.getFileStatus().label;
				default -> "";
			};
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		public StatusEntry getFileChange(int row) {
			// Returns null for the loading row or an out-of-range row; the renderer relies on that
			// to skip colouring and icons.
			return row >= 0 && row < files.size() ? files.get(row) : null;
		}
	}

	/** Cell renderer for commit history table cells. */
	public static class CommitCellRenderer extends DefaultTableCellRenderer {
		/**
		 * Left padding of 5 pixels for the text columns.
		 */
		private static final Border PADDED_BORDER = new EmptyBorder(0, 5, 0, 0);

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
													   boolean hasFocus, int row, int col) {
			JLabel c = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			// One renderer label is reused for every cell, so alignment is set in both branches.
			// The date column is centred and keeps the default border; the other columns are
			// left-aligned with padding.
			if (col == 0) {
				c.setHorizontalAlignment(JLabel.CENTER);
			}
			else {
				c.setHorizontalAlignment(JLabel.LEFT);
				c.setBorder(PADDED_BORDER);
			}
			return c;
		}
	}

	/** Base class for rendering Commit File History table entries. **/
	static abstract class FileIconRenderer extends DefaultTableCellRenderer {
		// Reusable set of icons by file extension
		protected static final HashMap<String, Icon> iconCache = new HashMap<>();
		// Border with 5 pixel offset for Files table cells (leaves room for icon)
		protected static final Border ICON_CELL_BORDER = new EmptyBorder(2, 5, 2, 0);
		// Column that holds the icon
		protected int iconColumn;
		// Sets the column that holds the icon
		public FileIconRenderer(int column) {
			iconColumn = column;
		}
		
		/**
		 * Returns the system icon for a file based on its extension, cached per extension.
		 * @param fileChange File change object to generate icon for.
		 * @return Icon for the file, if found.
		 */
		protected Icon getFileIcon(StatusEntry fileChange) {
			// The cache is static and keyed by extension, so all renderers share it, and every
			// file with the same extension gets the first icon found for that extension.
			if (iconCache.containsKey(fileChange.getExtension())) {
				return iconCache.get(fileChange.getExtension());
			}

			// Create an empty file of the same name in the application directory to look up its icon
			File tempDir = ProjectFileIo.getAppDir();
			// The icon comes from the platform for an empty placeholder file with the entry's base
			// name, created in the application directory and deleted after the lookup.
			File tempFile = new File(tempDir.getPath() + "/" + fileChange.getBaseName());
			try {
				// createNewFile returns false when a file of that name already exists; null is
				// then returned and nothing is cached, so the lookup runs again on the next paint.
				if (!tempFile.createNewFile()) {
					// Failed to create file - cannot extract icon
					return null;
				}
				Icon icon = FileSystemView.getFileSystemView().getSystemIcon(tempFile);
				iconCache.put(fileChange.getExtension(), icon);
				tempFile.delete();
				return icon;
			}
			catch (IOException e) {
				// Cannot create file - cannot extract icon
				return null;
			}
		}
	}

	/** Cell renderer for file history table cells. */
	static class FileCellRenderer extends FileIconRenderer {
		public FileCellRenderer() {
			super(0); // Icon is column 0
		}
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
													   boolean hasFocus, int row, int col) {
		// Reads the entry from the model by row; the model supplies null for the loading row.
		FilesTableModel model = (FilesTableModel) table.getModel();
		StatusEntry modItem = model.getFileChange(row);
		JLabel c = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
		c.setHorizontalAlignment(JLabel.LEFT);
		c.setBorder(ICON_CELL_BORDER);
		// Cleared on every call because the label is shared across cells; without this, an icon
		// would carry over into other columns and rows.
		c.setIcon(null);
		if (modItem != null) {
			// Selected rows use white text; other rows use the colour of the file's status.
			c.setForeground(isSelected ? Color.WHITE : modItem.getFileStatus().getColor());
			if (col == iconColumn) {
				c.setIcon(getFileIcon(modItem));
			}
		}
		return c;
	}
	}

}
