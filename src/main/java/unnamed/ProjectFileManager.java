/*
 * Reads, writes, packages and opens project files, project analogies and related HMI data, working
 * through a per-project temporary directory that holds the unpacked files. Opening runs
 * unlockProjectFile to log in and decrypt when needed, then unpackProjectArchive to extract and
 * normalize the files to "program.*", then loadLoginProject to read the version properties and the
 * project, and finally openProjectFromPath and openProject to finish setup and remove the temp
 * files. Saving writes program.prj into the project's temp directory before ProjectSaver packages
 * it. Most entry points suspend undo processing for the whole operation and resume it in a finally
 * block. The global project version set through AdcSystem is shared state: it is set before a load
 * and reset to null afterwards. Two nested abstract classes handle CPU reconnection retries and
 * CPU connect tasks.
 */
package unnamed;

import com.renlalio.apps.pac.action.ProjectActions;
import com.renlalio.apps.pac.desktop.dataview2panel.DataView;
import com.renlalio.apps.pac.desktop.htmleditor.HtmlEditor;
import com.renlalio.apps.pac.plc.PlcConnectorBase;
import com.renlalio.apps.pac.ui.LoginDialog;
import com.renlalio.apps.pac.util.LinkUtil;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents.ErrorNotice;
import com.renlalio.apps.pac.view.events.ProjectChangedEvent;
import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.apps.ui.ProgressTaskRunner;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.apps.util.AppContext;
import com.renlalio.apps.util.AppDefaults;
import com.renlalio.comm.data.CommMessage;
import com.renlalio.comm.data.CommResult;
import com.renlalio.comm.data.PackageEntry;
import com.renlalio.common.model.ftp.AdcVersionId;
import com.renlalio.common.model.ftp.FtpConnection;
import com.renlalio.common.model.hmi.HMIDataManager;
import com.renlalio.common.model.hmi.HMIImportData;
import com.renlalio.common.model.plc.AdcConfigurableModule;
import com.renlalio.common.model.plc.AdcCpuModule;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.project.AdcProjectSecurity;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.ProjectAnalogy;
import com.renlalio.common.model.project.TaskLibrary.TaskGroup;
import com.renlalio.common.model.security.AdcUserAccountList;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.system.TransferSettings.TransferMode;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagList;
import com.renlalio.common.model.udi.UDIDefinition;
import com.renlalio.data.UserAccount;
import com.renlalio.data.UserAccountList;

import unnamed.ProfileIO.FileKind;
import unnamed.SpreadsheetFilters.CsvFormat;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.security.auth.login.LoginException;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Used to read and write project files on disk.
 */
public class ProjectFileManager {
   /**
    * Each directory name starts with the platform separator, so it can be appended directly to a
    * directory path string; new File(parent, taskDirName) also resolves it as a child of that
    * parent.
    */
   public static final String taskDirName = File.separator + "task";
   public static final String subtaskDirName = File.separator + "subtask";
   public static final String interTaskDirName = File.separator + "inttask";
   public static final String imdTaskDirName = File.separator + "imdtask";
   public static final String pidTaskDirName = File.separator + "pidtask";
   public static final String udiDirName = File.separator + "udi";
   public static final String stageDirName = File.separator + "stage";
   public static final String sramDirName = File.separator + "sram";
   public static final String bitHistogramDirName = File.separator + "BitHistogram";
   public static final String wordHistogramDirName = File.separator + "WordHistogram";

   /**
    * Pattern for timestamps: two-digit month, day, four-digit year, 24-hour time with seconds, and
    * the time zone abbreviation.
    */
   public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");

   /**
    * Returns the directory for the temporary folder for
    * use with open or or saved projects. If an
    * existing directory is returned, the call to
    * this method should be synchronized on the project.
    */
   static public synchronized File getTempProjDir(AdcProject proj, boolean create) {
      // The method is static synchronized, so calls lock on the class; the first call for a
      // project picks a fresh directory and records its path on the project, and later calls reuse
      // that recorded path.
      File dir = null;

      String tmpDirName = proj.getTempProjDirName();
      if(tmpDirName == null) {
         // Create something that will hopefully be unique
         dir = ProjectFileIo.tempDir();
         proj.setTempProjDirName(dir.getPath());
      } else {
         dir = new File(tmpDirName);
      }
      // With create false the returned File may not exist yet; with create true a null return
      // means mkdirs failed and the error was logged.
      if (create) {
         if(!dir.isDirectory()) {
            if(!dir.mkdirs()) {
               ErrorLogger.log(ErrorLogger.ERROR,"Cannot create " + dir);
               return null;
            }
         }
      }
      return dir;
   }

   /**
    * Clear the temporary directory of the given project.
    */
   public int clearTempDir(AdcProject proj) {
      // Clearing the recorded name means the next getTempProjDir call picks a brand-new directory
      // rather than reusing the deleted one; the method always returns 0.
      String tmpDirName = proj.getTempProjDirName();
      if(tmpDirName != null) {
         ProjectFileIo.deleteTree(tmpDirName);
         proj.setTempProjDirName(null);
      }
      return 0;
   }

   public int backupProject(AdcProject project) {
      // A backup is made at most once per project, because the flag is set only after a successful
      // copy; if backups are disabled nothing is copied and 0 is returned.
      if(! AppDefaults.isBackupEnabled() || project.hasBeenBackedUp()) {
         return 0;
      }
      String srcFile = project.getPathName();
      if(!(new File(srcFile)).exists()) {
         return 0;
      }
      // For example, a project file named "plant.adpro" is copied to "plant.backup.adpro" inside
      // the configured backup directory.
      String backupPathName = project.getFileName();
      backupPathName = backupPathName.replace(".adpro", ".backup.adpro");
      backupPathName = AppDefaults.getBackupDir() + File.separator + backupPathName;
      // The copy status is returned unchanged, so a non-zero value means the copy failed and the
      // project stays unmarked and will be retried next time.
      int bStatus = ProjectFileIo.copyFile(srcFile, backupPathName);
      if(bStatus == 0) {
         project.setBackedUp(true);
      }
      return bStatus;   
   }
   
   /**
    * Restores the un-saved changes for the given project from a backup, if it exists.
    */
   public int restoreFromTempBackup(AdcProject project){
      // The backup name is built from the temp directory property, the project's hash code and
      // fixed markers; with a temp directory of "/tmp/" and a hash code of 12345 it is
      // "/tmp/$adc12345prj$".
      String savename = System.getProperty("java.io.tmpdir")+"$adc" + project.hashCode() + "prj" +"$";
      File backFile = new File(savename);
      // Having no backup is not an error: 0 is returned both here and after a successful copy, and
      // 1 only when the copy fails.
      if(!backFile.exists())
         return 0;
      //Copy back project file      
      if(ProjectFileIo.copyFile(savename, project.getPathName())==0){
         ProjectFileIo.deleteTree(savename);
         return 0;
      }else {
         return 1;
      }
   }
   
   public int writeProgramFile(AdcProject project) {
      // Creates the temp directory on demand, so the file is always written into the project's own
      // temp area that ProjectSaver later packages.
      File tmpProjDir = getTempProjDir(project, true);
      File dataFile = new File(tmpProjDir, "program.prj");
      // An old program.prj is removed first; if it cannot be deleted the save stops with status 1
      // rather than writing over it.
      if(dataFile.exists() && ! dataFile.delete()) {
         ErrorLogger.log(ErrorLogger.ERROR, "Cannot delete " + dataFile);
         return 1;
      }
      return saveProjectFile(project, dataFile.getPath());
   }

   /**
    * Saves a project.
    * @return 0=success  1=failure
    */
   public int saveProject(AdcProject project) {
      int status = 0;
      // The security check runs before undo is suspended, so a rejected save needs no resume call.
      if(!validateProjectSecurity(project)){
         return 1;
      }
      try{
         // Undo stays suspended for both the write and the packaging step; the early return of 1
         // still passes through the finally block, so undo is always resumed.
         UndoManager.suspend();
         status = writeProgramFile(project);
         if(status != 0) {
            return 1;
         }
         // The UDIs go to program.udi beside it; a failure there is logged and the rest of the
         // project is still written.
         new UdiFileManager().saveProject(project);
         // ProjectSaver runs only after program.prj has been written successfully to the temp
         // directory.
         ProjectSaver saver = new ProjectSaver();
         status = saver.save(project);
      }finally{
         UndoManager.resume();
      }
      return status;
   }

   /**
    * Shows an error dialog and returns false when the user account configuration or its recovery
    * setting is invalid; account validity is checked first, so at most one dialog is shown per
    * call.
    */
   private boolean validateProjectSecurity(AdcProject project){
      if(!project.isUserAccountsValid()){
         // The four message parts are joined inside html tags so the dialog renders any markup in
         // the resource strings.
         StringBuffer msgBuff = new StringBuffer("<html>");
         msgBuff.append(ResourceLoader.getString("apps/uilabels/AdcActionMessages", "INVALID_PROJ_SEC_1"));
         msgBuff.append(ResourceLoader.getString("apps/uilabels/AdcActionMessages", "INVALID_PROJ_SEC_2"));
         msgBuff.append(ResourceLoader.getString("apps/uilabels/AdcActionMessages", "INVALID_PROJ_SEC_3"));
         msgBuff.append(ResourceLoader.getString("apps/uilabels/AdcActionMessages", "INVALID_PROJ_SEC_4"));
         msgBuff.append("</html>");
         ErrorDialogs.showError(AppContext.getMainFrame(),msgBuff.toString(), "Invalid Project Security Configuration");
         return false;
      }else if(!project.isUserAccountRecoveryValid()){
         StringBuffer msgBuff = new StringBuffer("<html>");
         msgBuff.append(ResourceLoader.getString("apps/uilabels/AdcActionMessages", "INVALID_PROJ_RECOVERY_1"));
         msgBuff.append(ResourceLoader.getString("apps/uilabels/AdcActionMessages", "INVALID_PROJ_RECOVERY_2"));
         msgBuff.append(ResourceLoader.getString("apps/uilabels/AdcActionMessages", "INVALID_PROJ_RECOVERY_3"));
         msgBuff.append(ResourceLoader.getString("apps/uilabels/AdcActionMessages", "INVALID_PROJ_RECOVERY_4"));
         msgBuff.append("</html>");
         ErrorDialogs.showError(AppContext.getMainFrame(),msgBuff.toString(), "Invalid Project Security Configuration");
         return false;         
      }
      return true;
   }
   
   /**
    * Transfers the given project to the current target.
    */
   public int transferProject(AdcProject project) {
      int status = 0;
      // The transfer status is returned as is; undo processing is resumed even if the transfer
      // throws.
      try{
         UndoManager.suspend();  // suspend undo processing
         ProjectTransfer transfer = new ProjectTransfer();
         status = transfer.transfer(project);
      }finally{
         UndoManager.resume();  // resume undo processing
      }
      return status;
   }



   /**
    * Retrieves the hmi project information in the given path.
    *
    * @param hmiProjPath The path of the hmi retrieve from.
    * @return CommResult The result of the retrieve operation.
    */
   public CommResult readHmiImportData(String hmiProjPath){
      // The result is returned from inside the try, and the finally block still resumes undo
      // before the caller receives it.
      try{
         UndoManager.suspend();
         ProjectTransfer projectTransfer = new ProjectTransfer();
         return projectTransfer.readHmiImportData(hmiProjPath);
      }finally{
         UndoManager.resume(); // resume undo processing
      }
   }
   /**
    * Loads a project from the given project file, logging in first if
    * the file is encrypted, and unpacks it to a temp location.
    */
   protected Map.Entry<AdcProject,UserAccountList> loadLoginProject(String fileName,Properties props) throws LoginException{
      // The returned entry always holds a project and an account list, either of which may be
      // null: a null project with a null list means the login returned no user or loading failed,
      // and a non-null list means the file was encrypted and a user logged in.
      UserAccountList accountList = null;
      File profFile = null;
      AdcProject project = null;
      String tmpDirName = null;
      try{
         File file = new File(fileName);
         Map.Entry<File,UserAccountList> entry = unlockProjectFile(file);
         // A null entry from unlockProjectFile means no user is logged in, so nothing is unpacked
         // and the method falls through to return a null project.
         if(entry!=null){
            profFile = entry.getKey();
            accountList = entry.getValue();
            tmpDirName = ProjectFileIo.tempDir().getPath();
            // The unpacked files are read from tmpDirName itself; the path returned by
            // unpackProjectArchive is only used to tell success from failure.
            if(unpackProjectArchive(profFile.getPath(), tmpDirName)!=null){
               // Read version information
               File verFile = new File(tmpDirName,"program.pld");
               try(FileInputStream inStream = new FileInputStream(verFile))
               {
                  // The caller's Properties object is filled here, so openProjectFromPath can pass
                  // the same version properties on to ProjectOpener.
                  props.loadFromXML(inStream);
               }
               // The global project version must be set before loadProject so that the data file
               // is read against the version it was saved with.
               AdcSystem.setProjectVersion(new AdcVersionId(props.getProperty("PROJ_VER")));
   
               File dataFile = new File(tmpDirName,"program.prj"); 
               ProjectStore store = new ProjectStore();
               project = store.loadProject(dataFile.getPath());
               if(project != null) {
                  // The unpacked folder is the project's until the open is done, so its UDIs are
                  // read from there and openProjectFromPath deletes it.
                  project.setTempProjDirName(tmpDirName);
                  new UdiFileManager().loadUdis(project);
                  project.setPathName(fileName);
                  project.setLastModifyTime(new Date(file.lastModified()));
               } else {
                  ProjectFileIo.deleteTree(tmpDirName);
               }
            }
         }
      }catch(SecurityException | LoginException e){
         throw e;
      }catch(Exception ex) {
         ErrorLogger.logException(ex);
         if(project == null && tmpDirName != null) {
            ProjectFileIo.deleteTree(tmpDirName);
         }
      }finally{
         // Only an encrypted file produces an account list, and in that case profFile is the
         // decrypted temporary copy, so it is deleted; for a plain file profFile is the user's
         // original file and is left alone.
         if (accountList != null) {
            ProjectFileIo.deleteFile(profFile); // decrypted file no longer needed
         }
      }
      return new AbstractMap.SimpleEntry<>(project,accountList);
   }

   /**
    * Extracts the given HMI file to a new temp location and
    * loads its version information. Returns the temp location.
    */
   protected String loadProjectProperties(String fileName,Properties props) {
      // The temp directory path is returned even when decryption or reading fails, so the caller
      // owns deleting it.
      String tmpDirName = ProjectFileIo.tempDir().getPath();
      try {
         if (decryptHmiFile(fileName, tmpDirName)) {
            // Read version information
            File verFile = new File(tmpDirName,"program.pld"); 
            try(FileInputStream inStream = new FileInputStream(verFile))
            {
               props.loadFromXML(inStream);
            }
         }
      }catch(SecurityException se){
         throw se;
      }catch(Exception ex) {
         ErrorLogger.logException(ex);
      }
      return tmpDirName;
   }

   /**
    * Opens a Project from disk.
    * @param fileName String
    */
   public AdcProject openProjectFromPath(String fileName, boolean provision, boolean quietMode) {
      AdcProject openedProj = null;
      // The temp directory name is captured before ProjectOpener runs so the finally block can
      // delete it whatever happens.
      String tmpDirName = null;
      UserAccountList accountList = null;
      try {
         UndoManager.suspend();
         Properties props = new Properties();
         Map.Entry<AdcProject,UserAccountList> entry = loadLoginProject(fileName,props);
         AdcProject project = entry.getKey();
         accountList = entry.getValue();
         tmpDirName = project==null ? null : project.getTempProjDirName();
         ProjectOpener projectOpener = new ProjectOpener();
         // ProjectOpener receives the same Properties that loadLoginProject filled from
         // program.pld.
         openedProj = projectOpener.openProject(project,fileName,props,provision,quietMode);
         if(openedProj != null){
            // The temp directory is deleted in the finally block below, so the opened project must
            // not keep pointing at it.
            openedProj.setTempProjDirName(null);
            if(accountList != null){
               UserAccountList projAccountList = openedProj.getUserAccountList();
               // After an encrypted open, the project's own account list takes the logged-in user
               // found by matching the account list recovered at login.
               projAccountList.setCurrentStates(projAccountList.getUserAccount(accountList.getCurrentUser()), accountList);
               openedProj.setSecurityContext(new AdcProjectSecurity());
            }
         }
      } catch(LoginException le){
         //Do nothing, let caller know null means reset.
      }finally {
         if(tmpDirName!=null) {
            ProjectFileIo.deleteTree(tmpDirName);
         }
         // The global project version is reset so later operations do not keep reading with this
         // file's version.
         AdcSystem.setProjectVersion((AdcVersionId)null);
         UndoManager.resume();
      }
      return(openedProj);
   }

   /**
    * Reads the tag list stored in the given file
    * and returns it.
    * @return AdcTagList The tag information in the file.
    */
   public AdcTagList readTagList(String filePath){
      TagQueryFacade tagQuery = new TagQueryFacade();
      return tagQuery.getTagList(filePath);
   }

   /**
    * Does all the work for opening a project from a given path.
    * @return AdcProject
    */
   public static AdcProject openProjectFile(File projHome, boolean provision, boolean quietMode) {
      // A null project from openProjectFromPath, from a failed load or a cancelled login, is
      // returned without any of the setup below.
      AdcProject project = new ProjectFileManager().openProjectFromPath(projHome.getPath(), provision, quietMode);
      if (project != null) {
         PacUtils.prepareProject(project);
         project.open();
         project.setLastFileName(projHome.getName());

         // In a headless environment there is no data view to show; otherwise the stored data view
         // is handed over and then cleared from the project.
         if(!GraphicsEnvironment.isHeadless()) {
            ((DataView) DataView.getInstance()).showData(project.getDataView2Data());
            project.setDataView2Data(null);
         }
      }

      return project;
   }

   public AdcProject openProject(String path){
      // The background task writes the project through this one-element array because a lambda can
      // only capture effectively final locals.
      final AdcProject[] projectHolder = new AdcProject[1];
      final File projHome = new File(path);
      // A missing path or a directory gets an error message and the method returns null.
      if(!projHome.isFile()){
         ErrorDialogs.showMessage(AppContext.getMainFrame(), "Path '" + path + "' does not exist.", "Error");
      }else if(projHome.canRead()) {
         // All loading and follow-up steps run inside the progress runner; a SecurityException
         // from them is shown as a message and leaves the holder null.
         ProgressTaskRunner.runWithProgress(AppContext.getMainWindow(), "Opening Project...", true, () -> {
            try {
               AdcProject project = openProjectFile(projHome, true, false);
               if (project != null) {

                  checkVersionControl(project);

                  // Read in HMI file, if available
                  String projectFilePath = projHome.getPath();
                  // The HMI file shares the project path up to its last dot, so "/p/line1.adpro"
                  // maps to "/p/line1.adhmi"; with no dot the path is unchanged and the equality
                  // test below skips the HMI step.
                  int i = projectFilePath.lastIndexOf('.');
                  String hmiFilePath = (i >= 0) ? (projectFilePath.substring(0, i) + ".adhmi") : projectFilePath;
                  if (FirmwareFeatures.FirmwareFeature.PROVISION.isEnabled() && !hmiFilePath.equals(projectFilePath) && (new File(hmiFilePath)).exists()) {
                     CommResult result = readHmiImportData(hmiFilePath);
                     // Status 0 gives HMI data that is loaded only if its project key matches the
                     // opened project; status 10 and a key mismatch both lead to the mismatch
                     // dialog, and any other status is ignored.
                     if (result.getStatus() == 0) {
                        HMIImportData hmiImportData = (HMIImportData) result.getPayload();
                        if (project.matchesProjectKey(hmiImportData.getProjectKey())) {
                           // References are updated before the HMI data is copied into the shared
                           // HMIDataManager, and the editor is loaded from that manager
                           // afterwards.
                           hmiImportData.updateReferences(null, hmiImportData, () -> true);
                           HMIDataManager.getInstance().copyFrom(hmiImportData.getManager());
                           HtmlEditor.getInstance().loadHMIProject(HMIDataManager.getInstance());
                        } else {
                           showHmiMismatch(hmiFilePath);
                        }
                     } else if (result.getStatus() == 10) {
                        showHmiMismatch(hmiFilePath);
                     }
                  }

                  // The opened event is posted only after the HMI data, if any, has been loaded,
                  // so listeners see the complete state.
                  EventBus.post(new ProjectChangedEvent(project, ProjectChangedEvent.Type.OPENED));
                  // The closed project's edits are not undone in this one.
                  UndoManager.clear();
                  PacUtils.projectOpened(project);
                  LinkUtil.applyLinkTarget(project, LinkUtil.getLinkTarget());
                  ConnectionState.setState(1);
               }
               projectHolder[0] = project;
            } catch (SecurityException se) {
               ErrorDialogs.showMessage(AppContext.getMainFrame(), se.getMessage(), "Error");
            }
         });
      } else {
         ErrorDialogs.showMessage(AppContext.getMainFrame()
                 ,ResourceLoader.getString("apps/uilabels/AdcActionMessages", "NO_READ_DIR", projHome.getPath())
                 ,ResourceLoader.getString("apps/uilabels/AdcActionMessages", "CANNOT_READ"));
      }
      return projectHolder[0];
   }

   public static void checkVersionControl(AdcProject project) {
      // Only projects marked as version controlled are checked; an existing repository needs no
      // action.
      if ((project != null) && project.isVersionControlled()) {
         String repoPath = project.getVersionControlPath();
         boolean repoExists = GitRepositories.isRepository(repoPath);
         boolean validLoc = GitRepositories.isValidLocation(new File(repoPath));

         if (!repoExists) {
            // When the path is a valid location the user may create the repository; declining, or
            // a failure while creating it, turns version control off for the project.
            if (validLoc) {
               int ans = JOptionPane.showConfirmDialog(
                       null
                       , "<html>"
                               + "A repository could not be found at the project's repository path.<br/>"
                               + "Do you want to create a repository at this location?<br/>"
                               + "<br/>"
                               + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + repoPath + "<br/>"
                               + "<br/>"
                               + "<font color=#FF0000><b>NOTE</b>: </font>"
                               + "Without a valid path, Version Control for this project will be turned off."
                               + "</html>"
                       ,"Version Control Missing Repository"
                       ,JOptionPane.YES_NO_OPTION
                       ,JOptionPane.WARNING_MESSAGE);
               if (ans == JOptionPane.YES_OPTION) {
                  try {
                     GitRepositories.createRepository(repoPath);
                  } catch (GitRepositories.RepositoryException e) {
                     // Disable version control for this project if we failed to create a repo
                     project.setVersionControlled(false);
                     GitRepositories.showErrorDialog(AppContext.getMainWindow(), e);
                     EventBus.post(new ErrorNotice("Disable Repo due to Error", ErrorNotice.NoticeLevel.UPDATED));
                  }
               } else {
                  project.setVersionControlled(false);
               }
            } else {
               // Invalid repo path
               project.setVersionControlled(false);
               GitRepositories.showInvalidPathDialog(AppContext.getMainWindow());
               EventBus.post(new ErrorNotice("Disable Repo due to Error", ErrorNotice.NoticeLevel.UPDATED));
            }
         }
      }
   }

   /**
    * <p>If the project file is encrypted (i.e. this is a login profile), this method prompts for username
    * and password, and then tries to decrypt the file using the session key recovered from the login. If
    * the user successfully logged in, this routine returns an entry with the filename of the uncrypted
    * file (in a temp directory) and the user account list recovered from login. If the project file is not
    * encrypted, an entry with the given file and a null account list is returned. If the login failed,
    * null is returned.</p>
    */
   public Map.Entry<File,UserAccountList> unlockProjectFile(File file) throws LoginException{
      try{
         FileInputStream fis = new FileInputStream(file);
         try{
            // A file detected as a plain or hashed project kind skips account handling and returns
            // the original file with a null account list; any other kind, including an undetected
            // one, is treated as encrypted.
            FileKind kind = ProfileIO.detectKind(fis);
            if(kind == null || !(kind.equals(FileKind.PROJECT) || kind.equals(FileKind.PROJECT_HASHED))){
               // The encrypted layout is a length, then a checksummed compressed account chunk,
               // then the encrypted project data; the length is rejected if it is negative or
               // larger than the whole file.
               int chunkSize = ProfileIO.readLength(fis);
               if(chunkSize < 0 || chunkSize > file.length()) {
                  throw new IOException("Invalid account data length: " + chunkSize);
               }
               byte[] buf = new byte[chunkSize];
               fis.read(buf);
               ChecksumChecker.verify(buf);
               // The chunk is checksum-verified before it is inflated and parsed, so corrupt data
               // fails before any account is read.
               buf = inflateBytes(buf);
               UserAccountReader userAccountReader = new UserAccountReader();
               AdcUserAccountList accountlist = userAccountReader.read(buf);
               
               //If system is already logged in and the current user also exists in the
               //loaded account list, continue login without displaying the login dialog. 
               UserAccountList curAccountList = LinkUtil.getUserAccountList();
               UserAccount curAccount = curAccountList==null?null:curAccountList.getCurrentUser();
               // If a user is already logged in and exists in the file's account list, that login
               // is reused and no dialog is shown.
               UserAccount ignitingAccount = curAccount==null?null:accountlist.getUserAccount(curAccount);
               if(ignitingAccount!=null){
                  accountlist.setCurrentStates(ignitingAccount, curAccountList);
               } else {
                  LoginDialog loginDialog = new LoginDialog(accountlist);
                  loginDialog.setVisible(true);
                  // Cancelling throws so openProjectFromPath can return null as a reset; closing
                  // without a current user returns null instead.
                  if(loginDialog.isCancelled()) {
                     throw new LoginException("Login cancelled");
                  }
                  else if(accountlist.getCurrentUser() == null) {
                     return null;
                  }
               }
               if(accountlist.getCurrentUser() != null){
                  File decryptedFile = Files.createTempFile("adc","prj").toFile();
                  try(FileOutputStream fos = new FileOutputStream(decryptedFile))
                  {
                     // The stream is still positioned just after the account chunk, so decryption
                     // reads only the project data that follows it; the decrypted copy goes to a
                     // new temp file that loadLoginProject deletes.
                     accountlist.decryptWithSessionKey(fis, fos);
                  }catch(Exception de){
                     ProjectFileIo.deleteFile(decryptedFile);
                     throw de;
                  }
                  return Map.entry(decryptedFile, accountlist);
               }
               return null;
            }
         }finally{
            // The stream is closed on every exit from the inner block, including the early returns
            // above.
            fis.close();
         }
         return new AbstractMap.SimpleEntry<>(file,null);
      }catch(LoginException e){
         throw e;
      }catch(Exception e){
         // Any other failure, such as the length check or checksum failing, is logged and reported
         // as null, the same as a failed login.
         ErrorLogger.logException(e);
      }
      return null;
   }

   private static byte[] inflateBytes(byte[] data) throws IOException, DataFormatException{
      // Decompresses the whole input into memory, 1024 bytes at a time, until the inflater reports
      // the stream finished.
      Inflater decompressor = new Inflater();
      decompressor.setInput(data);
      // Decompress the bytes
      try(ByteArrayOutputStream outStream = new ByteArrayOutputStream(data.length)){
         byte[] buf = new byte[1024];
         int lastLen = -1;
         while (!decompressor.finished()) {
             int len = decompressor.inflate(buf); 
             // Fail only when two reads in a row produced no data
             if ((len > 0) || (lastLen > 0)) {
                 outStream.write(buf, 0, len);
             } else {
                throw new EOFException("Unexpected end of compressed input");
             }
             lastLen = len;
         }
         return outStream.toByteArray();
      }
   }
   
   /**
    * Accepts files that have one of the project file extensions.
    */
   private class ProjectFileFilter implements FileFilter {
      @Override
      public boolean accept(File pathname) {
         // Only the text from the last dot counts and the match is case sensitive, so "line1.tag"
         // is accepted while "line1.tag.bak", "LINE1.TAG" and names without a dot are rejected.
         String name = pathname.getName();
         int dotIdx = name.lastIndexOf('.');
         return (dotIdx < 0) ? false : projectFileExtensions.contains(name.substring(dotIdx));
      }
   }

   /**
    * Tells the user that the HMI project does not match the CPU project and
    * offers to import the HMI project.
    */
   private void showHmiMismatch(String hmiFilePath) {
      // The dialog is queued on the event thread because this method is called from the background
      // open task.
      SwingUtilities.invokeLater(() -> {
         String importLabel = "Import HMI Project";
         String okLabel = "OK";
         int ans = ErrorDialogs.showOptionDialog(AppContext.getMainFrame(), "The HMI project does not match the CPU project.", "HMI Import Error",
                 JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, new Object[]{importLabel, okLabel}, okLabel);
         // showOptionDialog returns the index of the chosen button, and YES_OPTION equals 0, the
         // index of the import label, so only the import button opens the import dialog.
         if (ans == JOptionPane.YES_OPTION) {
            new HmiImportDialog(AppContext.getMainFrame(), true, hmiFilePath);
         }
      });
   }

   /**
    * Opens a project analogy file.
    * @return The project analogy in the given file.
    */
   public ProjectAnalogy openAnalogy(String filePath){
      ProjectAnalogy analogy = null;
      // The analogy archive holds program.alg at its root and each project in a "project1" or
      // "project2" folder.
      String tempDir = ProjectFileIo.tempDir().getPath();
      if(ProfileIO.extractTo(filePath, FileKind.ANALOGY, tempDir) == 0){
         //Extracted the analogy file form the zip.
         File algFile = new File(tempDir,"program.alg");
         // The analogy file is loaded with the current file version, then the version stored in
         // the analogy is made global so both projects load against it.
         AdcSystem.setProjectVersion(VersionInfo.fileVersion);
         ProjectStore projectStore = new ProjectStore();
         analogy = projectStore.loadAnalogy(algFile.getPath());
         if(analogy == null) {
            AdcSystem.setProjectVersion((AdcVersionId)null);
            ProjectFileIo.deleteTree(tempDir);
            return null;
         }
         AdcVersionId version = analogy.getVersion();
         AdcSystem.setProjectVersion(version);
         // These properties stand in for the program.pld data of a normal project file and are
         // passed to ProjectOpener for each project.
         Properties props = new Properties();
         if (version != null) {
            props.setProperty("PROJ_VER", version.toString());
         }
         props.setProperty("SW_VER",analogy.getAppVersionId().toString());
         props.setProperty("TEST_FEATURES", Boolean.FALSE.toString());
         // The two projects are loaded only when the analogy's version is compatible; otherwise
         // the analogy is returned without them.
         if(analogy!=null && VersionInfo.isCompatible(analogy.getVersion())){
            //Now read in each of the two projects and set them into the analogy.
            AdcProject proj1 = createAnalogyProject(tempDir,"project1",props);
            AdcProject proj2 = createAnalogyProject(tempDir,"project2",props);
            if(proj1 != null && proj2 != null) {
               // Each project's temp directory name is cleared because the whole extraction directory
               // is deleted before returning.
               proj1.setTempProjDirName(null);
               proj2.setTempProjDirName(null);
               analogy.initProjects(proj1,proj2);
            }
         } 
         AdcSystem.setProjectVersion((AdcVersionId)null);
      }
      //Remove the temp dir
      ProjectFileIo.deleteTree(tempDir);
      return analogy;
   }

   private AdcProject createAnalogyProject(String tempDir,String folderName,Properties props){
      File projFile = new File(new File(tempDir,folderName),"program.prj");
      ProjectStore projStore = new ProjectStore();
      AdcProject proj = projStore.loadProject(projFile.getPath());
      if(proj!=null){
         //Tags for the project need to be populated.
         TagQueryFacade tagQueryFacade = new TagQueryFacade();
         // Tags read for the project are copied into a Vector of AdcTag, casting each entry, and
         // set on the project before ProjectOpener retrieves the rest.
         AdcTagList tagList = tagQueryFacade.getProjectTags(proj);
         Vector<AdcTag> jvecTags = new Vector<>();
         if(tagList!=null){
            for(AdcAbstractTag absTag:tagList.getTags()){
               jvecTags.add((AdcTag)absTag);
            }
            proj.setTags(jvecTags);
         }
         new ProjectOpener().retrieveProject(proj,props);
      }
      return proj;
   }

   /**
    * Saves a project analogy to the given path.
    * @return An indication of if the save was a success.
    */
   public boolean saveAnalogy(ProjectAnalogy analogy,String filePath){

      String tempDirPath = ProjectFileIo.tempDir().getPath();

      //Write out the analogy project.
      File algFile = new File(tempDirPath,"program.alg");
      // The analogy is stamped with the current file version, application version and save time
      // before it is written.
      analogy.setVersion(VersionInfo.fileVersion);
      analogy.setAppVersionId(VersionInfo.getAppVersionId());
      analogy.setSaveTime(Calendar.getInstance().getTime());
      ProjectStore projStore = new ProjectStore();
      projStore.writeAnalogy(analogy,algFile.getPath());

      //Write out projects.
      boolean success = writeAnalogyProject(analogy.getProject1(),tempDirPath,"project1");
      // With the && short-circuit, project2 is not written when project1 fails.
      success = success && writeAnalogyProject(analogy.getProject2(),tempDirPath,"project2");

      // Packing runs only if every part was written; the temp directory is deleted in either case
      // and the return value tells the caller.
      if(success){
         //Now save the entire analogy to a project file.
         success = ProfileIO.packTo(tempDirPath, filePath, FileKind.ANALOGY) == 0;
      }

      // Extraneous files are no longer necessary.
      ProjectFileIo.deleteTree(tempDirPath);
      return success;
   }

   private boolean writeAnalogyProject(AdcProject proj,String analogyDir,String folderName){
      File projDir = new File(analogyDir,folderName);
      projDir.mkdirs();
      // The project's temp directory points into its analogy folder only while it is written and
      // is cleared again before returning.
      proj.setTempProjDirName(projDir.getPath());
      File dataFile = new File(projDir, "program.prj");
      ProjectStore projStore = new ProjectStore();

      boolean success = false;
      int status = projStore.writeProject(proj,dataFile.getPath());

      if(status == 0){
         TagQueryFacade tagQueryFacade = new TagQueryFacade();
         int tagCount = tagQueryFacade.getTagCount(proj);
         // The project counts as written when the program file, which holds its tags, writes with
         // status 0 and its tags can be counted.
         if(tagCount >= 0){
            success = true;
            // Write tasks...
            File taskDir = new File(new File(analogyDir,folderName), taskDirName);
            taskDir.mkdirs();
            // Tasks are numbered from 1 in list order; a failing task marks the result as failed
            // but the remaining tasks are still written.
            int taskNum = 1;
            for(AdcTask task : proj.getTasks()) {
               status = projStore.writeTask(new TaskFileWriter.Request(task, taskDir, Integer.valueOf(taskNum++)));
               if(status != 0){
                  success = false;
               }
            }
         }
      }

      // Leave the project without a temp dir.
      proj.setTempProjDirName(null);
      return success;
   }

   public TaskGroup readTaskGroup(String filePath) {
      ProjectStore projectStore = new ProjectStore();
      return projectStore.loadTaskGroup(filePath);
   }

   public void saveTaskGroup(TaskGroup taskGroup) {
      ProjectStore projectStore = new ProjectStore();
      projectStore.writeTaskGroup(taskGroup);
   }

   /**
    * Downloads the given project link to the given project.
    * @param project
    * @param link
    * @return The result of the compile.  Any errors will be attached, link and transfer status
    * are just loosely attached to the compile result.
    */
   public CompileResult downloadProjectLink(AdcProject project,AdcProjectLink link){
      //First compile the project.
      CompileResult result = buildProject(project,TransferMode.DEBUG,false,null);
      if(result.getStatus() == 1){
         return result;
      }else{
         ProjectLinkDownloader downloader = new ProjectLinkDownloader();
         // The download uses a fresh temp runtime directory that is deleted afterwards; any
         // download errors are recorded in the same compile result that is returned.
         File runtimeDir = ProjectFileIo.tempDir();
         downloader.download(0,link,project,1,1,0,false,result,runtimeDir);
         ProjectFileIo.deleteTree(runtimeDir.getPath());
         return result;
      }
   }

   /**
    * Retrieves the project version from the given project file.
    * @return The version of the given project.
    */
   public AdcVersionId readProjectVersion(String projectPath){
      AdcVersionId version = null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Only the program.pld entry is extracted, into memory, so reading the version needs no temp
      // directory.
      int status = ProfileIO.extractEntry(projectPath, FileKind.PROJECT, null, "program.pld", bytes);
      if(status == 0){
         //We extracted the version file.
         Properties props = new Properties();
         try{
            ByteArrayInputStream inStream = new ByteArrayInputStream(bytes.toByteArray());
            props.loadFromXML(inStream);
            String verStr = props.getProperty("PROJ_VER");
            // Null is returned when the entry cannot be extracted, when it has no PROJ_VER
            // property, or when parsing fails.
            if(verStr != null){
               version = new AdcVersionId(verStr);
            }
         }catch(Exception e)
         {
            ErrorLogger.logException(e);
         }
      }
      return version;
   }

   /**
    * Compiles the given project.
    */
   public CompileResult buildProject(AdcProject project, TransferMode mode, boolean asRuntime, AdcCpuModule.Revision targetCpuRevision){
      ProjectCompiler compiler = new ProjectCompiler();
      return compiler.compile(project,mode,asRuntime,targetCpuRevision);
   }

   /**
    * Exports the given project to a spread sheet format.
    */
   public int exportProject(AdcProject project,
         String fileName,
         CsvFormat filter,
         int flags)
   {
      SpreadsheetIo converter = new SpreadsheetIo();
      // Only CSV and XLS are supported and only with flags equal to 0; any other filter or flag
      // value returns 1 without exporting.
      if(filter == CsvFormat.csvFile) {
         if(flags == 0) {
            return converter.exportCsv(project, fileName);
         } else {
            return 1;
         }
      } else if(filter == CsvFormat.xlsFile) {
         if(flags == 0) {
            return converter.exportXls(project, fileName);
         } else {
            return 1;
         }
      } else {
         return 1;
      }
   }

   /**
    * Imports the given spread sheet file into the given project.
    */
   public int importProject(AdcProject project,
         String fileName,
         CsvFormat filter)
   {
      SpreadsheetIo converter = new SpreadsheetIo();
      // The importer's status is returned as is; an unsupported format returns 1.
      if(filter == CsvFormat.csvFile) {
         return converter.importCsv(project, fileName);
      } else if(filter == CsvFormat.xlsFile) {
         return converter.importXls(project, fileName);
      } else {
         return 1;
      }
   }

   private int saveProjectFile(AdcProject project, String fileName) {
      // Hand off to the "pure" saver routine
      return new ProjectStore().writeProject(project, fileName);
   }

   /**
    * Compiles a UDI definition.
    */
   public static CompileResult buildUdi(UDIDefinition udi){
      ProjectCompiler compiler = new ProjectCompiler();
      return compiler.compileUdi(udi);
   }

   /**
    * Renames the files in the given directory to "program.*".
    * Returns false without renaming if not all project files were found.
    */
   private boolean normalizeProjectFiles(String dirName) {
      File extractDir = new File(dirName);
      // At least six files with the project extensions must be present before anything is renamed.
      File[] files = extractDir.listFiles(new ProjectFileFilter());
      if(files.length < projectFileExtensions.size()){
         return false;
      }

      files = extractDir.listFiles();
      for(File file : files) {
         if(file.isFile()) {
            String name = file.getName();
            // Each regular file keeps the text from its last dot, so "line1.tag" becomes
            // "program.tag"; rename results are not checked.
            String ext = name.substring(name.lastIndexOf('.'));
            file.renameTo(new File(dirName, "program" + ext));
         }
      }

      return true;
   }

   /**
    * Packages project files found in the given directory into a
    * project file derived from the given path (potentially a full file path
    * with extension, but only the name up to the first dot is used).
    * Returns the full file path if a file was created or null if not.
    */
   private String packProjectFile(String dirName, String projPath) {
      // Compute the path for the packaged file
      File projFile = new File(projPath);
      File projDir = projFile.getParentFile();
      ProjectFileIo.deleteFile(projDir);
      String projFileName = projFile.getName();
      // Only the file name before its first dot is used and the archive is placed one level above
      // the file's directory, so "/a/b/demo.v2.prj" gives "/a/demo.adpro".
      String projName = projFileName.substring(0, projFileName.indexOf('.'));
      String archPath = new File(projDir.getParent(), projName + ".adpro").getPath();

     // Zip up the files in the temp directory to the standard project file
      FileKind kind = FirmwareFeatures.FirmwareFeature.PROJECT_CHECKSUM.isEnabled() ? FileKind.PROJECT_HASHED : FileKind.PROJECT;
      if (ProfileIO.packTo(dirName, archPath, kind) != 0) {
         return null;
      }

      return archPath;
   }

   /**
    * Internal routine used by the various unpack routines. Looks
    * for files in the given directory and attempts to normalize
    * them. If the files cannot be found or normalized then null
    * is returned. Otherwise the path of the project file to load
    * is returned; if the program file had to be moved in from the
    * source file's directory, the files are packaged into a new
    * project file first.
    */
   private String findProjectFile(String dirName, String srcFilePath) {
      // Look for a program file in the directory, else next to the source file
      ProgramFileFilter progFileFilter = new ProgramFileFilter();
      File dirFiles[] = (new File(dirName)).listFiles(progFileFilter);
      boolean moved = false;
      // If the extraction directory holds no program file, one is looked for next to the source
      // file; the first one found is moved in and the moved flag is set.
      if(dirFiles.length == 0) {
         dirFiles = (new File(srcFilePath)).getParentFile().listFiles(progFileFilter);

         if(dirFiles.length == 0){
            return null;
         }else{
            ProjectFileIo.moveFile(dirFiles[0], new File(dirName));
         }
         moved = true;
      }
      
      // Make sure all the project files are present
      File[] extractedFiles = (new File(dirName)).listFiles(new ProjectFileFilter());
      // All six project extensions must be present after any move, otherwise null is returned and
      // the caller discards the directory.
      if(extractedFiles.length < projectFileExtensions.size()){
         return null;
      }

      // dirFiles[0] still names the program file as found, so a file already named program.prj
      // needs no renaming and the source path is loaded as is.
      if(!dirFiles[0].getName().equals("program.prj")) {
         if(!normalizeProjectFiles(dirName)){
            return null;
         }
         // If we moved the program file in, package the project as an archive for further opening
         if(moved){
            return packProjectFile(dirName, srcFilePath);   
         }else{
            return srcFilePath;
         }
      }
      
      return srcFilePath;
   }
   
   /**
    * Unpacks the zipped project data from the given file
    * into the given project directory. This method ensures
    * that the extracted files are properly named and packaged,
    * and if that can be accomplished returns the file to load.
    * Otherwise null is returned.
    */
   private String unpackProjectArchive(String fileName, String projDirName) {
      // Unzip the project and read the data file into the project
      String dataFileName = null;
      try(FileInputStream inStream = new FileInputStream(fileName)){
         FileKind kind = ProfileIO.detectKind(inStream);
         // A project or hashed project archive is extracted straight into the target directory and
         // then checked by findProjectFile.
         if((kind.equals(FileKind.PROJECT) || kind.equals(FileKind.PROJECT_HASHED))
               && ProfileIO.extractStream(inStream, kind, projDirName) == 0){
            dataFileName = findProjectFile(projDirName,fileName);
         } else {
         
            // Not an extractable project archive: try a ".adc.zip" archive next to
            // the file, otherwise gather loose project files from its directory.
            File projectFile = new File(fileName);
            String projFileName = projectFile.getName();
            String projName = projFileName.substring(0, projFileName.indexOf('.'));
            // Otherwise a sibling archive is tried, built from the file name before its first dot,
            // so "/p/line1.adpro" maps to "/p/line1.adc.zip".
            File adcZipFile = new File(projectFile.getParent(), projName + ".adc.zip");
            String adcArchivePath = adcZipFile.getPath();
            if(adcZipFile.exists() && ProfileIO.extractTo(adcArchivePath, FileKind.PROJECT, projDirName) == 0){
               dataFileName = findProjectFile(projDirName, adcArchivePath);
            } else if((new File(fileName).getParentFile().listFiles(new ProjectFileFilter())).length == projectFileExtensions.size()) {
               // All the expected project files were found so transfer them and normalize them
               ProjectFileIo.moveFile((new File(fileName)).getParentFile(), new File(projDirName));
               if(normalizeProjectFiles(projDirName)) {
                  dataFileName = packProjectFile(projDirName, fileName);
               }
            }
         }
      }catch (Exception ex) {
         ErrorLogger.logException(ex);
      }
      
      // Expanded and extraneous files are no longer necessary
      if(dataFileName == null) {
         ProjectFileIo.deleteTree(projDirName);
      }
      
      return dataFileName;
   }

   /**
    * Decrypts possibly encrypted hmi data from the given file
    * to the given destination directory.
    */
   private boolean decryptHmiFile(String hmiFileName,String decryptDir){
      boolean success = false;
      try(FileInputStream inStream = new FileInputStream(hmiFileName)){
         // Success only when the HMI extraction reports status 0; exceptions are logged and give
         // false.
         success = ProfileIO.extractStream(inStream, FileKind.HMI, decryptDir) == 0;
      }catch(Exception e){
         ErrorLogger.logException(e);
      }
      return success;
   }

   /**
    * Six extensions make up a complete project; the file checks compare matching file counts
    * against this list's size.
    */
   private static final List<String> projectFileExtensions = Arrays.asList(new String[]{".prj", ".tag", ".for", ".cfg", ".dat", ".act"});

   public static abstract class CpuReconnector {
      private Timer retryTimer;
      private JDialog reconnectDialog;

      /**
       * Presents the user with a dialog indicating that we are attempting to reconnect to the CPU and then
       * begins trying to reconnect automatically every so often. If forceReconnect is false, nothing
       * is done.
       */
      public void showReconnectDialog(final Object progressListener, boolean forceReconnect) {
         // Nothing is shown when forceReconnect is false; the progressListener argument is not
         // used by this method.
         if(forceReconnect) {
            final JButton cancelButton = new JButton("Cancel");

            final Box contents = Box.createVerticalBox();
            contents.add(Box.createVerticalStrut(5));
            JLabel progressLabel = new JLabel("Reconnecting to CPU...");
            progressLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            contents.add(progressLabel);
            contents.add(Box.createVerticalStrut(10));
            JProgressBar progBar = new JProgressBar();
            progBar.setIndeterminate(true);
            progBar.setAlignmentX(Component.LEFT_ALIGNMENT);
            contents.add(progBar);
            contents.add(Box.createVerticalStrut(5));

            JOptionPane optionPane = new JOptionPane(contents, JOptionPane.PLAIN_MESSAGE,
                  JOptionPane.DEFAULT_OPTION, null, new JButton[] { cancelButton });
            reconnectDialog = optionPane.createDialog(AppContext.getMainFrame(), "Reconnect to CPU");
            // Closing through the window frame is turned into the same cleanup as Cancel by the
            // window listener below, so the retry timer is always stopped.
            reconnectDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            cancelButton.addActionListener(
                  new ActionListener() {
                     @Override
                     public void actionPerformed(ActionEvent evt) {
                        closeReconnectDialog();
                     }
                  }
            );

            reconnectDialog.addWindowListener(
                  new WindowAdapter() {
                     @Override
                     public void windowClosing(WindowEvent evt) {
                        closeReconnectDialog();
                     }
                  }
            );

            reconnectDialog.addComponentListener(
                  new ComponentAdapter() {
                     @Override
                     public void componentHidden(ComponentEvent evt) {
                        closeReconnectDialog();
                     }
                  }
            );

            // A retry is attempted every 3000 milliseconds on the event thread until the dialog is
            // closed.
            retryTimer = new Timer(3000, new ReconnectRetryListener());
            retryTimer.start();

            // The dialog from JOptionPane.createDialog is modal, so this call returns only after
            // closeReconnectDialog disposes it; timer events keep firing meanwhile.
            reconnectDialog.setVisible(true);
         }
      }

      /**
       * Can run several times from the button, window and hide listeners; stopping a stopped Swing
       * Timer or disposing a disposed dialog has no further effect.
       */
      private void closeReconnectDialog() {
         retryTimer.stop();
         reconnectDialog.dispose();
      }

      private class ReconnectRetryListener implements ActionListener, PlcConnectListener {
         /**
          * connectPending keeps timer ticks from starting a new connect while one is still waiting
          * for its result; count is the number of results received.
          */
         private boolean connectPending = false;
         private int count = 0;

         @Override
         public void actionPerformed(ActionEvent evt) {
            if(!connectPending) {
               // No connect is started if a connection already exists; the timer keeps ticking
               // until the dialog closes.
               if(!ConnectionState.isConnected()) {
                  connectPending = true;
                  // The connect result is reported to handlePlcConnect
                  PlcConnectorBase plcConnector = new PlcConnectorBase(AppContext.getMainFrame()){

                     @Override
                     protected void onData(CommMessage message) {}

                     @Override
                     protected void onError(int errorCode) {
                        // error 600 is not reported here
                        if(errorCode != 600) {
                           super.onError(errorCode);
                        }
                     }
                  };
                  plcConnector.setListener(this);
                  plcConnector.connect(AppDefaults.getConnectTarget(), false);
               }
            }
         }

         @Override
         public void handlePlcConnect(Window dialogOwner, Object associatedData, int status) {
            count++;
            // Success copies the returned link into the current project and closes the dialog; any
            // status other than 0 or 600 closes it without copying.
            if(status == 0) {
               LinkUtil.copyLink(PacUtils.getCurrentProject(), (AdcProjectLink) associatedData, false);
               closeReconnectDialog();
            } else if(status == 600) {
               // Status 600 leads to another attempt on a later tick, until the third result,
               // counted from all results, closes the dialog and refreshes the project actions.
               if (count >= 3) {
                  // We have been waiting for too long.
                  closeReconnectDialog();
                  ProjectActions.getInstance().refresh(null);
               }
            } else {
               closeReconnectDialog();
            }
            // Clearing the pending flag lets the next timer tick start a new attempt.
            connectPending = false;
         }
      }
   }

   public static abstract class CpuConnectTask extends CpuOperation {
      protected FtpConnection connection;
      private boolean online;

      protected CpuConnectTask(FtpConnection connection, boolean online) {
         super(connection);
         this.connection = connection;
         this.online = online;
         connection.setTimeout(0);
      }

      @Override
      protected int executeCpuTask() {
         beginOperation(null);

         // flags comes from the base class and online from the constructor; beginOperation is
         // called before connecting.
         CommResult cres = CpuConnector.connect(connection, flags, online);

         // Collect the package entries reported by the CPU; remember the SCAN entry if it is enabled
         Map<String, PackageEntry> entryMap = (Map<String, PackageEntry>) cres.getPayload();
         List<PackageEntry> cpuEntries = new Vector<>();
         PackageEntry scanEntry = null;
         if(entryMap != null) {
            for(Iterator it = entryMap.keySet().iterator(); it.hasNext(); ) {
               Object key = it.next();
               PackageEntry entry = entryMap.get(key);
               cpuEntries.add(entry);
               if(key.equals("SCAN") && !entry.isDisabled()) {
                  scanEntry = entry;
               }
            }
         }
         applyEntries(cpuEntries, scanEntry);

         // Clear the cached config version of all configurable modules
         AdcProject proj = connection.getProject();
         // Every configurable module in the project's PLC configuration has its config version set
         // to null after connecting.
         proj.getPlcConfig().applyOnModules(AdcConfigurableModule.class, configModule -> configModule.setConfigVersion(null));

         // The connect status is returned even when the payload was null and no entries were
         // applied.
         return cres.getStatus();
      }
   }

}
