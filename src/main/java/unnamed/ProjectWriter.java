/*
 * Writes the CPU module's communication data, then for each remote group whose hub has nonempty
 * comm data, the group number as a byte followed by that data, then a 0xFF end byte. Before
 * writing, it copies the PLC's module-verify option and the project's watchdog timer onto the CPU
 * module, changing the in-memory model. Failures are logged, the message is stored and null is
 * returned.
 */
package unnamed;

import com.renlalio.common.model.CommData;
import com.renlalio.common.model.plc.AdcBaseGroup;
import com.renlalio.common.model.plc.AdcCpuModule;
import com.renlalio.common.model.plc.AdcHubModule;
import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.project.AdcProject;

import java.io.DataOutputStream;
import java.io.File;
import java.util.Vector;

public class ProjectWriter extends ExportTask {
	
	private AdcProject project = null;
	private AdcPlc plc = null;

	public ProjectWriter(String fileType, File selectedDir, AdcProject project, AdcPlc plc) {
		super(fileType, selectedDir);
		this.project = project;
		this.plc = plc;
	}

	@Override
	public Vector<File> generate() {
		File output = new File(getSaveDirectory() == null ? getDefaultDirectory() : getSaveDirectory(), getFileName());
		try (DataOutputStream out = openStream(output)) {
			AdcCpuModule cpuModule = plc.getCpuModule();
			cpuModule.setModVerifyOption(plc.getModVerifyOption());
			cpuModule.setScanWatchdogTimer(project.getPlcControlData().getWatchdogTimer());
			CommData data = cpuModule.getCommData();
			out.write(data.getBytes(), 0, data.getSize());
			Vector<AdcBaseGroup> ag = plc.getRemoteBaseGroups();
			// Null groups and groups without a hub are skipped. Groups whose data is empty also
			// omit the group-number byte.
			for (AdcBaseGroup g : ag) {
				if (g == null) {
					continue;
				}
				AdcHubModule hub = g.getHubModule();
				if (hub == null) {
					continue;
				}
				data = hub.getCommData();
				int size = data.getSize();
				if (size > 0) {
					out.writeByte((byte)g.getGroupNumber());
					out.write(data.getBytes(), 0, size);
				}
			}
			// writeByte(-1) emits the single byte 0xFF that ends the group list.
			out.writeByte(-1);
			addOutputFile(output);
		} catch (Exception e) {
			ErrorLogger.log(e);
			setMessage(e.getMessage());
			return null;
		}
		return getOutputFiles();
	}
}
