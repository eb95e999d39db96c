/*
 * The transfer that the start runs without a window, for the PLC at PAC_IP_ADDR or the USB device
 * at PAC_USB_IP, and that of the open project: transfer compiles a project and downloads it to the
 * PLC, updateFirmware sends a firmware package. Each returns the status code the process exits
 * with, 0 when done.
 */
package unnamed;

import com.renlalio.comm.data.PackageCatalog;
import com.renlalio.common.model.ftp.AdcVersionId;
import com.renlalio.common.model.plc.AdcModuleKey;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.system.TransferSettings.TransferMode;

import java.io.File;

public class ProjectTransfer
{
	private final AdcProjectLink link;
	private String message;

	public ProjectTransfer(AdcProjectLink link)
	{
		this.link = link;
	}

	/**
	 * For the device with the USB id; it is reached at the address its USB link gives.
	 */
	public ProjectTransfer(String usbId)
	{
		this(UsbSupport.openLink(usbId));
	}

	// the start hands on its command line too; the transfer needs nothing more from it
	public ProjectTransfer(AdcProjectLink link, AppOptions options)
	{
		this(link);
	}

	public ProjectTransfer(String usbId, AppOptions options)
	{
		this(usbId);
	}

	public String getMessage()
	{
		return message;
	}

	/**
	 * Opens the project file, compiles it and downloads it to the PLC (as downloadProjectLink
	 * does), under the destination name when one is given; a runtime transfer keeps the CPU
	 * running.
	 */
	public int transfer(String fileName, String dest, String target, boolean runtime)
	{
		if (link == null)
		{
			message = "No device address is set for the USB link";
			ErrorLogger.log(ErrorLogger.ERROR, message);
			return 600;
		}
		ProjectFileManager files = new ProjectFileManager();
		AdcProject project = new File(fileName).isFile() ? files.openProjectFromPath(fileName, false, true) : null;
		if (project == null)
		{
			message = "Cannot open the project file " + fileName;
			ErrorLogger.log(ErrorLogger.ERROR, message);
			return 1;
		}
		// the compile and the writers work on the current project
		com.renlalio.common.model.system.AdcSystem.setProject(project);
		try
		{
			CompileResult result = files.buildProject(project, TransferMode.DEBUG, runtime, null);
			if (result.getStatus() == 0)
			{
				File runtimeDir = ProjectFileIo.tempDir();
				// the start hands the destination on as a path; the project is named by its last part
				new ProjectLinkDownloader(dest == null ? null : new File(dest).getName()).download(0, link, project, 1, 1, 0, runtime, result, runtimeDir);
				ProjectFileIo.deleteTree(runtimeDir.getPath());
			}
			return report(result);
		}
		finally
		{
			new ProjectService().closeLink(link);
		}
	}

	/** The status of a compile and download, whose first error is the message (and logged). */
	private int report(CompileResult result)
	{
		message = result.getStatus() == 0 ? "Downloaded to " + link.getAddress() : result.getFirstError().getMessage();
		if (result.getStatus() != 0)
			ErrorLogger.log(ErrorLogger.ERROR, "Transfer to " + link.getAddress() + " failed: " + message);
		return result.getStatus();
	}

	/**
	 * Catalogs the firmware package for the CPU's current firmware and sends its files; 1 when
	 * the package holds nothing for it.
	 */
	public int updateFirmware(String fileName, String lib)
	{
		if (link == null)
		{
			message = "No device address is set for the USB link";
			ErrorLogger.log(ErrorLogger.ERROR, message);
			return 600;
		}
		ProjectService service = new ProjectService();
		try
		{
			AdcVersionId current = service.getModuleVersion(link, AdcModuleKey.getCpuModuleKey());
			if (current == null)
			{
				message = service.getMessage();
				ErrorLogger.log(ErrorLogger.ERROR, message);
				return 600;
			}
			PackageCatalog catalog = new PackageCatalog(new File(fileName), current);
			try
			{
				if (catalog.isEmpty())
				{
					message = catalog.isNewerFormat() ? "The package has a newer format" : "The package holds no firmware";
					return 1;
				}
				int status = service.updateFirmware(link, catalog, lib);
				message = service.getMessage();
				return status;
			}
			finally
			{
				catalog.reset();
			}
		}
		finally
		{
			service.closeLink(link);
		}
	}

	/**
	 * For a project, reached through the link each project names.
	 */
	public ProjectTransfer()
	{
		this((AdcProjectLink) null);
	}

	/**
	 * Compiles the project and downloads it to the PLC its link names (downloadProjectLink).
	 */
	public int transfer(AdcProject project)
	{
		ProjectTransfer transfer = new ProjectTransfer(link != null ? link : project.getCommLink());
		if (transfer.link == null)
		{
			message = "The project has no link to a PLC: connect first (PLC > Connect)";
			com.renlalio.apps.ui.ErrorDialogs.showError(com.renlalio.apps.util.AppContext.getMainFrame(), message, "Transfer Project");
			return 600;
		}
		int status = transfer.report(new ProjectFileManager().downloadProjectLink(project, transfer.link));
		message = transfer.getMessage();
		if (status != 0)
			com.renlalio.apps.ui.ErrorDialogs.showError(com.renlalio.apps.util.AppContext.getMainFrame(),
					"Transfer failed: " + message, "Transfer Project");
		if (status == 0)
		{
			// the editors mark their texts as differing from the saved project
			com.renlalio.apps.pac.view.EventBus.post(new com.renlalio.apps.pac.view.events.ProjectChangedEvent(project,
					com.renlalio.apps.pac.view.events.ProjectChangedEvent.Type.DOWNLOADED));
		}
		return status;
	}

	/**
	 * Reads the HMI file: status 0 with its data, 1 when it can't be read.
	 */
	public com.renlalio.comm.data.CommResult readHmiImportData(String hmiPath)
	{
		File dir = ProjectFileIo.tempDir();
		try
		{
			if (ProfileIO.extractTo(hmiPath, ProfileIO.FileKind.HMI, dir.getPath()) != 0)
				return new com.renlalio.comm.data.CommResult(1, null);
			java.util.Properties props = new java.util.Properties();
			try (java.io.InputStream in = new java.io.FileInputStream(new File(dir, "program.pld")))
			{
				props.loadFromXML(in);
			}
			return new com.renlalio.comm.data.CommResult(0, new com.renlalio.common.model.hmi.HMIImportData(
					new com.renlalio.common.model.hmi.HMIDataManager(),
					props.getProperty("PROJECT_KEY") == null ? null : java.util.UUID.fromString(props.getProperty("PROJECT_KEY"))));
		}
		catch (java.io.IOException e)
		{
			ErrorLogger.logException(e);
			return new com.renlalio.comm.data.CommResult(1, null);
		}
		finally
		{
			ProjectFileIo.deleteTree(dir.getPath());
		}
	}
}
