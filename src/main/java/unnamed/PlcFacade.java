/*
 * Forwards every PLC, project and file-transfer request to a ProjectService and returns that
 * service's answer unchanged. Each public method builds a fresh service through ensureService
 * before delegating, so the facade keeps no connection or session state of its own between calls.
 * Anything a sequence such as initLink, readLinkData and closeLink relies on travels in the link
 * object passed in. The only shared state is the service field, which lets getMessage report on
 * whichever call ran last.
 */
package unnamed;

import com.renlalio.comm.data.DataModule;
import com.renlalio.common.model.ftp.AdcVersionId;
import com.renlalio.common.model.ftp.FtpFileInfo;
import com.renlalio.common.model.plc.AdcCpuErrorData;
import com.renlalio.common.model.plc.AdcCpuEventData;
import com.renlalio.common.model.plc.AdcModule;
import com.renlalio.common.model.plc.AdcModuleKey;
import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.system.transfer.StatusPanel;
import com.renlalio.common.model.tag.AdcTag;

import java.util.Vector;

/**
 * Provides public access to the methods used for PLC communication. Every call
 * is delegated to a new ProjectService.
 */
public class PlcFacade
{

	/**
	 * Holds the service created by the latest call and is replaced on every delegation; it is null
	 * until the first call, which is the case getMessage guards against.
	 */
	private ProjectService service;

	/**
	 * @return the message of the most recently created service, or null if no
	 *         service was created yet
	 */
	public String getMessage()
	{
		// Reflects only the latest call: after readRegisters and then getCpuState, this returns
		// the message of the service used by getCpuState, and the readRegisters message is gone.
		return this.service != null ? this.service.getMessage() : null;
	}

	// Always creates a new service and remembers it for getMessage()
	private ProjectService ensureService()
	{
		// Overwriting the field rather than reusing it is what ties getMessage to the most recent
		// operation; the earlier service is no longer referenced here.
		this.service = new ProjectService();
		return this.service;
	}

	/**
	 * Query link for status and returns the status.
	 * @param link The link to get status for
	 * @param isAsyncStatus Whether this should be asynchronous
	 * @return The status of the link
	 */
	public int getLinkStatus(final AdcProjectLink link, final boolean isAsyncStatus)
	{
		// Each call gets its own service, so two status queries in a row never share a service
		// instance.
		return this.ensureService().getLinkStatus(link, isAsyncStatus);
	}

	/**
	 * Opens and checks status of the connection
	 * @param link The link to set up
	 * @param connectionOptions The options used by this connection
	 * @param panel The panel used to update status
	 */
	public void initLink(final AdcProjectLink link, final ConnectionOptions connectionOptions, final StatusPanel panel)
	{
		// The panel is passed through untouched; this facade never updates it itself.
		this.ensureService().initLink(link, connectionOptions, panel);
	}

	/**
	 * @param link the link to the data
	 * @return the raw data as byte array
	 */
	public byte[] readLinkData(final AdcProjectLink link)
	{
		return this.ensureService().readLinkData(link);
	}

	/**
	 *
	 * @param link the PLC link to use
	 * @param start the first register to read
	 * @param count number of values to return
	 * @return the register values
	 */
	public int[] readRegisters(final AdcProjectLink link, final int start, final int count)
	{
		// start and count go through unchecked here; any range validation is left to the service.
		return this.ensureService().readRegisters(link, start, count);
	}

	/**
	 * Gets a Version ID of a module
	 * @param link - PLC the module belongs to.
	 * @param key - Managed key of the device.
	 * @return Version ID.
	 */
	public AdcVersionId getModuleVersion(final AdcProjectLink link, final AdcModuleKey key)
	{
		return this.ensureService().getModuleVersion(link, key);
	}

	/**
	 * Disposes of the session
	 * @param session The session type
	 */
	public void disposeSession(final Command2 session)
	{
		// Unlike the other methods this takes a session rather than a link, yet it still runs on a
		// freshly created service like every other call.
		this.ensureService().disposeSession(session);
	}

	/**
	 * Closes down the link
	 * @param link The link to close
	 */
	public void closeLink(final AdcProjectLink link)
	{
		this.ensureService().closeLink(link);
	}

	/**
	 * Gets the revision of the project
	 * @param project The project to get revision of
	 * @return the revision of the project
	 */
	public int getProjectRevision(final AdcProject project)
	{
		return this.ensureService().getProjectRevision(project);
	}

	/**
     * Load a PLC object
	 * @param project The project to load plc from
	 * @param id The ID to use to load plc
	 * @return The loaded PLC
	 */
	public AdcPlc loadPlc(final AdcProject project, final AdcVersionId id)
	{
		return this.ensureService().loadPlc(project, id);
	}

    /**
     * Reads data from a PLC module.
     * @param project The project using this PLC
     * @param link PLC Link object configured for connection
     * @param module The module to be read.
     * @param dataLength The data length of the module.
     * @param plcModule The PLC module.
     * @return The data that was read
     */
	public Object readModuleData(final AdcProject project, final AdcProjectLink link, final DataModule module, final int dataLength,
			final AdcModule plcModule)
	{
		return this.ensureService().readModuleData(project, link, module, dataLength, plcModule);
	}

	/**
	 * Transfers a file
	 * @param fileInfo The file information
	 */
	public void transferFile(final FtpFileInfo fileInfo)
	{
		// The file info carries everything the transfer needs; no link is passed at this level.
		this.ensureService().transferFile(fileInfo);
	}

	/**
	 * Writes the tags to a given link
	 * @param link The link to write to
	 * @param tags The tags to write
	 * @param tagWriteCallback The callback for the write
	 */
	public void writeTags(final AdcProjectLink link, final Vector<AdcTag> tags, final TagWriteCallback tagWriteCallback)
	{
		// The callback is handed straight to the service, so when it fires is decided there.
		this.ensureService().writeTags(link, tags, tagWriteCallback);
	}

	/**
	 * Gets any CPU errors that were found.
	 *
	 * @param link The link to get errors for
	 * @param moduleId The module ID of the CPU to read the errors from
	 * @return Vector of AdcCpuErrorData
	 * @see AdcCpuErrorData
	 */
	public Vector<AdcCpuErrorData> getCpuErrors(final AdcProjectLink link, final int moduleId)
	{
		// moduleId selects which CPU's errors are read; the returned Vector comes straight from
		// the service.
		return this.ensureService().getCpuErrors(link, moduleId);
	}

	/**
	 *
	 * @param link The link to use
	 * @param cpuModuleAddress The CPU address of the PLC
	 * @return the CPU state
	 */
	public int getCpuState(final AdcProjectLink link, final int cpuModuleAddress)
	{
		return this.ensureService().getCpuState(link, cpuModuleAddress);
	}

	/**
	 * Reads messages from the CPU
	 *
	 * @param link The link to use
	 * @param cpuModuleId The module ID of the CPU
	 * @return A collection of events for this CPU
	 * @see AdcCpuEventData
	 */
	public Vector<AdcCpuEventData> getCpuEvents(final AdcProjectLink link, final int cpuModuleId)
	{
		// Events, like errors, are returned as the service built them, with no filtering here.
		return this.ensureService().getCpuEvents(link, cpuModuleId);
	}
}
