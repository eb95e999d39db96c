/*
 * Project-wide operations on a project's sources. validate compiles the project's tasks for a
 * transfer mode, on the project's own CPU, and returns the compile result. write and
 * readTaskGroup keep a task library group in its .adtkl store: the library's magic bytes, then
 * the group as XML.
 */
package unnamed;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.TaskLibrary;
import com.renlalio.common.model.project.TaskLibrary.TaskGroup;
import com.renlalio.common.model.system.transfer.TransferMode;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class CsvFormats
{
    /**
     * The two CSV layouts of a project's tags: the basic one and the extended one, which adds
     * the columns the basic one leaves out.
     */
    public enum CsvFormat
    {
        csvFileBasic,
        csvFileExtended
    }

    public CompileResult validate(AdcProject project, TransferMode transferMode)
    {
        return new ParseResult(project, transferMode, null).compileTasks(project.getTasks());
    }

    /**
     * Writes the group to its store, replacing the file; a failure is logged and leaves the file
     * as it was.
     */
    public boolean write(TaskGroup group)
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(TaskLibrary.magicBytes);
            Marshaller marshaller = JAXBContext.newInstance(TaskGroup.class).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(group, out);
            Files.write(new File(group.getStore()).toPath(), out.toByteArray());
            return true;
        }
        catch (IOException | JAXBException e)
        {
            ErrorLogger.log(e);
            return false;
        }
    }

    /**
     * Reads the group kept in the file, which becomes its store; null when the file is not a
     * task library group or cannot be read.
     */
    public TaskGroup readTaskGroup(String filePath)
    {
        try
        {
            byte[] data = Files.readAllBytes(new File(filePath).toPath());
            int n = TaskLibrary.magicBytes.length;
            if (data.length < n || !Arrays.equals(Arrays.copyOf(data, n), TaskLibrary.magicBytes))
                return null;
            TaskGroup group = (TaskGroup) JAXBContext.newInstance(TaskGroup.class).createUnmarshaller()
                    .unmarshal(new ByteArrayInputStream(data, n, data.length - n));
            group.setStore(filePath);
            return group;
        }
        catch (IOException | JAXBException e)
        {
            ErrorLogger.log(e);
            return null;
        }
    }

    /**
     * Saves the project to its file, as ProjectFileManager does: 0 when it is written.
     */
    public int saveProject(AdcProject project)
    {
        return new ProjectFileManager().saveProject(project);
    }

    /**
     * Makes a project that has just been saved for the first time the one the model works on.
     */
    public void initializeProject(AdcProject project)
    {
        com.renlalio.apps.pac.util.PacUtils.initializeProject(project);
    }

    /**
     * The folder a project's files are kept in while it is open: its temp folder, which saving
     * packs into the project file.
     */
    public static File getProjectFolder(AdcProject project, boolean create)
    {
        return ProjectFileManager.getTempProjDir(project, create);
    }
}
