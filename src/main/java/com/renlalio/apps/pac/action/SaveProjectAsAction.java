/*
 * Lets the user save the open project under a new file, then compiles and writes it. performAction
 * starts a thread that opens an undo edit and calls performSave. performSave flushes pending view
 * state, calls saveProject (and through it chooseSaveFile) to pick and record a path, reopens the
 * project and hands it to compileAndSave; finishSave then broadcasts the result or shows a
 * warning. The version control flags are set by chooseSaveFile, read by saveProject and cleared at
 * the start of compileAndSave, so they carry one dialog choice to the repository step.
 * saveProjectAs instead writes a copy under a given name and then restores the project's path.
 */
package com.renlalio.apps.pac.action;

import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.apps.ui.ProjectFileChooser;
import com.renlalio.apps.ui.RepoLocationDialog;
import com.renlalio.apps.pac.ui.WindowCache;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.pac.view.ActionEnabler;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.events.ErrorNotice;
import com.renlalio.apps.pac.view.events.ProjectChangedEvent;
import com.renlalio.apps.pac.view.events.StyleEvent;
import com.renlalio.apps.util.AppContext;
import com.renlalio.apps.util.AppDefaults;
import com.renlalio.apps.util.ProjectFileFilter;
import com.renlalio.apps.ui.ProgressTaskRunner;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.apps.pac.util.LinkUtil;
import com.renlalio.apps.pac.desktop.PacDesktop;
import com.renlalio.apps.pac.desktop.dataview2panel.DataViewPanel;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.system.transfer.TransferMode;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import unnamed.CompileResult;
import unnamed.LadderRungOps;
import unnamed.Diagnostics;
import unnamed.ProjectFileIo;
import unnamed.CsvFormats;
import unnamed.TagQueryFacade;
import unnamed.ErrorLogger;
import unnamed.GitRepositories;
import unnamed.ResourceLoader;
import unnamed.RepoLocationOptions;

public class SaveProjectAsAction extends ProjectAction
{
	/**
	 * Created lazily by getInstance; the public two-argument constructor builds further instances
	 * that keep their own copies of the fields below.
	 */
	private static SaveProjectAsAction instance = null;

	public static synchronized SaveProjectAsAction getInstance()
	{
		if (instance == null)
		{
			instance = new SaveProjectAsAction();
		}

		return instance;
	}

	// Boolean to be returned to indicate the save operation was a success
	protected boolean saveSucceeded;
	/**
	 * Set by chooseSaveFile whenever it returns null and cleared at the start of each call, so
	 * callers can tell a cancelled choice from a chosen file.
	 */
	protected boolean saveCancelled;
	/**
	 * These three flags are set by chooseSaveFile when the chosen location lies outside the
	 * repository and read by saveProject to pick the repository step; they are reset at the
	 * start of each chooseSaveFile call and of compileAndSave.
	 */
	protected boolean disableVersionControl;
	protected boolean createRepo;
	protected boolean chooseDifferentLocation;
	/**
	 * Suffix for the failure warning in finishSave; compileAndSave sets it to "" or to ": " plus
	 * the first compile diagnostic's message.
	 */
	protected String errorDetail;

	/**
	 * Used by getInstance; unlike the public constructor it ties enabling to the project being
	 * opened and closed.
	 */
	protected SaveProjectAsAction()
	{
		super(ResourceLoader.getString("apps/uilabels/AdcActions", 
				"SAVE_PROJ_AS_MI"));
		
		// Set the mnemonic
		putValue(Action.MNEMONIC_KEY, new Integer('A'));

		// Enable/disable the menu item based on whether or not the AdcProject is 
		// currently opened
		ActionEnabler.enableBetween(ProjectChangedEvent.Type.OPENED,
				ProjectChangedEvent.Type.CLOSED, 
				this);

		// Disable the menu item until a project is actually opened
		setEnabled(false);
	}

	/**
	 * Skips the ActionEnabler registration and the initial disabling done by the protected
	 * constructor, and calls initializeAction instead.
	 */
	public SaveProjectAsAction(String name, ImageIcon icon) 
	{
		super(name, icon);
		initializeAction();
	}
	
	/**
	 * Returns whether or not a save was performed
	 * 
	 * @return boolean
	 */
	public boolean isSaveSucceeded()
	{
		return saveSucceeded;
	}

	/**
	 * Show a filechooser dialog and have the user choose a filename for
	 * saving the project.  Returns the file they choose, or null (with
	 * saveCancelled=true) if no file was chosen.
	 * @param p  Project to be saved
	 * @param showErrors  If false, a location outside the project's repository
	 *   is rejected with a message and null is returned.  If true, the user
	 *   is asked how to handle such a location.
	 */
	protected File chooseSaveFile(AdcProject p, boolean showErrors)
	{
		boolean vControlled = p.isVersionControlled();
		// Cleared on every call, including the recursive one made when the user picks another
		// location.
		saveCancelled = false;
		disableVersionControl = false;
		createRepo = false;
		chooseDifferentLocation = false;

		File selectedFile = null;


		String curDir = p.getPathName();
		// Cuts the project path back to its directory; the path must contain File.separator, since
		// lastIndexOf returns -1 otherwise and substring(0, -1) throws.
		curDir = curDir.substring(0, curDir.lastIndexOf(File.separator));
		
		// A version controlled project whose directory is outside its repository is closed here,
		// and the chooser starts in the repository instead.
		if(vControlled && !curDir.startsWith(p.getVersionControlPath()))
		{
			p.close();
			curDir = p.getVersionControlPath();
		}
				
		// Create the filter to display the project files
		ProjectFileFilter aprojectFileFilter = new ProjectFileFilter();

		// file chooser properties
		ProjectFileChooser filechooser = new ProjectFileChooser(curDir, 
				ResourceLoader.getResource("apps/images/save.png"));
		filechooser.setFileFilter(aprojectFileFilter);

		File currentFile;
		String curName;

		// If the current project has an associated path and name,
		// use that path
		currentFile = new File(p.getPathName());
		File parentDir = currentFile.getParentFile();
		curName = p.getLastFileName();
		
		// Version controlled projects start in the directory; others preselect their last file
		// name when the project is savable or named other than "No Name", and otherwise start in
		// the project's directory.
		if(vControlled)
		{
			filechooser.setCurrentDirectory(new File(curDir));
		}
		else if (p.isSavable() || !curName.equals("No Name"))
		{
			filechooser.setSelectedFile(new File(parentDir, curName));
		}
		else
		{
			// Otherwise use the project's directory as a default
			filechooser.setCurrentDirectory(parentDir);
		}
		
		// Blocks until the dialog closes; any result other than approve falls through to the
		// cancelled return at the end.
		int userAction = filechooser.showSaveDialog(AppContext.getMainFrame());
		if (userAction == JFileChooser.APPROVE_OPTION)
		{
			File fileChooserSelectedFile = filechooser.getSelectedFile();
			if (fileChooserSelectedFile != null)
			{
				String fcstr = fileChooserSelectedFile.getPath();
				
				// The chosen path must begin with the repository path followed by a separator:
				// with repository C:\repo, C:\repo\plant passes, while C:\repository\plant and
				// C:\repo itself do not.
				if (vControlled && !fcstr.startsWith(p.getVersionControlPath() + File.separator) )
				{
					// With showErrors false nothing about version control changes; the user must
					// start the save again.
					if(!showErrors)
					{
						String msg = "The selected save location is not inside the project's repository at:" +
							"\n  " + p.getVersionControlPath() +
							"\n\n" + "Please select a new location, change the repository path," +
							"\n" + "or disable version control and save again.";
						JOptionPane.showMessageDialog(AppContext.getMainFrame(), 
							msg, "Project Save Failed", JOptionPane.ERROR_MESSAGE);
						saveCancelled = true;
						return null;
					}
					else if (GitRepositories.isRepository(fcstr))
					{
						// they've selected a valid, but different repository
						// we'll just use the location they've given here to 
						// construct a new path
						chooseDifferentLocation = true;
					}
					else
					{
						// they've selected a folder that is not a repository and isn't 
						// inside a repository
						// We'll ask them to actually create a repository, we'll create 
						// one automatically if we have to, or we'll disable version control
						// on this project entirely.
						boolean canBeRepo = GitRepositories.isValidLocation(fileChooserSelectedFile.getParentFile());

						boolean ask = AppDefaults.isUseDefaultRepoChoice();
						int defVal = AppDefaults.getDefaultRepoChoice();
						
						// The dialog appears when no default choice is in use, when the default is
						// to create a repository but the parent cannot hold one, or when the
						// default is to choose a different location; otherwise the default is
						// applied below without asking.
						if(!ask ||
							(ask && defVal == RepoLocationOptions.Choice.CREATE_REPO.getCode() && !canBeRepo) ||
							(ask && defVal == RepoLocationOptions.Choice.CHOOSE_DIFF_LOC.getCode()))
						{
							RepoLocationDialog dlg = new RepoLocationDialog(AppContext.getMainFrame(),
								defVal, canBeRepo);

							dlg.setVisible(true);
							int result = dlg.getResult();
							
							// A result of -1 is treated as cancel.
							if(result == -1)
							{
								saveCancelled = true;
								return null;
							}
							else if(result == RepoLocationDialog.CHOOSE_OTHER)
							{
								// Starts the whole choice over; the nested call's file or null
								// becomes this call's result.
								return chooseSaveFile(p, showErrors);
							}
							else if(result == RepoLocationDialog.DISABLE_VC)
							{
								disableVersionControl = true;
							}
							else if(result == RepoLocationDialog.MK_REPO)
							{
								createRepo = true;
							}
						}
						else if (ask)
						{
							if (defVal == RepoLocationOptions.Choice.CREATE_REPO.getCode())
							{
								createRepo = true;
							}
							else if (defVal == RepoLocationOptions.Choice.DISABLE_VC.getCode())
							{
								disableVersionControl = true;
							}
						}
					}
				}

				// Find the extension
				int extStartIndex = fcstr.lastIndexOf(".");
				// With no dot the extension is empty and the whole path is the stem.
				if (extStartIndex < 0)
				{
					extStartIndex = fcstr.length();
				}

				// Check if it is right
				String fext = fcstr.substring(extStartIndex).toLowerCase();
				// fext2 is the stem before the last dot, replaced by the full path when .adpro
				// must be appended, so the .adhmi name always follows the project name; e.g.
				// plant.ADPRO becomes plant.adpro, plant becomes plant.adpro, plant.v2 becomes
				// plant.v2.adpro with plant.v2.adhmi.
				String fext2 = fcstr.substring(0, extStartIndex);
				String fileName;

				if (fext.equals(".adpro"))
				{
					fileName = fext2 + fext;  // correct extension.
				}
				else 
				{ 
					// incorrect extension, add it.
					fext2 = fcstr;
					fileName = fcstr;
					fileName += ".adpro";
				}

				// Open the selected file 
				selectedFile = new File(fileName);
				
				// The companion .adhmi file with the same stem is checked too, so the overwrite
				// prompt covers both files.
				File hmiFile = new File(fext2 + ".adhmi");
				
				boolean projExists = selectedFile.exists();
				boolean hmiExists = hmiFile.exists();

				// Get the leaf file names
				String projFileName = selectedFile.getName();
				String hmiFileName = hmiFile.getName();

				// Confirm that the user is willing to overwrite whatever
				// files may already exist
				if (!projExists && !hmiExists)
				{
					// When neither file exists no confirmation is asked.
					return selectedFile;
				}
				
				// Names whichever of the two files exist; the resource string supplies the
				// surrounding message text.
				String overwriteFilenameString = "";
				if (projExists && hmiExists)
				{
					overwriteFilenameString = projFileName + "' and '" + hmiFileName;
				}
				else if (projExists)
				{
					overwriteFilenameString = projFileName;
				}
				else // hmiExists
				{
					overwriteFilenameString = hmiFileName;
				}
				String overwriteMessage = 
					ResourceLoader.formatString("apps/uilabels/AdcActionMessages",
						"CONFIRM_PROJ_SAVE_AS", overwriteFilenameString);
				// The title uses the leaf name of the stem, without an extension.
				String overwriteTitle = 
					ResourceLoader.formatString("apps/uilabels/AdcActionMessages",
						"PROJ_SAVE_AS", new File(fext2).getName());

				int confirmAction = ErrorDialogs.showConfirmDialog(AppContext.getMainFrame(),
						overwriteMessage, overwriteTitle,
						JOptionPane.YES_NO_OPTION);

				// Answering No falls through to the cancelled return below.
				if (confirmAction == JOptionPane.YES_OPTION)
				{
					return selectedFile;
				}
			}
		}

		// Reached on a closed or cancelled chooser, a null selection and a declined overwrite.
		saveCancelled = true;
		return null;
	}

	/**
	 * Ask the user for a file to save the project to and store it in the
	 * project.  Returns true if a file was chosen, false if they cancelled.
	 */
	protected boolean saveProject(AdcProject project)
	{
		// With showErrors false, a location outside the repository is rejected instead of offering
		// the repository dialog.
		return saveProject(project, false);
	}
	
	/**
	 * Ask the user for a file to save the project to and store it in the
	 * project.  Returns true if a file was chosen, false if they cancelled.
	 */
	protected boolean saveProject(AdcProject project, boolean showErrors)
	{
		File saveFile = chooseSaveFile(project, showErrors);

		// Only a chosen file changes the project: the path and name are stored before any compile,
		// and the repository steps below use the file's parent directory.
		if (saveFile != null)
		{
			// Store the current directory in app defaults for future
			// sessions
			AppDefaults.setLastSaveDirectory(saveFile.getParent());
			
			// Store the new path name and file name
			project.setPathName(saveFile.getPath());
			project.setLastFileName(saveFile.getName());
			
			// At most one flag is acted on, in this order; a repository error shows the error
			// dialog, turns version control off and posts an ErrorNotice, and the method still
			// returns true.
			if(disableVersionControl)
			{
				project.setVersionControlled(false);
				EventBus.fire(
					new ErrorNotice("Disable Repo on Save", 
					ErrorNotice.NoticeLevel.UPDATED));
			}
			else if (chooseDifferentLocation)
			{
				try
				{
					project.setVersionControlPath(GitRepositories.openRepository(saveFile.getParent()).getPath());
				}
				catch(GitRepositories.RepositoryException exc)
				{
					GitRepositories.showErrorDialog(AppContext.getMainFrame(), exc);
					project.setVersionControlled(false);
					EventBus.fire(
						new ErrorNotice("Disable Repo due to Error", 
							ErrorNotice.NoticeLevel.UPDATED));
				}
			}
			else if(createRepo)
			{
				try
				{
					project.setVersionControlPath(GitRepositories.createRepository(saveFile.getParent()).getPath());
				}
				catch(GitRepositories.RepositoryException ex)
				{
					project.setVersionControlled(false);
					GitRepositories.showErrorDialog(AppContext.getMainFrame(), ex);
					EventBus.fire(
						new ErrorNotice("Disable Repo due to Error", 
						ErrorNotice.NoticeLevel.UPDATED));
				}
			}
			
			// True means a path was stored, not that anything was written; writing happens in
			// compileAndSave.
			return true;
		}
		return false;
	}

	/**
	 * Save the project using a new name, but do not actually change the
	 * project name in the process.
	 * @param filename  new file name to use (without trailing .adpro)
	 */
	public void saveProjectAs(String filename)
	{
		String origProjectName;
		// Works on the project from PacUtils.getProject rather than a parameter.
		AdcProject aprj = PacUtils.getProject();
		File newFile = null;

		// Attach the project name with '.adpro'.
		origProjectName = aprj.getPathName();
		// .adpro is appended unconditionally, so a name already ending in .adpro would give
		// plant.adpro.adpro.
		newFile = new File(filename + ".adpro");
		aprj.setPathName(newFile.getPath());

		// Temporarily set the DataView2 UserMemory preferences into the project, so
		// that the information gets saved at file save time.
		DataViewPanel dvp = (DataViewPanel) DataViewPanel.getPanel();
		aprj.setDataView2Data(dvp.getDataView2Data());

		// Temporarily add a transfer directory to the project for the save.
		File saveTempFileDir = ProjectFileIo.tempDir();
		aprj.setTempXferDirName(saveTempFileDir.getPath());

		// The finally block undoes every temporary change even if saving throws, so afterwards the
		// project has its original path and no DataView2 data or transfer directory.
		try
		{
			// Save the project to the file system.
			CsvFormats csv = new CsvFormats();
			int result = csv.saveProject(aprj);

			// CSV files are exported only when saveProject returns 0, and while the temporary path
			// is set, so their names follow the new file name.
			if(result == 0)
			{
				exportCsvFiles(aprj);
			}
		}
		finally
		{
			// Get rid of the temporary directory.
			ProjectFileIo.deleteDirectory(saveTempFileDir);

			// Remove the temporary pointer back to the transfer directory.
			aprj.setTempXferDirName(null);
			
			// Remove the temporary pointer to the DataView2 UserMemory data
			aprj.setDataView2Data(null);

			// restore previous file name.
			aprj.setPathName(origProjectName);
		}
	}

	
	/**
	 * Compiles project and saves to file on disk.  Returns null if the
	 * compile was cancelled.
	 */
	protected Boolean compileAndSave(AdcProject project)
	{
		// All per-save state is reset here, after saveProject has already consumed the version
		// control flags.
		saveSucceeded = false;
		disableVersionControl = false;
		createRepo = false;
		chooseDifferentLocation = false;
		errorDetail = "";
		
		CsvFormats csvf = new CsvFormats();

		try
		{
			// The compile step is skipped entirely when the runtime state is 2, and the save
			// proceeds directly.
			if (LinkUtil.getRuntimeState() != 2)
			{
				CompileResult result = 
					new CsvFormats().validate(project, TransferMode.DEBUG);

				// if the result is null, the user cancelled the prompt by
				// clicking 'Cancel'
				if(result == null)
				{
					UndoManager.cancelEdit();
					return null;
				}
				
				// On a compile error the pending undo edit is cancelled, ": " plus the first
				// diagnostic's message is kept for finishSave, and nothing is written.
				if (result.getErrorCount() != 0) // fail --> display something
				{
					Diagnostics diagnostic = null;

					// If errors are counted but getFirstError returns null, the code falls through
					// and saves without calling PostCompileAction.
					if ((diagnostic = result.getFirstError()) != null)
					{
						UndoManager.cancelEdit();

						errorDetail = ": " + diagnostic.getMessage();
						return false;
					}
				} else {
					PostCompileAction.getInstance().projectCompiled(project);
				}
			}
			// Closes the undo edit opened by compileProject; reached when the compile succeeded or
			// was skipped.
			UndoManager.endEdit();

			// Temporarily store the DataView2 UserMemory data in the project
			// so that it is saved with it.
			DataViewPanel dvp = (DataViewPanel) DataViewPanel.getPanel();
			project.setDataView2Data(dvp.getDataView2Data());

			// Any result other than 0 leaves saveSucceeded false and the DataView2 panel unaware
			// of a save.
			int result = csvf.saveProject(project);

			if(result == 0)
			{
				// Tell the DataView2 panel that the data has been saved.
				dvp.dataSaved();
	
				// Set boolean marker to indicate save succeeded.
				saveSucceeded = true;
	
				PacUtils.markProjectSaved();

				// Create the CSV if the AdPac Preference Setting is set to do so.
				if (AppDefaults.isAutoExportCsv())
				{
					exportCsvFiles(project);
				}
			}

			// temporarily remove the DataView2 UserMemory data
			project.setDataView2Data(null);
		}
		catch (Exception ex)
		{
			// Any exception is logged and reported here; the method still returns saveSucceeded,
			// which is already true if the failure came after a successful write, for example
			// during CSV export.
			ErrorLogger.log(ex);
			String msg = ResourceLoader.formatString("apps/uilabels/AdcActionMessages", 
				"PRJ_NOT_SAVED", project.getPathName());

			ErrorDialogs.showError(AppContext.getMainFrame(), msg, 
				ResourceLoader.getString("apps/uilabels/AdcActionMessages", 
				"NOT_SAVED"));
		}

		// True when written, false when not written or stopped by a compile error; null comes only
		// from the cancelled compile prompt.
		return saveSucceeded;
	}

	/**
	 * This is where the work of this menu item is performed
	 */
	@Override
	public void performAction(final ActionEvent event)
	{
		// The work runs on a new thread rather than the caller's.
		new Thread()
		{
			@Override
			public void run()
			{
				compileProject(event);
			}
		}.start();
	}

	public void compileProject(ActionEvent event)
	{
		// Opens the undo edit that compileAndSave either ends or cancels.
		UndoManager.startEdit("Compile Project");
		performSave(event, true);
	}

	/**
	 * This is the helper method that compiles and saves the AdcProject
	 * 
	 * @param event
	 * @param operationCanFail  whether to show a progress dialog while saving
	 */
	public void performSave(ActionEvent event, boolean operationCanFail)
	{
		AdcProject project = PacUtils.getProject();
		// Locking the project serializes saves of the same project; the nested call made through
		// compileProject below runs on the same thread, and Java monitors are reentrant.
		synchronized (project)
		{
			Component src = (Component)(event.getSource());

			ProgressTaskRunner runner = null;
			
			if(operationCanFail)
			{
				runner = 
					ProgressTaskRunner.show(
						(Window) SwingUtilities.getRoot(src),
						"Saving project...", false);
			}

			// Reset the boolean for returning if the save was successful
			saveSucceeded = false;

			// Store any pending data in the current active view
			PacDesktop aim = PacDesktop.getInstance();
			WindowCache wincache = aim.getWindowCache();

			// Stores pending view state before the project is written.
			if (wincache != null)
			{
				wincache.saveState();
			}

			// Notify the active component's focus listeners that it lost focus
			JComponent comp = aim.getActiveComponent();
			// Focus listeners of the active component are sent a focusLost by hand, so they see a
			// focus loss before the save as if focus had moved away.
			if ( comp != null )
			{
				FocusListener[] listeners = comp.getListeners(FocusListener.class);
				FocusEvent fe = new FocusEvent( comp, 0 );
				for ( int x = 0; x < listeners.length; x++ )
				{
					listeners[x].focusLost( fe );
				}
			}

			// Store the current project name for later use
			String oldProjPath = project.getPathName();
			String newProjPath = "";
			File oldProjFile = new File(oldProjPath);
			File newProjFile = null;

			if (saveProject(project, true))
			{

				// Store the current project name for later use
				newProjPath = project.getPathName();
				newProjFile = new File(newProjPath);
				// The project is closed only when the path changed, then opened at the current
				// path; open returning false leads to the error branch.
				if(!newProjFile.equals(oldProjFile))
				{
					project.close();
				}

				// open() makes the file when there is none; a save that does not happen takes it
				// away again.
				boolean fileIsNew = !newProjFile.exists();
				boolean projectIsOpen = project.open(); // Might already be open
				if (projectIsOpen)
				{
					// The progress dialog is hidden before compiling, which may show its own
					// prompt.
					ProgressTaskRunner.hideCurrent();

					String actionCommand = event.getActionCommand();

					Boolean saveResult = compileAndSave(project);
					if (saveResult != null) // null: compile was cancelled
					{
						finishSave(comp, project, actionCommand, saveResult); 
					}
					if (fileIsNew && !Boolean.TRUE.equals(saveResult))
					{
						project.close();
						newProjFile.delete();
					}
				}
				else
				{ // Issue a dialog telling the user that the file couldn't be saved
					// On a failed open the old path is restored and reopened, then compileProject
					// runs again, starting a new undo edit and a new performSave that asks for a
					// location again.
					String msg = ResourceLoader.formatString("apps/uilabels/AdcActions",
						"CANNOT_SAVE", newProjPath);
					
					ErrorDialogs.showMessage(AppContext.getMainFrame(), msg, "Error");

					// Use the old project file name in the future
					project.setPathName(oldProjPath);
					project.open();

					// Execute a compile (which also ends up doing a save)
					UndoManager.endEdit();
					compileProject(event);
				}
			}
			else
			{
				// A cancelled choice ends the undo step the save opened and returns focus to the
				// component that was active.
				UndoManager.endEdit();
				if (comp != null)
				{
					comp.requestFocus();
				}
			}

			// Reached on every path through the lock; runner is null when operationCanFail was
			// false.
			ProgressTaskRunner.dispose(runner);
		}
	}

	/**
	 * Called only with a definite result; a cancelled compile never reaches it.
	 */
	protected void finishSave(JComponent comp, AdcProject project, String actionCommand, boolean saveResult)
	{
		// RENAMED is fired before SAVED, and a project that was not yet savable is initialized
		// once before being marked savable.
		if (saveResult)
		{
			// Broadcast in the ProjectChangedEvent regarding the recent save
			EventBus.fire(
				new ProjectChangedEvent(
				project,
				ProjectChangedEvent.Type.RENAMED));

			if (!project.isSavable())
			{
				CsvFormats csv = new CsvFormats();
				csv.initializeProject(project);
			}
			project.setSavable(true);

			if (comp != null)
			{
				comp.requestFocus();
			}

			// Clear out the dirty flags
			LadderRungOps.clearProjectDirtyFlags(project, false);

			// The validated style event goes to the current task from PacUtils, not to the
			// project.
			AdcTask task = PacUtils.getTask();

			EventBus.fire(
				new ProjectChangedEvent(
				project,
				ProjectChangedEvent.Type.SAVED));

			EventBus.fire(
				new StyleEvent(task, StyleEvent.Kind.VALIDATED));
		}
		else
		{
			// errorDetail is "" unless compileAndSave stopped on a compile error, so only then
			// does the warning end with that error's message.
			String cannotSaveMsg =
					ResourceLoader.formatString(
					"apps/uilabels/AdcActionMessages",
					"PRJ_NOT_SAVED",
					project.getPathName()) + errorDetail;

			String cannotSaveTitle =
					ResourceLoader.getString(
					"apps/uilabels/AdcActionMessages",
					"NOT_SAVED");

			ErrorDialogs.showWarning(
					AppContext.getMainFrame(),
					cannotSaveMsg,
					cannotSaveTitle);
		}
	}
	
	 /**
	  * Removes a trailing .adpro from the project path to build two names, e.g. C:\p\plant.adpro
	  * gives C:\p\plant_Basic.csv and C:\p\plant_Extended.csv, and passes each with its CSV format
	  * to TagQueryFacade.countMatchingTags.
	  */
	 private void exportCsvFiles(AdcProject p) 
	 {
			String coreFileName = p.getPathName().replaceAll(".adpro$", "");
			String basicCsvFilename = coreFileName + "_Basic.csv";
			String extendedCsvFilename = coreFileName + "_Extended.csv";
			
			TagQueryFacade tq = new TagQueryFacade();
			tq.countMatchingTags(p, basicCsvFilename, CsvFormats.CsvFormat.csvFileBasic, 0, false); 
			tq.countMatchingTags(p, extendedCsvFilename, CsvFormats.CsvFormat.csvFileExtended, 0, false);
	 }
}
