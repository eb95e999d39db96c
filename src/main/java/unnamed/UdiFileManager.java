/*
 * Loads and saves UDI definitions kept in a project's "program.udi" file and in library files. A
 * file holds the encrypted serializer output followed by the raw version bytes of a FileFormat.
 * Reading splits off those trailing bytes, picks the format, decrypts with its key and
 * deserializes; writing does the reverse with the latest format. loadUdis merges a project file
 * into the singleton UDIDataManager, and saveProject writes that singleton back. Failures are
 * logged and reported as null or a status of 1.
 */
package unnamed;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.UDILibrary;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.udi.StructuredTextUDI;
import com.renlalio.common.model.udi.UDIDataManager;
import com.renlalio.common.model.udi.UDIDefinition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UdiFileManager {

    public List<UDIDefinition> loadUdis(AdcProject proj) {
        // The same folder and file name are used by saveProject, so loading and saving meet on one
        // file.
        final File file = CsvFormats.getProjectFolder(proj, false);
        final File udis = new File(file, "program.udi");

        final UDIDataManager mgr = UDIDataManager.getInstance();

        // A missing or unreadable file returns the singleton's existing definitions unchanged.
        if (udis.isFile()) {
            final UDIDataManager data = readEncryptedManager(udis);
            if (data != null) {
                data.updateUDIRefs(proj);
                // After the merge, the loop below runs over every definition in the singleton, not
                // only those just read.
                mgr.join(data);
                ProgramAnalyzer.TagBlockAnalyzer blockParser = null;
                for (UDIDefinition udiDef : mgr.getUDIDefs()) {
                    if (udiDef instanceof StructuredTextUDI) {
                        StructuredTextUDI stUDI = (StructuredTextUDI)udiDef;
                        stUDI.trimPlacedInstructionLists();
                        if (blockParser == null) {
                            // A single analyzer is created lazily and reused for every
                            // structured-text UDI; its tag blocks are read after each parse.
                            blockParser = new ProgramAnalyzer.TagBlockAnalyzer(new ParseResult(proj), false);
                        }
                        blockParser.parseTagBlocks(stUDI, stUDI.getContent());
                        stUDI.setTagBlocks(blockParser.getTagBlocks());
                    }
                }
            }
        }
        return mgr.getUDIDefs();
    }

    public List<UDIDefinition> getUdis(AdcProject proj) {
        if( proj.getUDIManager() != null) {
        	return proj.getUDIManager().getUDIDefs();
        } else {
        	// A project without a UDI manager gives a fresh empty list.
        	return new ArrayList<UDIDefinition>();
        }
    }

    public UDILibrary.UDIGroup loadLibraryGroup(File udiFile) {
        final UDIDataManager udiMgr = readManager(udiFile);
        if( udiMgr == null ) {
        	return null;
        }
        UDILibrary.UDIGroup udiGrp = null;
        // A manager that already is a group is used as is. Any other is wrapped in a group named
        // after the file without its trailing ".udi", so "motors.udi" becomes "motors".
        if( udiMgr instanceof UDILibrary.UDIGroup) {
            udiGrp = ((UDILibrary.UDIGroup) udiMgr);
        } else {
            udiGrp = new UDILibrary.UDIGroup();
            udiGrp.setUDIDefs(udiMgr.getUDIDefs());
            udiGrp.setUnassignedKeys(udiMgr.getUnassignedKeys());
            udiGrp.setName(udiFile.getName().replaceFirst("\\.udi$", ""));
        }
        udiGrp.updateUDIRefs(AdcSystem.getCurrentProject());

        return udiGrp;
    }

    public UDIDataManager readManager(File udiFile) {
        UDIDataManager data = null;
        if( udiFile.isFile() ) {
        	data = readEncryptedManager(udiFile);
        }
        return data;
    }

    private UDIDataManager readEncryptedManager(File udis) {
        UdiSerializer serializer = null;
        UDIDataManager data = null;
        // The project dictionary is cleared for the read and restored in finally, even when
        // reading fails.
        UDIDefinition.clearProjectDictionary();
        try (FileInputStream in = new FileInputStream(udis);) {
            byte[] cypher = in.readAllBytes();
            // The trailer length comes from the latest format, so every known format is assumed to
            // use version bytes of that length. With N bytes, the last N bytes of the file are the
            // version.
            byte[] ver = new byte[FileFormat.getLatest().getVersion().length];

            // The format version is stored after the encrypted content
            for (int i = cypher.length- ver.length, j = 0; i < cypher.length; i++, j++) {
                ver[j] = cypher[i];
            }
            cypher = Arrays.copyOf(cypher, cypher.length - ver.length);

            // An unknown version gives a null format; format.getKey() then throws
            // NullPointerException, which the catch below turns into a null result.
            FileFormat format = FileFormat.fromVersion(ver);
            ByteArrayInputStream cypherIn = new ByteArrayInputStream(cypher);
            ByteArrayOutputStream plainOut = new ByteArrayOutputStream();
            StreamCrypto.decrypt(cypherIn, plainOut, format.getKey());
            cypher = plainOut.toByteArray();

            serializer = new UdiSerializer();
            data = serializer.read(cypher);
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        } finally {
            UDIDefinition.restoreProjectDictionary();
        }
        return data;
    }

    /**
     * Save the udi file
     */
    public int saveProject(AdcProject proj) {
        final File file = CsvFormats.getProjectFolder(proj, false);
        final File udis = new File(file, "program.udi");
        return saveToFile(udis.getPath(), UDIDataManager.getInstance());
    }

    /**
     * Save the given manager's UDIs into the given file.
     */
    public int saveToFile(String path, UDIDataManager manager) {
        // A nonzero status from the serializer is returned before anything is written.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();) {
            UdiSerializer serializer = new UdiSerializer();
            int statusCode = serializer.write(manager, out);
            if (statusCode != 0) {
                return statusCode;
            }
            byte[] plain = out.toByteArray();

            ByteArrayInputStream plainIn = new ByteArrayInputStream(plain);
            ByteArrayOutputStream cypherOut = new ByteArrayOutputStream();
            FileFormat format = FileFormat.getLatest();
            StreamCrypto.encrypt(plainIn, cypherOut, format.getKey());
            // The version bytes follow the encrypted content, matching what readEncryptedManager
            // strips from the end.
            cypherOut.write(format.getVersion());


            // Any existing file at the path is overwritten. A write failure, like any other
            // exception, yields status 1.
            try (FileOutputStream fileOut = new FileOutputStream(new File(path));) {
                fileOut.write(cypherOut.toByteArray());
            } catch (IOException e) {
                ErrorLogger.log(e);
                statusCode = 1;
            }
            return statusCode;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return 1;
        }
    }
}
