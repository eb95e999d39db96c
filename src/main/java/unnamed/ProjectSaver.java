/*
 * Packages a project whose program.prj is in its temp folder into its .adpro file: writes the
 * version entry program.pld and the part entries beside it, then zips the folder. A project with
 * passwords on its user accounts is saved encrypted: the LOCKED mark, the length of the account
 * chunk, the chunk (compressed accounts and their checksum), then the archive encrypted with the
 * session key, the layout ProjectFileManager.unlockProjectFile reads.
 */
package unnamed;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.security.AdcUserAccountList;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

import unnamed.ProfileIO.FileKind;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;

public class ProjectSaver {

   // the entries beside program.prj that an opened archive must hold
   private static final String[] PART_EXTENSIONS = {".tag", ".for", ".cfg", ".dat", ".act"};

   /**
    * Saves the project to its path name; 0 when done, 1 when it fails.
    */
   public int save(AdcProject project) {
      File dir = ProjectFileManager.getTempProjDir(project, true);
      try {
         Properties props = new Properties();
         props.setProperty("PROJ_VER", VersionInfo.fileVersion.toString());
         props.setProperty("SW_VER", VersionInfo.getAppVersionId().toString());
         props.setProperty("TEST_FEATURES", Boolean.toString(AdcSystem.isTestVersion()));
         try (OutputStream out = new FileOutputStream(new File(dir, "program.pld"))) {
            props.storeToXML(out, null);
         }
         // The tag entry lists the tag names; the project itself, all its parts included, is in
         // program.prj, so the other part entries stay empty.
         for (String ext : PART_EXTENSIONS) {
            try (PrintWriter w = new PrintWriter(new File(dir, "program" + ext), "UTF-8")) {
               if (ext.equals(".tag")) {
                  for (AdcTag tag : project.getTags()) {
                     w.println(tag.getName());
                  }
               }
            }
         }
         AdcUserAccountList accounts = project.getUserAccountList();
         if (accounts == null || !accounts.hasPasswords()) {
            return ProfileIO.packTo(dir.getPath(), project.getPathName(), FileKind.PROJECT);
         }
         File plain = File.createTempFile("adc", "pack");
         try {
            if (ProfileIO.packTo(dir.getPath(), plain.getPath(), FileKind.PROJECT) != 0) {
               return 1;
            }
            writeEncrypted(accounts, plain, new File(project.getPathName()));
            return 0;
         } finally {
            plain.delete();
         }
      } catch (Exception e) {
         ErrorLogger.logException(e);
         return 1;
      }
   }

   private void writeEncrypted(AdcUserAccountList accounts, File plain, File dest) throws Exception {
      ByteArrayOutputStream packed = new ByteArrayOutputStream();
      try (DeflaterOutputStream z = new DeflaterOutputStream(packed)) {
         z.write(new UserAccountReader().write(accounts));
      }
      byte[] chunk = ChecksumChecker.append(packed.toByteArray());
      try (DataOutputStream out = new DataOutputStream(new FileOutputStream(dest));
           InputStream in = new FileInputStream(plain)) {
         out.write(FileKind.LOCKED.getMark());
         out.writeInt(chunk.length);
         out.write(chunk);
         accounts.encryptWithSessionKey(in, out);
      }
   }
}
