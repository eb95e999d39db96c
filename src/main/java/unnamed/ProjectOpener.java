/*
 * Opens a project file through a background retrieval and turns the retriever's status code into
 * the project to use, or null. openProject and retrieveProject each start a ProjectRetriever
 * thread with this opener and then block in waitForResponse until signalResponse is called, after
 * which they read the response field that setResponse stored. For status 14 the user is asked to
 * confirm a format conversion, can first save an unaltered copy chosen in a file dialog, and can
 * view the release notes. For status 10 they can only save such a copy, since the project is not
 * returned.
 */
package unnamed;

import com.renlalio.apps.pac.ui.viewer.DocumentViewerDialog;
import com.renlalio.apps.ui.AppUtil;
import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.apps.ui.IconFileChooser;
import com.renlalio.apps.util.AppContext;
import com.renlalio.apps.util.AppDefaults;
import com.renlalio.apps.util.ProjectFileFilter;
import com.renlalio.comm.data.CommResponse;
import com.renlalio.common.model.ftp.AdcVersionId;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.data.VersionId;

import javax.swing.JFileChooser;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

public class ProjectOpener
{
   /**
    * Holds the last response passed to setResponse; both public open methods read it right after
    * waitForResponse returns, so it must be set before signalResponse is called.
    */
   private CommResponse response = null;
   /**
    * The wait and the signal use this private monitor rather than the opener itself, because
    * openProject and retrieveProject hold the opener's monitor the whole time they wait, and a
    * signal taken on it would block until they returned.
    */
   private final Object lock = new Object();
   /**
    * Remembers whether the current result is still pending, so a signal that arrives before
    * waitForResponse starts waiting is not lost.
    */
   private boolean waiting = true;

   public ProjectOpener()
   {
   }

   public void setResponse( CommResponse value )
   {
      response = value;
   }

   /**
    * Every path that returns null also leaves isFailed set or not set on purpose: only a null
    * project or an unrecognised status code leads to the generic error dialog, while codes 14 and
    * 10 return null with no further error.
    */
   public synchronized AdcProject openProject( AdcProject optionalProject, String systemId,
                                               Properties miscProps, boolean isConversionOk, boolean isSilent )
   {
      AdcProject result = optionalProject;
      boolean isFailed = true;

      if( result != null )
      {
         isFailed = false;

         // Paired with the close at the end of this block, so the passed project is closed
         // whatever status comes back.
         result.open();

         // Retrieve the project on a separate thread and wait for the response
         ProjectRetriever eo = new ProjectRetriever( optionalProject, miscProps, 0, this );

         Thread thread = new Thread( eo, "Retrieve Project" );
         thread.start();
         waitForResponse();

         int responseCode = response.getStatus();
         Object data = response.getData();
         // fileDir is the folder holding the project and testDir the default project folder;
         // status 10 compares them to choose between a plain error and an offer to save a copy,
         // and both status paths start the save dialog in testDir.
         File fileDir = new File( optionalProject.getPathName() ).getParentFile();
         File testDir = new File( AppDefaults.getProjectDirectory() );

         if( responseCode == 0 )
         {
            // For status 0 the data is an array of the retrieved project and a Boolean; when false
            // on test software and conversion is allowed, a warning about re-saving is shown.
            Object[] array = ( Object[] )data;

            result = ( AdcProject )array[0];
            boolean isSafeOpen = ( ( Boolean )array[1] ).booleanValue();

            if( AdcSystem.isTestVersion() )
               if( !isSafeOpen && isConversionOk )
                  ErrorDialogs.showWarning( AppContext.getMainFrame(),
                                                             "The project was saved by non-test software and\nwill not be able to be opened by non-test software again\nafter it is saved by this software.",
                                                             "Opening Non-Test Project" );
         }
         else if( responseCode == 14 )
         {
            if( AppContext.getApplication() != null && isConversionOk )
            {
               Object[] array = ( Object[] )data;

               result = ( AdcProject )array[0];
               VersionId libVerId = result.getVersionId();
               // The version used in the dialog text and the copy's file name is worked out here:
               // a zero value is replaced by the version sent in array[1], and a value below
               // 0x01030000 gets its minor id raised by one.
               int numericLibVer = libVerId.getIntValue();

               if( numericLibVer == 0 )
               {
                  libVerId = ( AdcVersionId )array[1];
               }
               else if( numericLibVer < 0x01030000 )
               {
                  libVerId = new AdcVersionId( libVerId.getMajorId(), libVerId.getMinorId() + 1, libVerId.getRevisionId(), libVerId.getBuildId() );
               }

               File altFile = null;
               String libVerStr = libVerId.toString( 2 );
               // When the current software matches libVerId at the minor level, the text reads "an
               // earlier" before the version, so the user is not told to use the release they are
               // already running.
               String caveat = ( ( VersionInfo.currentVersionId.compareToMinor( libVerId ) == 0 ) ? "an earlier " : "" );
               StringBuffer warning = new StringBuffer();

               warning.append( "<html>Productivity Suite must permanently convert this project to a new format to open it.<br/>" );
               warning.append( "Use " + caveat + libVerStr + " version of Productivity Suite" );
               warning.append( " to open the project without altering it.<br/><br/>" );

               String[] optionList = { "Yes", "No", "Cancel", "Release Notes" };

               // User-account notes are added only when the project's version is below 0x04010002
               // and it has at least one account; the invalid-account lines are added within that
               // case when the accounts do not validate.
               if( ( numericLibVer < 0x04010002 ) && ( result.getSizeOfUserAccounts() > 0 ) )
               {
                  warning.append( "User accounts are also converted and need to be reviewed.<br/>Passwords should be updated to meet the minimum length.<br/><br/>" );

                  // Always notify the user of invalid accounts
                  if( !result.isUserAccountsValid() )
                  {
                     warning.append( ResourceLoader.getString( "apps/uilabels/AdcActionMessages", "INVALID_PROJ_SEC_1" ) );
                     warning.append( ResourceLoader.getString( "apps/uilabels/AdcActionMessages", "INVALID_PROJ_SEC_2" ) );
                     warning.append( ResourceLoader.getString( "apps/uilabels/AdcActionMessages", "INVALID_PROJ_SEC_3" ) );
                     warning.append( ResourceLoader.getString( "apps/uilabels/AdcActionMessages", "INVALID_PROJ_SEC_4" ) );
                  }
               }

               if( numericLibVer < 0x04050001 )
               {
                  if( result.getUserAccountList().isAnyAccountRecoverable() )
                  {
                     warning.append( ResourceLoader.getString( "apps/uilabels/AdcActionMessages", "INVALID_PROJ_RECOVERY_1" ) );
                     warning.append( ResourceLoader.getString( "apps/uilabels/AdcActionMessages", "INVALID_PROJ_RECOVERY_2" ) );
                     warning.append( ResourceLoader.getString( "apps/uilabels/AdcActionMessages", "INVALID_PROJ_RECOVERY_3" ) );
                     warning.append( ResourceLoader.getString( "apps/uilabels/AdcActionMessages", "INVALID_PROJ_RECOVERY_4" ) );
                  }

                  // Check tag retentive mode to notify user of tag attributes lost in the project.
                  if( hasRetentiveTags( result ) )
                  {
                     warning.append( ResourceLoader.getString( "apps/uilabels/AdcActionMessages", "RETENTIVE_TAG_LOSS_1" ) );
                     warning.append( ResourceLoader.getString( "apps/uilabels/AdcActionMessages", "RETENTIVE_TAG_LOSS_2" ) );
                     warning.append( ResourceLoader.getString( "apps/uilabels/AdcActionMessages", "RETENTIVE_TAG_LOSS_3" ) );

                  }
               }

               warning.append( "Would you like to save an unaltered copy before opening this project?</html>" );

               int optionCode;
               // The dialog is shown again until a copy file is chosen or the user picks an option
               // other than Yes; Release Notes returns to the dialog, and a cancelled save dialog
               // after Yes also shows it again, because altFile is still null.
               do
               {
                  optionCode = ErrorDialogs.showOptions( AppContext.getMainFrame(),
                                                                     warning.toString(), "Convert Project", -1,
                                                                     3, null, optionList, optionList[0] );

                  if( optionCode == 3 ) // Release Notes button
                  {
                     showReleaseNotes();
                  }
                  else if( ( optionCode == 1 ) || ( optionCode != 0 ) ) // No || Cancel
                  {
                     break;
                  }
                  else
                  {
                     // Yes
                     altFile = promptUnalteredCopyFile( testDir, result.getPathName(), libVerStr );
                  }
               }
               while( altFile == null );

               // A failed copy is treated like Cancel, so the project is not converted without the
               // copy the user asked for.
               if( ( optionCode == 0 ) && !saveUnalteredCopy( result, altFile ) )
               {
                  optionCode = 2;
               }

               // Only Yes with a saved copy or No keeps the converted project; anything else makes
               // the method return null.
               if( ( optionCode == 0 ) || ( optionCode == 1 ) )
               {
               }
               else
               {
                  result = null;
               }
            }
         }
         else if( responseCode == 10 )
         {
            if( AppContext.getApplication() != null )
            {
               if( !isSilent )
               {
                  AdcVersionId[] idGroup = ( AdcVersionId[] )data;
                  AdcVersionId advisedId = idGroup[0];
                  File proposedFile = null;

                  String advisedText =
                    "A newer version of Productivity Suite is required to open this project.";
                  String advisedLabel = "Unsupported Version";

                  // A project already in the default project folder only gets an error; elsewhere
                  // the user may save a copy named with the advised version from idGroup[0].
                  if( fileDir.equals( testDir ) )
                  {
                     ErrorDialogs.showError( AppContext.getMainFrame(), advisedText, advisedLabel );
                  }
                  else
                  {
                     int optionCode = ErrorDialogs.showConfirm( AppContext.getMainFrame(),
                                                                    advisedText + "\n\nWould you like to save an unaltered copy of the project to disk?",
                                                                    advisedLabel, 0 );

                     if( optionCode == 0 )
                        if( ( proposedFile = promptUnalteredCopyFile( testDir, result.getPathName(), advisedId.toString( 2 ) ) ) != null )
                           saveUnalteredCopy( result, proposedFile );
                  }
               }
            }

            // Status 10 always returns null, even when no dialog is shown because the application
            // is absent or the call is silent.
            result = null;
         }
         else if( responseCode == 16 )
         {
            if( !GraphicsEnvironment.isHeadless() )
               ErrorDialogs.showInfo( AppContext.getMainFrame(), response.getText(), "Project Updated" );
         }
         else
         {
            // Any status not handled above is a failure; the error dialog then shows the response
            // text when it has any.
            isFailed = true;
            result = null;
         }
         optionalProject.close();
      }
      if( isFailed && !isSilent )
      {
         // With a null project no retrieval runs, so response is either null, giving the generic
         // message, or whatever an earlier call left in it.
         String errorText = ( response != null ) ? response.getText() : null;

         ErrorDialogs.showError( AppContext.getMainFrame(), ( errorText != null ) ? errorText :
                                                                            "The project file is either missing or invalid.", "Error" );
      }
      return result;
   }

   private boolean hasRetentiveTags( AdcProject project )
   {
      // Returns on the first tag in retentive mode, so the scan stops early and an empty tag list
      // gives false.
      for( AdcTag tag : project.getTags() )
         if( tag.isRetentiveMode() )
            return true;

      return false;
   }

   private void showReleaseNotes()
   {
      try
      {
         AppUtil.beginWait();

         // The readme path is built from the process's working directory, not from where the
         // project lives.
         String path = new File( "." ).getCanonicalPath();

         // Windows backslashes become forward slashes and spaces become %20, because the URI
         // constructor rejects both in a path; other characters that URIs reject are left as they
         // are and end in the URISyntaxException catch.
         path = path.replace( "\\", "/" ); // use forward slashes in the URI
         path = path.replaceAll( " ", "%20" ); // escape spaces in the URI

         URI uri = new URI( "file:///" + path + "/data/help/readme.txt" );

         (new DocumentViewerDialog( null, "Release Notes", uri )).setVisible( true );
      }
      catch( IOException ioe )
      {
         ioe.printStackTrace();
      }
      catch( URISyntaxException e )
      {
         e.printStackTrace();
      }
      finally
      {
         AppUtil.endWait();
      }
   }

   private File promptUnalteredCopyFile( File parentDir, String origFilePath, String libVerStr )
   {
      File result = null;
      File origFile = new File( origFilePath );
      StringBuilder newfile = new StringBuilder( origFile.getName() );

      // The version tag goes before the last dot of the original name, so with libVerStr 2.1 the
      // default name plant.adpro becomes plant(V2.1).adpro.
      newfile.insert( newfile.lastIndexOf( "." ), "(V" + libVerStr + ")" );

      IconFileChooser fileChooser = new IconFileChooser( parentDir.getPath(), ResourceLoader.getIcon( "apps/images/save.png" ) );
      fileChooser.setSelectedFile( new File( parentDir.getPath(), newfile.toString() ) );
      fileChooser.setFileFilter( new ProjectFileFilter() );

      if( fileChooser.showSaveDialog( AppContext.getMainFrame() ) == JFileChooser.APPROVE_OPTION )
      {
         if( ( result = fileChooser.getSelectedFile() ) != null )
         {
            String file = result.getName();
            String path = result.getPath();

            // Appends the project extension when the user typed a name without it, so a chosen
            // name like backup becomes backup.adpro before the checks below.
            if( !file.endsWith( ".adpro" ) )
            {
               result = new File( path + ".adpro" );
            }
            // Refuses the original file itself, since copying a file onto itself would not leave
            // an unaltered version.
            if( result.equals( origFile ) )
            {
               ErrorDialogs.showError( AppContext.getMainFrame(),
                                              "The unaltered copy cannot be the same as the project being opened.",
                                              "Error" );
               result = null;
            }
            else if( result.exists() )
            {
               int optionCode = ErrorDialogs.showConfirm( AppContext.getMainFrame(),
                                                                  "The selected project already exists and will be overwritten.\nDo you want to continue?",
                                                                  "Save", 0 );

               // Declining the overwrite returns null, which makes the convert dialog in
               // openProject appear again.
               if( optionCode != 0 )
                  result = null;
            }
         }
      }
      return result;
   }

   private boolean saveUnalteredCopy( AdcProject proj, File altFile )
   {
      boolean isSuccess = false;
      // A null handle means the target could not be opened for writing, which the message below
      // reports as the file being used by another application.
      RandomAccessFile altFileWrite = ProjectFileIo.openForWrite( altFile.getPath() );

      if( altFileWrite != null )
      {
         // copyTo copies the project's file on disk byte for byte into the open handle; a result
         // of 0 counts as success, and the handle is closed whichever way the copy ends.
         if( ProjectFileIo.copyTo( proj.getPathName(), altFileWrite ) == 0 )
            isSuccess = true;
         else
            ErrorDialogs.showError( AppContext.getMainFrame(), "Cannot save an unaltered copy of the project.", "Error" );

         ProjectFileIo.closeFile( altFileWrite );
      }
      else
         ErrorDialogs.showError( AppContext.getMainFrame(),
                                        "Cannot save an unaltered copy of the project.\n" +
                                          "The selected file is opened by another application.",
                                        "Error" );

      return isSuccess;
   }

   /**
    * Returns the project only when the response data is an AdcProject; any other data, including a
    * failure payload, gives null with no dialog.
    */
   public synchronized AdcProject retrieveProject( AdcProject optionalProject, Properties miscProps )
   {
      ProjectRetriever eo = new ProjectRetriever( optionalProject, miscProps, 1, this );
      Thread thread = new Thread( eo );
      thread.start();
      waitForResponse();

      Object data = response.getData();
      AdcProject result = null;

      if( data instanceof AdcProject )
         result = ( AdcProject )data;

      return result;
   }

   private void waitForResponse()
   {
      synchronized( lock )
      {
         try
         {
            // If signalResponse already ran, waiting is false and the wait is skipped; the finally
            // block sets it back to true for the next call, even after an interrupt.
            if( waiting )
            {
               lock.wait();
            }
         }
         catch( Exception e )
         {
            ErrorLogger.log( e );
         }
         finally
         {
            waiting = true;
         }
      }
   }

   /**
    * Sets the flag before notifying so a waiter that has not yet reached lock.wait still sees the
    * response as ready.
    */
   public void signalResponse()
   {
      synchronized( lock )
      {
         try
         {
            waiting = false;
            lock.notifyAll();
         }
         catch( Exception e )
         {
            ErrorLogger.log( e );
         }
      }
   }
}
