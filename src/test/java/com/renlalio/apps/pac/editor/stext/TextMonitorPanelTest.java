/*
 * Builds a project with a P1-540 CPU, a structured-text UDI named Filler with a local Level tag,
 * and a ladder rung that calls the UDI through a ParamFrame mapping offset 0 to Level. It then
 * connects to a PlcDevice and opens the UDI's editor on the desktop. The first test writes 42 into
 * device memory and checks that choosing the call in the monitor panel starts monitoring and
 * brings that value into the frame; the second checks which calls count as on screen once the text
 * has scrolled. Teardown disposes the window, clears the monitors, closes the connection and stops
 * the device, in that order.
 */
package com.renlalio.apps.pac.editor.stext;

import static unnamed.DialogAnswers.await;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.apps.pac.desktop.EditorDesktopPane;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents;
import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.common.model.instruction.AdcInst_UDI;
import com.renlalio.common.model.instruction.AdcJumpInstruction.ParamFrame;
import com.renlalio.common.model.plc.AdcBaseChassis;
import com.renlalio.common.model.plc.AdcBaseGroup;
import com.renlalio.common.model.plc.AdcCpuModule;
import com.renlalio.common.model.plc.p1.AdcModule_P1_540;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.ParamTag;
import com.renlalio.common.model.udi.StructuredTextUDI;
import com.renlalio.common.model.udi.TextProgramSource;
import com.renlalio.common.model.udi.UDIDataManager;

import device.PlcDevice;
import unnamed.AppContext;
import unnamed.MonitorManager;
import unnamed.SocketConnection;

/**
 * A structured-text UDI's editor monitors the UDI's tags in the instance chosen in its monitor
 * panel, with values read from the stand-in device. The P1-540's memory starts at 0x10000, where
 * the chosen call's frame keeps the UDI's Level.
 */
class TextMonitorPanelTest {

	private PlcDevice device;
	private SocketConnection connection;
	private JFrame window;
	private EditorDesktopPane desktop;
	private StructuredTextUDI udi;
	private ParamTag level;
	private ParamFrame frame;

	@BeforeEach
	void connectAndOpen() throws Exception {
		AdcProject project = AdcProject.NewProject();
		AdcSystem.setProject(project);
		AdcCpuModule cpu = new AdcModule_P1_540(List.of(), 0);
		cpu.setLocation(new ModuleLocation(0, 1, 0));
		project.getPlcConfig().getPlcSystem().getModules().add(cpu);
		AdcBaseGroup local = project.getPlcConfig().getLocalBaseGroup();
		local.getChassis().add(new AdcBaseChassis(local, 1, 4));

		// UDI definitions sit in a shared singleton list; clearing it keeps definitions left by
		// other tests out of this project.
		UDIDataManager.getInstance().getUDIDefs().clear();
		udi = new StructuredTextUDI("Filler");
		UDIDataManager.getInstance().getUDIDefs().add(udi);
		level = new ParamTag();
		level.setTagName("Level");
		level.setDataType(43);
		level.setScope(ParamTag.Scope.LOCAL);
		assertTrue(udi.getActiveTagDictionary().addTag(level));
		// The text names Level, so checking the text finds that tag.
		udi.setContent("Level := Level + 1;\n");

		// one call of the UDI in the project, whose frame keeps Level at offset 0
		AdcInst_UDI call = new AdcInst_UDI("CallFiller");
		call.setUDIDefinition(udi);
		frame = new ParamFrame();
		frame.setParams(Map.of(0, level));
		call.setParamFrame(frame);
		// The first task that is not a TextTask is the new project's ladder task;
		// findFirst().get() throws if there is none. Its rungs are replaced by a single rung
		// holding the call.
		AdcTask ladder = project.getTasks().stream().filter(t -> !(t instanceof TextTask)).findFirst().get();
		ladder.getProgram().getRungs().clear();
		ladder.getProgram().getRungs().add(new AdcRllRung(List.of(new AdcRllElement(call)), false));

		device = new PlcDevice().start(0);
		System.setProperty("pac.port", String.valueOf(device.getPort()));
		AdcProjectLink link = new AdcProjectLink(device.getAddress());
		link.setIdentity(0x01030007, 1);
		connection = SocketConnection.open(link);
		AppContext.setConnection(connection);
		// The project uses the same link the connection was opened with.
		project.setCommLink(link);

		SwingUtilities.invokeAndWait(() -> {
			window = new JFrame();
			desktop = new EditorDesktopPane();
			window.setContentPane(desktop);
			window.setSize(900, 600);
			window.setVisible(true);
			// The ADDED event makes the desktop open a frame for the UDI.
			EventBus.post(new ViewEvents.ProgramSourceEvent(ViewEvents.ProgramSourceEvent.Type.ADDED, udi));
		});
	}

	@AfterEach
	void closeAndDisconnect() throws Exception {
		SwingUtilities.invokeAndWait(() -> window.dispose());
		// Monitors live in a singleton, so they are cleared before the connection closes and the
		// next test begins.
		MonitorManager.getInstance().clearMonitors();
		connection.close();
		AppContext.setConnection(null);
		device.stop();
	}


	@Test
	void choosingAnInstanceMonitorsTheTagsOnScreenInItsFrame() throws Exception {
		// ByteBuffer writes big-endian by default, so 42 goes into the four bytes starting at
		// 0x10000 as 00 00 00 2A.
		device.getState().writeMemory(0x10000, ByteBuffer.allocate(4).putInt(42).array());
		TextMonitorPanel[] panel = new TextMonitorPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			SourceEditorPanel editor = (SourceEditorPanel) desktop.findFrame(udi).getEditor();
			panel[0] = assertInstanceOf(TextMonitorPanel.class, editor.getDesktopPanel(), "a UDI's editor has a monitor");
			// the text is checked, which finds the tags it names
			editor.getEditor().refreshHighlights();
			assertEquals(List.of(level), panel[0].getTagModel().getTags());
			assertFalse(panel[0].isMonitoring());
			assertTrue(panel[0].getMonitorComponent().isEnabled(), "connected, an instance can be chosen");
			assertEquals(2, panel[0].getMonitorComponent().getItemCount(), "none, or the one call of the UDI");
			// Selecting the call's frame on the event thread starts monitoring straight away.
			panel[0].getMonitorComponent().setSelectedItem(frame);
			assertTrue(panel[0].isMonitoring());
		});
		// The value reaches the frame later, so the wait checks for null before it compares the
		// value's text with "42".
		await(() -> frame.getMonitorValue(level) != null && "42".equals(String.valueOf(frame.getMonitorValue(level).getValue())));

		SwingUtilities.invokeAndWait(() -> {
			// A null selection is the "none" entry.
			panel[0].getMonitorComponent().setSelectedItem(null);
			assertFalse(panel[0].isMonitoring(), "choosing none stops monitoring");
		});
	}

	@Test
	void aCallWhoseFirstLineIsScrolledAboveTheViewIsStillOnScreen() throws Exception {
		AdcInst_UDI call = new AdcInst_UDI("CallFiller");
		call.setUDIDefinition(udi);
		// The call is registered with the UDI as placed at 0, so the monitor panel knows where it
		// sits in the text.
		udi.getPlacedInstructionLists().add(new TextProgramSource.PlacedInstructionList(0, List.of(call)));
		SwingUtilities.invokeAndWait(() -> {
			SourceEditorPanel editor = (SourceEditorPanel) desktop.findFrame(udi).getEditor();
			SourceTextArea area = editor.getEditor();
			area.setText("CallFiller(\n" + "  Level,\n".repeat(80) + ");\n");
			((JViewport) area.getParent()).setViewPosition(new Point(0, area.getLineHeight() * 5));
			// The call still counts as visible because part of it is on screen.
			assertEquals(List.of(call), ((TextMonitorPanel) editor.getDesktopPanel()).getVisibleState().getUdis());
		});
	}
}
