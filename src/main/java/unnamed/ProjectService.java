/*
 * The PLC operations behind PlcFacade and the transfers: each call sends its requests over the
 * connection of the link's address and waits for the answers. Connections opened here are kept per
 * address until closeLink. The text of the last outcome is kept for getMessage.
 */
package unnamed;

import com.renlalio.comm.data.DataModule;
import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.comm.data.PackageCatalog;
import com.renlalio.comm.data.PackageEntry;
import com.renlalio.common.model.ftp.AdcVersionId;
import com.renlalio.common.model.ftp.FtpFile;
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
import com.renlalio.common.model.tag.AdcTagList;
import com.renlalio.data.DataSerializer;
import com.renlalio.data.VersionId;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class ProjectService
{
	/** Connections opened by initLink or a call, by link address. */
	private static final Map<String, SocketConnection> connections = new ConcurrentHashMap<>();

	private String message;

	public String getMessage()
	{
		return message;
	}

	/**
	 * The connection to the link's PLC, opened when there is none; null (with a message) when it
	 * cannot be opened.
	 */
	private Connection connection(AdcProjectLink link)
	{
		// the application's connection, when it goes to this address
		if (AppContext.getConnection() instanceof SocketConnection app && !app.isClosed()
				&& app.getAddress().equals(link.getAddress()))
			return app;
		SocketConnection conn = connections.get(link.getAddress());
		if (conn != null && !conn.isClosed())
			return conn;
		try
		{
			conn = SocketConnection.open(link);
			connections.put(link.getAddress(), conn);
			return conn;
		}
		catch (IOException e)
		{
			message = "Cannot connect to " + link.getAddress() + ": " + e.getMessage();
			return null;
		}
	}

	/**
	 * Sends one request to the link's PLC and waits for its answer: status 600 when no
	 * connection could be made.
	 */
	Reply call(AdcProjectLink link, Command.CommandType type, Object args)
	{
		Connection conn = connection(link);
		if (conn == null)
			return new Reply(600);
		CompletableFuture<Reply> answer = new CompletableFuture<>();
		Command2 request = new Command2();
		request.setType(type);
		request.setArgs(args);
		request.setTarget(link);
		request.setReplyHandler((ctx, reply) -> answer.complete(reply));
		if (!conn.send(request))
			answer.complete(new Reply(903));
		Reply reply = answer.completeOnTimeout(new Reply(903), Settings.getTimeout() + 500, TimeUnit.MILLISECONDS).join();
		message = type + (reply.getStatus() == 0 ? " done" : " failed with status " + reply.getStatus());
		return reply;
	}

	public int getLinkStatus(AdcProjectLink link, boolean isAsyncStatus)
	{
		if (isAsyncStatus)
		{
			// the answer is not waited for; the status tells whether the request could go out
			Connection conn = connection(link);
			if (conn == null)
				return 600;
			Command2 request = new Command2();
			request.setType(Command.CommandType.GET_LINK_STATUS);
			request.setTarget(link);
			request.setReplyHandler((ctx, reply) -> message = "Link status " + reply.getStatus());
			return conn.send(request) ? 0 : 903;
		}
		return call(link, Command.CommandType.GET_LINK_STATUS, null).getStatus();
	}

	/**
	 * The components the link's CPU reports, by name; null when it does not answer.
	 */
	public Map<String, PackageEntry> getPackageEntries(AdcProjectLink link)
	{
		Reply reply = call(link, Command.CommandType.GET_PACKAGE_ENTRIES, null);
		if (reply.getStatus() != 0)
			return null;
		Map<String, PackageEntry> entries = new java.util.LinkedHashMap<>();
		// each: name, version, whether it is enabled
		for (Object o : (List<?>) reply.getData())
		{
			List<?> e = (List<?>) o;
			PackageEntry entry = new PackageEntry(null, (String) e.get(0), new VersionId((Integer) e.get(1)).toString(), null);
			entry.setDisabled(!(Boolean) e.get(2));
			entries.put(entry.getTitle(), entry);
		}
		return entries;
	}

	public void initLink(AdcProjectLink link, ConnectionOptions connectionOptions, StatusPanel panel)
	{
		if (panel != null)
			panel.setStatus("Connecting to " + link.getAddress());
		Reply reply = call(link, Command.CommandType.GET_LINK_STATUS, null);
		if (panel != null)
			panel.setStatus(message);
		if (connectionOptions != null)
			connectionOptions.handleReply(link, reply);
	}

	public byte[] readLinkData(AdcProjectLink link)
	{
		Reply reply = call(link, Command.CommandType.READ_LINK_DATA, null);
		return reply.getStatus() == 0 ? (byte[]) reply.getData() : null;
	}

	/**
	 * Reads count bytes of the PLC memory from the address, as one block.
	 */
	private byte[] readMemory(AdcProjectLink link, int address, int count)
	{
		Vector<Object> args = new Vector<>(List.of(1, address, count));
		Reply reply = call(link, Command.CommandType.TRANSFER_MEMORY_DATA, args);
		return reply.getStatus() == 0 ? (byte[]) ((Vector<?>) reply.getData()).get(3) : null;
	}

	/**
	 * Registers are the 32-bit words of the PLC memory, register n at byte address 4n, in the
	 * PLC's byte order.
	 */
	public int[] readRegisters(AdcProjectLink link, int start, int count)
	{
		byte[] bytes = readMemory(link, start * 4, count * 4);
		if (bytes == null)
			return null;
		int[] values = new int[count];
		ByteBuffer.wrap(bytes).order(link.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(values);
		return values;
	}

	public AdcVersionId getModuleVersion(AdcProjectLink link, AdcModuleKey key)
	{
		ModuleLocation at = key.getLocation();
		Reply reply = call(link, Command.CommandType.GET_MODULE_VERSION,
				new Vector<Object>(List.of(at.getGroup(), at.getBase(), at.getSlot())));
		if (reply.getStatus() != 0)
			return null;
		int v = (Integer) reply.getData();
		return new AdcVersionId(v >>> 24, (v >>> 16) & 0xFF, (v >>> 8) & 0xFF, v & 0xFF);
	}

	/**
	 * Ends the session on the PLCs of the open connections: the monitor groups made in it are
	 * dropped.
	 */
	public void disposeSession(Command2 session)
	{
		for (SocketConnection conn : connections.values())
		{
			Command2 request = new Command2();
			request.setType(Command.CommandType.DISPOSE_SESSION);
			request.setArgs(session.getRequestId());
			request.setTarget(session);
			request.setReplyHandler((ctx, reply) -> message = "Session disposed with status " + reply.getStatus());
			conn.send(request);
		}
	}

	public void closeLink(AdcProjectLink link)
	{
		SocketConnection conn = connections.remove(link.getAddress());
		if (conn != null)
			conn.close();
	}

	/**
	 * The revision part of the project's version.
	 */
	public int getProjectRevision(AdcProject project)
	{
		return project.getVersionIdIntValue() & 0xFF;
	}

	public AdcPlc loadPlc(AdcProject project, AdcVersionId id)
	{
		return project.getPlcConfig();
	}

	public Object readModuleData(AdcProject project, AdcProjectLink link, DataModule module, int dataLength, AdcModule plcModule)
	{
		return readMemory(link, module.getAddress(), dataLength);
	}

	public void transferFile(FtpFileInfo fileInfo)
	{
		sendFile(fileInfo.getLink(), new FtpFile(fileInfo.getFile(), fileInfo.getRemoteName()), 0, false);
	}

	/**
	 * Sends the tags' edit values on a thread of their own and waits for the PLC's replies; the
	 * callback hears 0 when each was written, else the first failing status (903 when some were
	 * not answered: the connection went or was not the application's).
	 */
	public void writeTags(AdcProjectLink link, Vector<AdcTag> tags, TagWriteCallback tagWriteCallback)
	{
		Connection conn = connection(link);
		if (conn == null)
		{
			if (tagWriteCallback != null)
				tagWriteCallback.onWriteComplete(600);
			return;
		}
		AdcTagList list = new AdcTagList();
		tags.forEach(list::addTag);
		// TagWriter sends one request a tag, but none for these types
		long expected = tags.stream().filter(t -> t.getDataType() != 141 && t.getDataType() != 151).count();
		List<Integer> statuses = new java.util.concurrent.CopyOnWriteArrayList<>();
		new Thread(() -> {
			new TagWriter(conn, link, list)
			{
				@Override
				public void onReply(Reply reply)
				{
					statuses.add(reply.getStatus());
				}
			}.run();
			// each request sent is answered within the timeout
			long end = System.currentTimeMillis() + Settings.getTimeout() + 500;
			while (statuses.size() < expected && System.currentTimeMillis() < end)
				java.util.concurrent.locks.LockSupport.parkNanos(10_000_000);
			int status = statuses.size() < expected ? 903 : statuses.stream().filter(x -> x != 0).findFirst().orElse(0);
			long written = statuses.stream().filter(x -> x == 0).count();
			message = written + " of " + expected + " tag values written" + (status == 0 ? "" : " (status " + status + ")");
			if (tagWriteCallback != null)
				tagWriteCallback.onWriteComplete(status);
		}, "Tag Write").start();
	}

	/**
	 * The user accounts of the project the link's CPU holds; null when it holds none or does not
	 * answer.
	 */
	public com.renlalio.data.UserAccountList readUserAccounts(AdcProjectLink link)
	{
		Reply reply = call(link, Command.CommandType.GET_USER_ACCOUNTS, null);
		return reply.getStatus() == 0 ? (com.renlalio.data.UserAccountList) reply.getData() : null;
	}

	public Vector<AdcCpuErrorData> getCpuErrors(AdcProjectLink link, int moduleId)
	{
		Reply reply = call(link, Command.CommandType.GET_CPU_ERRORS, moduleId);
		Vector<AdcCpuErrorData> errors = new Vector<>();
		if (reply.getStatus() == 0)
			for (Object o : (List<?>) reply.getData())
			{
				List<?> e = (List<?>) o;
				errors.add(new AdcCpuErrorData((Integer) e.get(0), (String) e.get(1)));
			}
		return errors;
	}

	public int getCpuState(AdcProjectLink link, int cpuModuleAddress)
	{
		Reply reply = call(link, Command.CommandType.GET_CPU_STATE, cpuModuleAddress);
		return reply.getStatus() == 0 ? (Integer) reply.getData() : -1;
	}

	public Vector<AdcCpuEventData> getCpuEvents(AdcProjectLink link, int cpuModuleId)
	{
		Reply reply = call(link, Command.CommandType.GET_CPU_EVENTS, cpuModuleId);
		Vector<AdcCpuEventData> events = new Vector<>();
		if (reply.getStatus() == 0)
			for (Object o : (List<?>) reply.getData())
			{
				List<?> e = (List<?>) o;
				events.add(new AdcCpuEventData((Long) e.get(0), (Integer) e.get(1), (String) e.get(2)));
			}
		return events;
	}

	/**
	 * Sends a file to the PLC under its remote name; a non-zero image id sends it as that
	 * image, whose data starts at the file's data offset. Returns the status.
	 */
	public int sendFile(AdcProjectLink link, FtpFile file, int imageId, boolean runtime)
	{
		byte[] data;
		try
		{
			data = Files.readAllBytes(file.getFile().toPath());
		}
		catch (IOException e)
		{
			message = "Cannot read " + file.getFile() + ": " + e.getMessage();
			return 1;
		}
		Vector<Object> args = new Vector<>(List.of(file.getRemoteName(), data, imageId, file.getDataOffset(), runtime));
		return call(link, Command.CommandType.WRITE_FILE, args).getStatus();
	}

	/**
	 * Writes a compiled project's download files into the folder, then sends them under the
	 * destination (the project's name on the PLC) when one is given, then the project's user
	 * accounts. Returns the first non-zero status, or 0.
	 */
	public int downloadProject(AdcProjectLink link, AdcProject project, CompileResult result, File folder, boolean runtime, String dest)
	{
		AdcPlc plc = project.getPlcConfig();
		List<ExportTask> writers = List.of(
				new ProjectWriter("project.dat", folder, project, plc),
				new SectionWriter("sections.dat", folder, project, plc, result),
				new ModuleConfigExporter("modules.dat", folder, result),
				new ModbusAddressExporter("modbus.dat", folder, project),
				new TagValueExporter("tagvalues.dat", folder, project.getTags(), plc),
				new EthernetSettingsExporter("ethernet.dat", folder, project),
				new AlarmLogExporter("alarms.dat", folder, project),
				new IntListExporter("program.dat", folder, result));
		// every file is written before any is sent
		Vector<File> files = new Vector<>();
		for (ExportTask writer : writers)
		{
			Vector<File> written = writer.generate();
			if (written == null)
			{
				message = "Cannot write " + writer.getFileName();
				return 1;
			}
			files.addAll(written);
		}
		for (File f : files)
		{
			int status = sendFile(link, new FtpFile(f, dest == null ? null : dest + "/" + f.getName()), 0, runtime);
			if (status != 0)
				return status;
		}
		byte[] accounts = DataSerializer.getInstance().serialize(project.getUserAccountList());
		return call(link, Command.CommandType.WRITE_USER_ACCOUNTS, accounts).getStatus();
	}

	/**
	 * Sends every file the catalog lists for each of its versioned types, with the type, its new
	 * version and the scan library. Returns the first non-zero status, or 0.
	 */
	public int updateFirmware(AdcProjectLink link, PackageCatalog catalog, String lib)
	{
		for (int type : catalog.getVersionKeys())
		{
			int version = catalog.getVersion(type) == null ? 0 : catalog.getVersion(type).getIntValue();
			for (PackageEntry entry : catalog.getFileEntries(type))
			{
				byte[] data;
				try
				{
					data = Files.readAllBytes(entry.getFile().toPath());
				}
				catch (IOException e)
				{
					message = "Cannot read " + entry.getFile() + ": " + e.getMessage();
					return 1;
				}
				Vector<Object> args = new Vector<>();
				args.add(type);
				args.add(version);
				args.add(lib);
				args.add(entry.getFile().getName());
				args.add(data);
				int status = call(link, Command.CommandType.UPDATE_FIRMWARE, args).getStatus();
				if (status != 0)
					return status;
			}
		}
		return 0;
	}
}
