/*
 * Manages named user profiles, each stored as an ".adusr" file in a per-user documents folder that
 * packs a JSON snapshot of the global config together with an XML layout. Saving writes both
 * snapshots into the app directory, packs that directory into the profile file and then deletes
 * the directory. Loading reverses this: it unpacks, reads both files, applies the config and then
 * the layout, records the profile as last used and fires refresh events. The dialog helpers
 * validate a name before creating or renaming, and import copies outside profile files while
 * resolving name clashes. All state lives on disk and in GlobalConfig; the class itself holds only
 * static constants.
 */
package unnamed;

import com.renlalio.apps.formline.MaxLengthFormLine;
import com.renlalio.apps.pac.desktop.DesktopMain;
import com.renlalio.apps.pac.desktop.dataview2panel.DataViewPanel;
import com.renlalio.apps.pac.editor.ladder.LadderStyle;
import com.renlalio.apps.pac.util.LinkUtil;
import com.renlalio.apps.pac.util.NameValidator;
import com.renlalio.apps.pac.util.ProjectState;
import com.renlalio.apps.pac.view.ViewEventBus;
import com.renlalio.apps.pac.view.events.ExtraEvent;
import com.renlalio.apps.pac.view.events.ProfileChangedEvent;
import com.renlalio.apps.pac.view.events.SecondaryExtraEvent;
import com.renlalio.apps.pac.view.events.StyleEvent;
import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.apps.ui.NameInputDialog;
import com.renlalio.apps.util.AppContext;
import com.renlalio.apps.util.GlobalConfig;
import com.renlalio.common.model.project.AdcProjectLink;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.Window;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

public class ProfileManager {



    //-- Constants ------------------------------------------------------------

    public static final String profileDir = FileSystemView.getFileSystemView().getDefaultDirectory() + File.separator + "ExampleVendor" + File.separator + "Productivity Suite" + File.separator;

    /**
     * Accepts only regular files whose path ends in ".adusr", compared case-insensitively, so
     * "Work.ADUSR" counts as a profile while a directory with that suffix does not.
     */
    private static final FileFilter profileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            if ((file == null) || (!file.isFile()))
                return false;
            return file.getAbsolutePath().toLowerCase().endsWith(".adusr");
        }
    };

    /**
     * Names of the link-related settings, filled once by the static block below; package-private
     * so other classes in the package can read the list.
     */
    static final List<String> linkSettingKeys = new ArrayList<>();

    static {
        linkSettingKeys.add("LAST_USER_PROFILE");
        linkSettingKeys.add("TASK_LIBRARY_STORES");
        linkSettingKeys.add("UDI_LIBRARY_STORES");
        linkSettingKeys.add("LAST_LINK_TYPE");
        linkSettingKeys.add("LAST_LINK_ORIGIN");
        linkSettingKeys.add("LAST_LINK_MAC");
        linkSettingKeys.add("LAST_LINK_IP");
        linkSettingKeys.add("LAST_LINK_PORT");
        linkSettingKeys.add("LAST_LINK_PORT_MASK");
        linkSettingKeys.add("LAST_LINK_SOURCE");
        linkSettingKeys.add("LAST_LINK_PLC_NAME");
        linkSettingKeys.add("LAST_LINK_USB_ID");
        linkSettingKeys.add("LAST_LINK_USB_SPEED");
        linkSettingKeys.add("LAST_LINK_SIM");
        linkSettingKeys.add("LAST_LINK_DTLS");
        linkSettingKeys.add("LAST_LINK_COMPANY_ID");
        linkSettingKeys.add("LAST_LINK_DEVICE_ID");
        linkSettingKeys.add("LAST_LINK_SOURCE_ID");
    }



    //-- Public ---------------------------------------------------------------

    /**
     * Returns a list of saved profile names.<br/><br/>
     * If no profile data exists, this method also saves the "Default" profile and returns that name in its list.
     */
    public static List<String> listProfiles() {

        // look for profiles stored on the local system

        List<String> list = new ArrayList<>();
        File pd = new File(profileDir);
        // A missing profile folder is treated as having no profiles, which falls through to
        // creating the default profile below.
        if (pd.isDirectory()) {
            File[] pf = pd.listFiles(profileFilter);
            for (File file : pf) {
                String fn = file.getName();
                // The index of the last ".adusr" is found in the lowercased name and then applied
                // to the original name, so "Work.ADUSR" yields "Work".
                list.add(fn.substring(0, fn.toLowerCase().lastIndexOf(".adusr")));
            }
        }
        // With no profiles on disk, "Default" is returned and also saved from the current settings
        // without loading it, so later calls find a file and the list is never empty.
        if (list.size() == 0) {
            list.add("Default");
            saveProfile("Default", true);
        }
        return list;
    }

    /**
     * Returns an unused profile name.  First, the original name will be returned.  If that name is already in use, then the original name will be returned with a unique number on the end (e.g. "Profile 1").
     */
    public static String uniqueProfileName(String originalName) {
        // Suffixes are always added to the original name, never chained: if "Default" and "Default
        // 1" exist, the loop tests "Default", then "Default 1", then returns "Default 2".
        int i = 1;
        String testName = originalName;
        while (profileExists(testName)) {
            testName = originalName + " " + i;
            i++;
        }
        return testName;
    }

    /**
     * Returns true if the specified profile name was found in the local file storage.
     */
    public static boolean profileExists(String profileName) {
        // Only a regular file counts; a directory with the same name and extension does not.
        File pf = new File(profileDir + profileName + ".adusr");
        return (pf.exists() && pf.isFile());
    }

    /**
     * Writes the current program settings to a profile file and optionally makes that profile active.
     * @param profileName
     * @param saveOnly [true: Saves the profile but does not load it || false: Saves and loads the profile]
     */
    public static void saveProfile(String profileName, boolean saveOnly) {

        // prepare a snapshot of all global cfg data and layout settings

        ProfileData profile = ProfileData.create(profileName);

        // write global cfg data to the temp directory

        File tempDir = ProjectFileIo.getAppDir();
        File userConfigFile = new File(tempDir, "globalCfg.json");

        // Only the config map is serialised here; the layout is written separately below.
        String json = new GsonBuilder().setPrettyPrinting().create().toJson(profile.getConfig());
        // A write failure is logged and ends the save before the layout, packing or loading steps
        // run, so the profile file is left unchanged.
        try (FileOutputStream out = new FileOutputStream(userConfigFile)) {
            out.write(json.getBytes());
            out.flush();
        } catch (Exception ex) {
            ErrorLogger.error(ex);
            return;
        }

        // write layout data to the temp directory

        File userLayoutFile = new File(tempDir, "layout.xml");
        // The layout is saved as XML to match the "layout.xml" file that loadProfile reads back.
        profile.getLayout().setXmlFormat(true);
        profile.getLayout().saveLayoutDataToFile(userLayoutFile.getPath());

        // create the profile file locally if it does not exist yet

        File destFile = new File(profileDir, profileName + ".adusr");
        // On the first save this creates the profile folder and an empty destination file for the
        // pack step to write into.
        if (!destFile.exists()) {
            try {
                destFile.getParentFile().mkdirs();
                destFile.createNewFile();
            } catch (Exception ex) {
                // A failure here is only printed; the pack result below is what gets logged.
                ex.printStackTrace();
            }
        }
        String dest = destFile.getPath();

        // create a new user profile file using the updated save data

        String source = tempDir.getPath();
        // Packs the whole app directory, including the two files written above, into the profile;
        // a return code of 1 is treated as failure.
        int rc = ProfileIO.pack(source, dest, ProfileIO.Type.USER_PROFILE);

        // remove temporary global cfg and layout files, if any are left

        ProjectFileIo.deleteDirectory(tempDir);

        // report any issue with creating the user profile file

        if (rc == 1) {
            // Only a return code of 1 is reported, and the app directory has already been removed
            // by this point whatever the outcome.
            ErrorLogger.log(ErrorLogger.ERROR, "Failed to save user profile");
        }

        // Loading reads the file just written back in, so a newly saved profile becomes the active
        // one and the views refresh.
        if (!saveOnly) {
            loadProfile(profileName);
        }
    }

    /**
     * Reads the specified profile file and updates program settings accordingly.
     */
    public static void loadProfile(String profileName) {

        // verify the profile and current preferences

        if (!profileExists(profileName)) {
            // This is checked before anything is touched, so a missing profile throws and leaves
            // the current settings and files as they were.
            throw new IllegalArgumentException("Profile '" + profileName + "' not found");
        }
        File currentPreferencesDir = ProjectFileIo.getAppDir();

        // extract user profile files into the local temp directory

        String source = profileDir + profileName + ".adusr";
        String dest = currentPreferencesDir.getPath();
        // Unpacks into the same app directory that saveProfile uses for staging, replacing any
        // globalCfg.json and layout.xml already there.
        int rc = ProfileIO.unpack(source, ProfileIO.Type.USER_PROFILE, dest);
        if (rc == 1) {
            ErrorLogger.log(ErrorLogger.ERROR, "Failed to load user profile [" + profileName + "]");
            return;
        }

        // read user profile data from temp directory

        ProfileData profile = new ProfileData(profileName);

        File userConfigFile = new File(currentPreferencesDir, "globalCfg.json");
        File userLayoutFile = new File(currentPreferencesDir, "layout.xml");

        // Both files must be present; if either is missing, nothing is applied and the profile is
        // not recorded as last used.
        if (userConfigFile.exists() && userLayoutFile.exists()) // must have config AND layout
        {
            // read globalCfg.json

            HashMap<GlobalConfig.Key, Map<String, String>> pGlobalCfg = new HashMap<>();

            Gson gson = new Gson();
            try {
                // The anonymous subclass keeps the full generic type, so Gson rebuilds the keys as
                // GlobalConfig.Key values with string maps rather than as a raw map.
                Type st = new HashMap<GlobalConfig.Key, Map<String, String>>() {
                }.getClass().getGenericSuperclass();
                try (FileReader reader = new FileReader(userConfigFile)) {
                    pGlobalCfg = gson.fromJson(reader, st);
                }
                profile.setConfig(pGlobalCfg);
            } catch (Exception ex) {
                ex.printStackTrace();
                ErrorLogger.log(ErrorLogger.ERROR, "Failed to read user profile [" + profileName + "] config data file");
                // A parse failure returns before any config is applied, so the current settings
                // stay unchanged.
                return;
            }

            // apply the config data and read layout.xml

            GlobalConfig.applyConfig(profile.getConfig());

            // The config is applied before the layout, and the last-profile setting is written
            // only after both steps, so refreshViews below posts the new name.
            DesktopMain.getInstance().getLayoutPersistence().loadLayoutDataFromFile(userLayoutFile.getPath());

            GlobalConfig.setLastUserProfile(profileName);
            refreshViews();

        } else {
            ErrorLogger.log(ErrorLogger.ERROR, "User profile [" + profileName + "] missing required files");
        }
    }

    /**
     * Removes the specified profile from local storage.
     */
    public static void deleteProfile(String profileName) {
        if (profileExists(profileName)) {
            // Only the file is removed; if it was the current profile, currentProfileName falls
            // back to "Default" on its next call.
            new File(profileDir + profileName + ".adusr").delete();
        }
    }

    /**
     * Causes different parts of the application to refresh based on user profile changes, such as updating the current profile name.
     */
    public static void refreshViews() {

        // Events go out in a fixed order: profile name, the two extra-settings events, and a
        // validated style event for the editor model. A style event built from a new LadderStyle
        // follows after the data view settings.
        ViewEventBus.post(new ProfileChangedEvent(currentProfileName(), ProfileChangedEvent.Kind.CHANGED));
        ViewEventBus.post(new ExtraEvent(ProjectState.getProjectModel(), GlobalConfig.getExtraSettings()));
        ViewEventBus.post(new SecondaryExtraEvent(ProjectState.getProjectModel(), GlobalConfig.getSecondaryExtraSettings()));
        ViewEventBus.post(new StyleEvent(ProjectState.getEditorModel(), StyleEvent.Kind.VALIDATED));

        // The shared instance is cast to DataViewPanel, and its five settings are pushed to it
        // directly rather than through the event bus.
        DataViewPanel dvm = (DataViewPanel) DataViewPanel.getPanel();
        dvm.applySettings(GlobalConfig.getDataViewSettings());
        dvm.setFlag(GlobalConfig.getDataViewFlag());
        dvm.setFormat(GlobalConfig.getDataViewFormat());
        dvm.setStyle(GlobalConfig.getDataViewStyle());
        dvm.setMode(GlobalConfig.getDataViewMode());

        // The style posted here comes from a new LadderStyle instance, not from the editor model
        // used in the earlier style event.
        LadderStyle lse = new LadderStyle(false);
        ViewEventBus.post(new StyleEvent(lse.createStyle(true), StyleEvent.Kind.STYLE));

        // refresh the displays that are currently showing
        if (FloatingDisplay.getInstance().isShowing()) {
            FloatingDisplay.getInstance().refreshDisplay();
        }
        // The docked display is refreshed only when it is both showing and not hidden.
        if (DockedDisplay.getInstance().isShowing() && !DockedDisplay.getInstance().isHidden()) {
            DockedDisplay.getInstance().refreshDisplay();
        }

        // apply the link settings to each link when the active link's source is 1
        AdcProjectLink activeLink = LinkUtil.getProjectLink();
        // Link settings are applied to every link only when an active link exists and its source
        // equals 1; otherwise the links keep their current settings.
        if ((activeLink != null) && (activeLink.getLinkSource() == 1))
        {
            for (Link simpleModeLink : Connection.getLinks()) {
                simpleModeLink.applySettings(GlobalConfig.getLinkSettings());
            }
        }
    }

    /**
     * Returns the name of the current user profile.  If no profile is currently loaded or the last profile has been removed from storage, this method will return "Default".
     */
    public static String currentProfileName() {
        String currentName = GlobalConfig.getLastUserProfile();

        // check for profile file locally

        if (!profileExists(currentName)) {
            // Falls back to "Default" even when no "Default" file exists; unlike
            // currentOrDefaultProfileName, nothing is saved here.
            currentName = "Default";
        }

        return currentName;
    }

    /**
     * <p>Returns the name of the current user profile.  If the profile is not saved to storage, a profile with a unique name based on "Default" is saved and that name is returned.</p>
     */
    public static String currentOrDefaultProfileName() {
        String currentName = GlobalConfig.getLastUserProfile();

        // check for profile file locally

        if (!profileExists(currentName)) {
            // If the last profile is gone but "Default" is saved, this yields "Default 1".
            currentName = ProfileManager.uniqueProfileName("Default");
            // A separate copy is needed because currentName is reassigned, and the lambda can only
            // capture an effectively final variable.
            String pn = currentName;
            // The save is deferred to the Swing event thread, so the name is returned before its
            // file exists, and an immediate profileExists check may still be false.
            SwingUtilities.invokeLater(() -> {
                // save on the Swing event thread
                ProfileManager.saveProfile(pn, true);
            });
        }

        return currentName;
    }

    /**
     * Displays a dialog for creating a new user profile and returns the name entered in the dialog.
     */
    public static String newProfileDialog() {

        // Caps input at 32 characters, the same limit that validateProfileName reports.
        MaxLengthFormLine validator = new MaxLengthFormLine(32);

        NameInputDialog dialog = new NameInputDialog(AppContext.getMainFrame(), "New User Profile", "Enter Profile Name", validator);
        // The whole create runs inside the validator; an invalid name shows an error and the
        // exception is rethrown to whoever invoked the validator.
        dialog.setValidator(() -> {
            try {
                createProfile(dialog.getName());
            } catch (IllegalArgumentException ex) {
                ErrorDialogs.showError(AppContext.getMainFrame(), ex.getMessage(), "Invalid Profile Name");
                throw ex;
            }
        });
        dialog.setVisible(true);

        return dialog.getName();
    }

    /**
     * Displays a dialog for renaming an existing user profile and returns the name entered in the dialog.
     */
    public static String renameProfileDialog(String oldName) {

        MaxLengthFormLine validator = new MaxLengthFormLine(32);

        NameInputDialog dialog = new NameInputDialog(AppContext.getMainFrame(), "Rename User Profile", "Enter Profile Name", validator, oldName);
        dialog.setValidator(() -> {
            try {
                // This must be checked before the rename, because once the old file is gone
                // currentProfileName would return "Default".
                boolean isCurrent = currentProfileName().equals(oldName);
                renameProfile(oldName, dialog.getName());
                if (isCurrent) {
                    // Only the stored last-profile name and a name-change event are updated;
                    // settings are not reloaded because the file contents are unchanged.
                    GlobalConfig.setLastUserProfile(dialog.getName());
                    ViewEventBus.post(new ProfileChangedEvent(dialog.getName(), ProfileChangedEvent.Kind.CHANGED));
                }
            } catch (IllegalArgumentException ex) {
                ErrorDialogs.showError(AppContext.getMainFrame(), ex.getMessage(), "Invalid Profile Name");
                throw ex;
            }
        });
        dialog.setVisible(true);

        return dialog.getName();
    }

    /**
     * Returns {@code true} if the limit on the number of user profiles that can be saved has been reached.
     */
    public static boolean isProfileLimitReached() {
        // Counts profile files against a limit of 16; when none exist, listProfiles saves
        // "Default" as a side effect, so the count is at least 1.
        return listProfiles().size() >= 16;
    }

    //-- Private --------------------------------------------------------------

    private static void createProfile(String name) {
        // A null name does nothing; any other name is validated and then saved and loaded, so it
        // becomes the current profile.
        if (name != null) {
            validateProfileName(name);
            saveProfile(name, false);
        }
    }

    private static void renameProfile(String oldName, String newName) {
        if (newName != null) {
            // The existence check inside validation makes renaming onto a taken name throw before
            // any file is touched.
            validateProfileName(newName);
            File oldFile = new File(profileDir + oldName + ".adusr");
            if (!oldFile.exists()) {
                throw new IllegalArgumentException("Cannot rename profile '" + oldName + "': Profile does not exist");
            }
            if (!oldFile.renameTo(new File(profileDir + newName + ".adusr"))) {
                throw new IllegalArgumentException("Cannot rename profile '" + oldName + "' to '" + newName + "'");
            }
        }
    }

    /**
     * Checks run in a fixed order (characters, length, existence), and the first failure throws an
     * HTML message meant for a dialog.
     */
    private static void validateProfileName(String name) {

        boolean isValidChars = NameValidator.isValidCharacters(name);
        boolean isValidLength = NameValidator.isValidLength(name);

        if (!isValidChars) {
            throw new IllegalArgumentException("<html>Cannot use name '" + name + "' because the name contains invalid characters.<br/><br/>Please use only letters, numbers, spaces, hyphens, or underscores.</html>");
        }
        if (!isValidLength) {
            throw new IllegalArgumentException("<html>Profile name is too long (" + name.length() + " characters).<br/><br/>Please limit names to 32 characters.</html>");
        }
        if (profileExists(name)) {
            throw new IllegalArgumentException("<html>A profile with the name '" + name + "' already exists.<br/>Please choose another name.</html>");
        }
    }

    /**
     * Import user profile(s) into the destination directory.
     * @param ufs - Array of files to be imported
     * @param pd - Destination directory for imported files
     * @param owner - The UI window with focus for this operation
     */
    public static int importProfiles(File[] ufs, String pd, Window owner) {

        // The indices pair up as 0/3 skip, 1/4 replace and 2/5 rename; the first of each pair acts
        // on this file only, the second also on every later duplicate.
        Object[] options = {"Skip this profile", "Replace this profile", "Rename this profile", "Skip all duplicates", "Replace all duplicates", "Rename all duplicates"};
        Integer selectedOption = null;
        int userCfgProfileCount = 0;
        boolean replace = false;
        boolean skip = false;
        boolean autoRename = false;


        try
        {
            for (File f : ufs)
            {
                // The name is cut at the first ".adusr" using a case-insensitive match, like
                // profileFilter.
                String fileName = f.getName().substring(0, f.getName().toLowerCase().indexOf(".adusr"));

                // check if the profile already exists

                File dFile = new File(pd + File.separator + fileName + ".adusr");
                // After "Replace all duplicates" is chosen, duplicates bypass this block and are
                // overwritten by the copy below.
                if (dFile.exists() && !replace) // duplicate profile found
                {
                    if (skip)
                    {
                        // skip and do nothing
                        continue;
                    }
                    else if (autoRename)
                    {
                        // Uniqueness is checked through profileExists, which looks in profileDir,
                        // not in pd.
                        fileName = uniqueProfileName(fileName);
                    }
                    else
                    {
                        // prompt user for action

                        selectedOption = JOptionPane.showOptionDialog(owner, "A profile with the name '" + fileName + "' already exists.\n\nWould you like the system to skip this profile, replace the existing profile with the imported one, or rename the imported profile?\n\n", "Profile Already Exists", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

                        // Closing the dialog stops the whole import; files already copied stay in
                        // place and are counted.
                        if (selectedOption.equals(JOptionPane.CLOSED_OPTION)) {
                            break; // stop all import operations
                        }
                        else if (selectedOption.equals(0) || selectedOption.equals(3)) {
                            // Both skip options skip this file; only option 3 makes later
                            // duplicates skip without asking.
                            skip = selectedOption.equals(3);
                            continue; // do not save this file
                        }
                        else if (selectedOption.equals(1) || selectedOption.equals(4)) {
                            replace = selectedOption.equals(4);
                        }
                        else if (selectedOption.equals(2) || selectedOption.equals(5)) {
                            autoRename = selectedOption.equals(5);
                            // Even with option 2, the new name is chosen automatically and the
                            // user is not asked to type one.
                            fileName = uniqueProfileName(fileName);
                        }
                    }
                }

                // save the profile using the original name or a new one

                Files.copy(f.toPath(), new File(pd + File.separator + fileName + ".adusr").toPath(), StandardCopyOption.REPLACE_EXISTING);
                // The count includes replaced and renamed files but not skipped ones.
                userCfgProfileCount++;
            }

        } catch (IOException ex) {
            // An I/O error ends the loop, and the returned count covers only files copied before
            // it.
            ex.printStackTrace();
        }

        return userCfgProfileCount;
    }
}
