/*
 * The application-wide state of the model: the project being worked on and the tag dictionary
 * that is installed for the program module being edited or loaded. With no dictionary installed,
 * the project's own tag name dictionary is the active one.
 */
package com.renlalio.common.model.system;

import com.renlalio.common.model.project.AdcProject;

import java.io.File;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.swing.filechooser.FileSystemView;

import unnamed.TagDictionary;
import unnamed.TagNameDictionary;

public class AdcSystem {

    private static AdcProject project;
    private static TagDictionary tagDictionary;

    // whether a project being loaded drops the InTest flag its tasks were saved with
    private static boolean ignoreInTestOnLoad;

    public static boolean isIgnoreInTestOnLoad() {
        return ignoreInTestOnLoad;
    }

    public static void setIgnoreInTestOnLoad(boolean ignore) {
        ignoreInTestOnLoad = ignore;
    }

    public static AdcProject getProject() {
        return project;
    }

    public static void setProject(AdcProject newProject) {
        project = newProject;
    }

    /**
     * Makes the project the one being worked on, with no dictionary installed, so that its own tag
     * name dictionary is the active one.
     */
    public static void initialize(AdcProject newProject) {
        project = newProject;
        tagDictionary = null;
    }

    public static AdcProject getCurrentProject() {
        return project;
    }

    /**
     * The program module at system level, which is the current project.
     */
    public static AdcProject getCurrent() {
        return project;
    }

    /**
     * The installed dictionary; when none is installed, the current project's tag name
     * dictionary, and null when there is no project either.
     */
    public static TagDictionary getTagDictionary() {
        if (tagDictionary != null) {
            return tagDictionary;
        }
        return project == null ? null : project.getTagnameDictionary();
    }

    /**
     * Installs a dictionary, null to fall back to the project's, and returns the one that was
     * installed before (null when none was).
     */
    public static TagDictionary setTagDictionary(TagDictionary dictionary) {
        TagDictionary old = tagDictionary;
        tagDictionary = dictionary;
        return old;
    }

    /**
     * The current project's tag name dictionary, null without a project.
     */
    public static TagNameDictionary getTagNameDictionary() {
        return project == null ? null : project.getTagnameDictionary();
    }

    /** The last cell index of a ladder rung: 16 instruction cells, each after its junction cell. */
    private static final int MAX_COLUMN = 31;

    public static int getMaxColumn() {
        return MAX_COLUMN;
    }

    /**
     * The project of the CPU being programmed, against which text programs are parsed.
     */
    public static AdcProject getCurrentCpu() {
        return project;
    }

    /**
     * Installs the dictionary that tags read next are bound to, null to fall back to the
     * project's; a library task installs its own while its program is read.
     */
    public static void updateDictionary(TagDictionary dictionary) {
        setTagDictionary(dictionary);
    }

    /**
     * The folder where task library groups are kept until the user picks another: the user's
     * own folder of the application.
     */
    public static String getDefaultStoreFolder() {
        return getUserDirectory().getPath();
    }

    /**
     * The folder of the web pages that are packaged for the PLC: the "pac.webroot" setting (a
     * system property), by default the "web" folder of the working directory.
     */
    public static String getWebRootFolder() {
        return System.getProperty("pac.webroot", new File("web").getAbsolutePath());
    }

    // the web files are gathered from the web root
    public static String getWebFilesFolder() {
        return getWebRootFolder();
    }

    /**
     * The user's own folder of the application in the documents folder, the one that also holds
     * the user profiles; gadget images are copied to its "images" folder.
     */
    public static File getUserDirectory() {
        return new File(FileSystemView.getFileSystemView().getDefaultDirectory(), "ExampleVendor" + File.separator + "Productivity Suite");
    }

    // the user's own folder as a path ending in a separator, so a name can be appended
    public static String getUserDataPath() {
        return getUserDirectory().getPath() + File.separator;
    }

    // the files that exported gadgets use are gathered here
    public static File getExportsDirectory() {
        return new File(getUserDirectory(), "exports");
    }

    public static File getTempDirectory() {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    /*
     * Each DTLS option for the UDP channel connections is supported when this Java runtime offers
     * DTLS.
     */

    public static boolean isFirstDtlsOptionSupported() {
        return isDtlsAvailable();
    }

    public static boolean isSecondDtlsOptionSupported() {
        return isDtlsAvailable();
    }

    public static boolean isThirdDtlsOptionSupported() {
        return isDtlsAvailable();
    }

    public static boolean isFourthDtlsOptionSupported() {
        return isDtlsAvailable();
    }

    private static boolean isDtlsAvailable() {
        try {
            SSLContext.getInstance("DTLS");
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    // the version of the project file being read, null when none is
    private static com.renlalio.common.model.ftp.AdcVersionId projectVersion;
    private static boolean testVersion;

    public static com.renlalio.common.model.ftp.AdcVersionId getProjectVersion() {
        return projectVersion;
    }

    public static void setProjectVersion(com.renlalio.common.model.ftp.AdcVersionId version) {
        projectVersion = version;
    }

    /**
     * Whether the program may run without a display (the headless option): nothing in the program
     * opens it, so it stays closed.
     */
    public static boolean avl() {
        return false;
    }

    // whether this is a test build of the software; a release build is not
    public static boolean isTestVersion() {
        return testVersion;
    }
}
