/*
 * Drives the PLC debugger from the editor side through one shared controller. The connection's
 * State property feeds onStateChanged, which runs StartDebugThread (validate, start, clear and
 * resend breakpoints, request the program counter) or StopDebugThread on a background thread.
 * Numbered debug commands go out through RequestDispatcher2. Debug events update the cached mode
 * and breakpoint array that the step, scan and run commands check before sending. Program sources
 * carry the program counter, with -1 meaning none, and ViewEventBus tells the editor which source
 * to show.
 */
package unnamed;

import com.renlalio.apps.pac.editor.ladder.LadderEditorAction;
import com.renlalio.apps.pac.util.PacConnection;
import com.renlalio.apps.pac.util.ProjectManager;
import com.renlalio.apps.pac.view.ViewEventBus;
import com.renlalio.apps.pac.view.event.EditorEvent;
import com.renlalio.apps.pac.view.event.ValidationEvent;
import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.apps.util.WindowUtils;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.ProgramSource;
import com.renlalio.common.model.rll.ProgramRow;
import com.renlalio.common.model.system.transfer.TransferMode;
import com.renlalio.data.UserAccountList;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Receives debugger events as a DebugListener and connection state changes as a
 * PropertyChangeListener; all mutable debug state lives on the one static instance.
 */
public class DebugController implements DebugListener, PropertyChangeListener
{

	/**
	 * Created eagerly when the class loads, so the constructor's state check and listener
	 * registration run once, on first use of the class.
	 */
	private static DebugController instance = new DebugController();

	public static DebugController getInstance()
	{
		return instance;
	}

	/**
	 * Not the debugger state: this flag becomes the mode value attached to commands through
	 * getDebugMode, 1 when true and 0 when false.
	 */
	private boolean enableOutput = false;

	// Cached DebugState
	private DebugBreakpoint[] aDebugTargets;
	/**
	 * Holds the last state reported by onDebugEvent; runToBreakpoint sets it to 1 and
	 * StartDebugThread sets it to 0 when it finishes. The step, scan and run commands only send
	 * while it is 0.
	 */
	private int debugMode;

	/**
	 * Notified with a CompileResult when debug starts and with null when it stops.
	 */
	private List<DebugStateListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Reacting to the current state before registering means a controller built while the
	 * connection is in state 2 starts debugging at once, without waiting for a change event.
	 */
	private DebugController()
	{
		onStateChanged(PacConnection.getState());

		// Monitor changes to PAC State
		PacConnection.addStateListener(this);
	}

	public boolean isPaused()
	{
		// Mode 1 is set while running to a breakpoint
		return this.debugMode == 1;
	}

	/**
	 * True while the program runs under the debugger, i.e. not halted at the program counter
	 * (mode 0).
	 */
	public boolean isRunning()
	{
		return this.debugMode != 0;
	}

	/**
	 * Lists each cached breakpoint target with its UDI flag, and returns null when none are
	 * cached. The first entry uses the program name and the rest use display names, so targets A,
	 * B, C give A's program name, B's display name and C's display name.
	 */
	public List<Map.Entry<String, Boolean>> getProgramStates()
	{
		if (this.aDebugTargets == null || this.aDebugTargets.length == 0)
		{
			return null;
		}

		List<Map.Entry<String, Boolean>> programStates = Stream.of(this.aDebugTargets[0])
				.map(target ->
				{
					return Map.entry(target.getProgramName(), Boolean.valueOf(target.isUDI()));
				})
				.collect(Collectors.toList());

		IntStream.range(1, this.aDebugTargets.length)
				.mapToObj(i -> this.aDebugTargets[i])
				.forEach(target ->
				{
					programStates.add(Map.entry(target.getDisplayName(), Boolean.valueOf(target.isUDI())));
				});

		return programStates;
	}

	/**
	 * Each change starts a new thread, so starting and stopping never block the caller that fired
	 * the state event.
	 */
	private void onStateChanged(final int pacState)
	{
		// State 2 starts debug mode, any other state stops it
		if (pacState == 2)
		{
			this.new StartDebugThread(this).start();
		}
		else
		{
			this.new StopDebugThread(this).start();
		}
	}

	/**
	 * Mode 0 refreshes the breakpoint cache and moves the program counter; any other mode only
	 * records the state and leaves the cache as it was.
	 */
	@Override
	public void onDebugEvent(final Object debugTask, final DebugEvent event)
	{
		// event contains the state of the debugger plus the Program
		// Counter, prog number, and UDI state.
		this.debugMode = event.getState();

		// In mode 0, show source containing program counter
		if (this.debugMode == 0)
		{
			final DebugBreakpoint[] aDebugTargets = event.getBreakpoints();
			this.aDebugTargets = aDebugTargets;

			// Only element 0 matters for display: it names the program and line where the counter
			// sits.
			if (aDebugTargets != null && 0 < aDebugTargets.length && aDebugTargets[0] != null)
			{
				final AdcProject project = ProjectManager.getProject();

				// Remove showDebugSymbol from every ladder
				project.getProgramSources().forEach(f -> f.setProgramCounter(-1));

				// Set program counter on program with breakpoint
				final DebugBreakpoint target = aDebugTargets[0];
				// The lookup uses the name and the UDI flag together, so a program and a UDI with
				// the same name resolve separately.
				final ProgramSource programSource = project.getProgramSource(target.getProgramName(),
						target.isUDI());

				// By now every counter is already cleared, so an unknown program leaves no counter
				// shown and findCurrentSource finds nothing.
				if (programSource == null)
				{
					return;
				}

				// If the program counter is in a task page, select it
				ProjectManager.selectTask((programSource instanceof AdcTask) ? (AdcTask) programSource : null);

				// Show program counter
				programSource.setProgramCounter(target.getLineNumber());

				// Open the editor associated with the program if not already
				// open
				ViewEventBus.post(new EditorEvent(programSource, EditorEvent.Mode.DEBUG));
			}
		}

	}

	// -------------------------------------------------------------------------
	// Start Debug Mode (high level command)
	// -------------------------------------------------------------------------
	/**
	 * Validates program source and starts debug mode on the link
	 */
	public int startDebug(final AdcProjectLink link, final AdcProject project, final TransferMode transferMode, final DebugListener debugListener)
	{
		// Returns 1 for a missing link or project and for a failed validation; otherwise the
		// dispatcher's result is passed on, and StartDebugThread treats 0 as success.
		int iResult = 1;

		// Listeners are informed only on this branch, after the dispatcher call and whatever code
		// it returned; a null link or project informs nobody.
		if (link != null && project != null)
		{
			// Validate project source before debugging starts
			final CompileResult result = new CsvFormats().validate(project, transferMode);

			// Did not validate?
			if (result.getStatus() != 0)
			{
				return iResult;
			}

			// With no account list the project version falls back to 0 before the dispatcher is
			// called.
			final UserAccountList user = AccountManager.getInstance().getUserAccountList();

			// Set Project Version from the user account list
			RuntimeSettings.setProjectVersion(user != null ? user.getProjectVersion() : 0);

			// Now Start debug mode
			iResult = RequestDispatcher2.getInstance()
					.register(link, result, debugListener);

			// Inform Listeners
			this.listeners.forEach(l -> l.onDebugState(result));
		}

		return iResult;
	}

	// -------------------------------------------------------------------------
	// Stop Debug Mode (high level command)
	// -------------------------------------------------------------------------
	/**
	 * Tells the dispatcher to stop debug mode.
	 */
	public void stopDebug(final AdcProjectLink link, final DebugListener debugListener)
	{
		// After the dispatcher call, listeners receive null, the same value addListener passes
		// when there is no link.
		RequestDispatcher2.getInstance()
				.reset();

		// Remove compile result
		this.listeners.forEach(l -> l.onDebugState(null));
	}

	// -------------------------------------------------------------------------
	// Send Debug Mode Command - entry point
	// -------------------------------------------------------------------------
	/**
	 * Sends a command to the plc.
	 */
	public int sendCommand(final AdcProjectLink link, final DebugCommand command)
	{
		// A null link or command sends nothing and returns 1, the same failure value startDebug
		// uses.
		if (link != null && command != null)
		{
			// Allow dispatcher to handle send operations
			return RequestDispatcher2.getInstance()
					.handleRequest(link, command);
		}

		return 1;
	}

	// -------------------------------------------------------------------------
	// Run Single Scan
	// -------------------------------------------------------------------------
	public void runSingleScan()
	{
		// Sent only while the debugger reports mode 0. The link is read now, on the calling
		// thread, and the send runs on its own thread so the caller does not wait.
		if (this.debugMode == 0)
		{
			final AdcProjectLink link = PacConnection.getLink();
			final DebugCommand command = new DebugCommand(9);
			// getDebugMode reflects the enable-output flag, not the debugMode field checked above.
			command.setDebugMode(this.getDebugMode());
			new Thread(() -> this.sendCommand(link, command), "SingleScan").start();
		}
	}

	// -------------------------------------------------------------------------
	// Run To Breakpoint
	// -------------------------------------------------------------------------
	public void runToBreakpoint()
	{
		if (this.debugMode == 0)
		{
			// Switching to 1 before sending makes isPaused true and blocks further single scans,
			// steps and run requests until a debug event resets the mode.
			this.debugMode = 1;

			// Open the editor for the source holding the program counter
			ViewEventBus.post(new EditorEvent(this.findCurrentSource(), EditorEvent.Mode.DEBUG));

			final AdcProjectLink link = PacConnection.getLink();
			final DebugCommand command = new DebugCommand(7);
			command.setDebugMode(this.getDebugMode());
			new Thread(() -> this.sendCommand(link, command), "RunToBreakpoint").start();
		}
	}

	// -------------------------------------------------------------------------
	// Stop Scan
	// -------------------------------------------------------------------------
	public void stopScan()
	{
		// There is no mode check here, so stop is sent whatever state the debugger is in; the
		// command carries no debug mode value.
		final AdcProjectLink link = PacConnection.getLink();

		final DebugCommand command = new DebugCommand(13);
		new Thread(() -> this.sendCommand(link, command), "StopScan").start();
	}

	// -------------------------------------------------------------------------
	// Get Program Counter
	// -------------------------------------------------------------------------
	public void requestProgramCounter()
	{
		final AdcProjectLink link = PacConnection.getLink();
		final DebugCommand command = new DebugCommand(17);
		new Thread(() -> this.sendCommand(link, command), "GetProgCounter").start();
	}

	// -------------------------------------------------------------------------
	// Open ladder where there is a program counter
	// -------------------------------------------------------------------------
	public void openCurrentProgram()
	{
		final ProgramSource source = this.findCurrentSource();

		if (source != null)
		{
			ProjectManager.selectTask((source instanceof AdcTask) ? (AdcTask) source : null);
			// Activate a ladder editor
			ViewEventBus.post(new EditorEvent(source, EditorEvent.Mode.DEBUG));
		}
	}

	/**
	 * The first source whose counter is above -1 wins; -1 is the value onDebugEvent and
	 * StopDebugThread use to clear it. Returns null when no source holds the counter.
	 */
	private ProgramSource findCurrentSource()
	{
		return ProjectManager.getProject()
				.getProgramSources()
				.stream()
				// Filter where the program counter is set
				.filter(f -> f.getProgramCounter() > -1)
				.findFirst()
				.orElse(null);
	}

	// -------------------------------------------------------------------------
	// Show Ladder Editor
	// -------------------------------------------------------------------------
	public void openLadderEditor()
	{
		(new LadderEditorAction()).show();
	}

	// -------------------------------------------------------------------------
	// Clear Breakpoints and Validate
	// -------------------------------------------------------------------------
	public void clearBreakpointsAndValidate()
	{
		// StartDebugThread sends the same command code 5 before it resends breakpoints. Local
		// breakpoints are cleared and the validated state is posted without waiting for the send
		// to finish.
		final AdcProjectLink link = PacConnection.getLink();

		final DebugCommand command = new DebugCommand(5);
		new Thread(() -> this.sendCommand(link, command)).start();

		ProjectManager.getProject()
				.getProgramSources()
				.forEach(f -> f.clearBreakpoints());

		// Show validated state
		ViewEventBus.post(new ValidationEvent(null, ValidationEvent.State.VALIDATED));
	}

	public void singleStep()
	{
		// Cached targets are required because the whole array is sent with the step command.
		if (this.debugMode == 0 && this.aDebugTargets != null && this.aDebugTargets.length > 0)
		{
			final DebugCommand command = new DebugCommand(11, this.aDebugTargets);
			command.setDebugMode(this.getDebugMode());
			new Thread(() -> this.sendCommand(PacConnection.getLink(), command), "Single Step").start();
		}
	}

	// -------------------------------------------------------------------------
	// Update Enable Output
	// -------------------------------------------------------------------------
	public void updateEnableOutput()
	{
		// Sent without any mode check; the command carries the current enable-output flag as its
		// mode.
		final AdcProjectLink link = PacConnection.getLink();

		final DebugCommand command = new DebugCommand(19);
		command.setDebugMode(this.getDebugMode());
		new Thread(() -> this.sendCommand(link, command), "UpdateEnableOutput").start();
	}

	// -------------------------------------------------------------------------
	// Get Debug Mode (based on EnableOutput)
	// -------------------------------------------------------------------------
	protected int getDebugMode()
	{
		// 1 when enable output is set, else 0
		return this.getEnableOutput() ? 1 : 0;
	}

	// -------------------------------------------------------------------------
	// Enable Output Property
	// -------------------------------------------------------------------------
	public void setEnableOutput(final boolean enableOutput)
	{
		// Takes effect on the next command that carries a mode, such as updateEnableOutput.
		this.enableOutput = enableOutput;
	}

	// -------------------------------------------------------------------------
	public boolean getEnableOutput()
	{
		return this.enableOutput;
	}

	// -------------------------------------------------------------------------
	// Property Change will trigger onStateChanged
	// -------------------------------------------------------------------------
	@Override
	public void propertyChange(final PropertyChangeEvent event)
	{
		// State property is monitored for change
		if (event.getPropertyName()
				.equals("State"))
		{
			// The new value is unboxed from Integer, so the State property is expected to carry an
			// int state code.
			this.onStateChanged((Integer) event.getNewValue());
		}
	}

	// -------------------------------------------------------------------------
	// Handle Debug Mode Listeners
	// -------------------------------------------------------------------------
	public void addListener(final DebugStateListener listener)
	{
		// The new listener is called back at once with the dispatcher's current state, or with
		// null when there is no link, so it need not wait for the next start or stop.
		this.listeners.add(listener);

		final AdcProjectLink link = PacConnection.getLink();
		listener.onDebugState(link == null ? null : RequestDispatcher2.getInstance()
				.getModuleInfo(link));
	}

	public void removeListener(final DebugStateListener listener)
	{
		this.listeners.remove(listener);
	}

	// -------------------------------------------------------------------------
	// Debug State Listener
	// -------------------------------------------------------------------------
	public interface DebugStateListener
	{

		/**
		 * Receives the compile result of a started session, or null when debugging stops or no
		 * link exists.
		 */
		void onDebugState(CompileResult debugState);

	}

	// -------------------------------------------------------------------------
	// Start Debug Thread
	// -------------------------------------------------------------------------
	private class StartDebugThread extends Thread
	{

		DebugListener debugListener;

		public StartDebugThread(final DebugListener panel)
		{
			super("Start DebugModeListener");
			this.debugListener = panel;
		}

		@Override
		public void run()
		{
			// Start Debug
			final AdcProjectLink link = PacConnection.getLink();
			final AdcProject project = ProjectManager.getProject();

			// With no link or no project, debug does not start and no error dialog is shown.
			if (link == null || project == null)
			{
				return;
			}

			// Start Debug Mode
			final int iResult = startDebug(link, project, TransferMode.DEBUG, this.debugListener);

			// A failed start leaves debug mode, so the PAC's state goes back to connected (1), shows
			// an error and returns before any breakpoint is sent and before debugMode is reset to 0.
			if (iResult != 0)
			{
				PacConnection.setState(1);
				ErrorDialogs.showError(WindowUtils.getMainFrame(),
						ResourceLoader.getString("apps/uilabels/AdcEditorPanel", "ERROR_START_DEBUG"),
						ResourceLoader.getString("apps/uilabels/AdcEditorPanel", "ERROR"));
				return;
			}

			// Sync breakpoints on every program source
			final DebugController controller = DebugController.getInstance();

			// The same command that clearBreakpointsAndValidate sends goes out before any
			// breakpoint; then each marked row is sent on its own.
			controller.sendCommand(link, new DebugCommand(5));

			// Loop through program sources and set breakpoints
			for (final ProgramSource programSource : project.getProgramSources())
			{
				if (programSource.getBreakpointCount() > 0)
				{
					int iLine = 0;

					for (final ProgramRow row : programSource.getProgramRows(true))
					{
						if (row.isBreakpoint())
						{
							final DebugBreakpoint[] aDebug = {
									new DebugBreakpoint(programSource.getName(),
											iLine, row, programSource.isUDI())
							};

							controller.sendCommand(link, new DebugCommand(1,
									aDebug));
						}

						iLine++;
					}
				}
			}

			// Kickstart Program Counter state
			DebugController.this.requestProgramCounter();
			// Reset last, after the counter request is queued, which enables the mode-0 commands
			// again.
			debugMode = 0;
		}

	}

	// -------------------------------------------------------------------------
	// Stop Debug Thread
	// -------------------------------------------------------------------------
	private class StopDebugThread extends Thread
	{

		DebugListener debugListener;

		public StopDebugThread(final DebugListener panel)
		{
			super("Stop DebugModeListener");
			this.debugListener = panel;
		}

		@Override
		public void run()
		{
			// Stop Debug Mode
			stopDebug(PacConnection.getLink(), this.debugListener);

			// With no open project the cache and counters stay as they are, and only the
			// dispatcher stop happens.
			final AdcProject project = ProjectManager.getProject();
			if (project != null)
			{
				// Clearing the cache makes getProgramStates return null and singleStep send
				// nothing until the next mode-0 event.
				DebugController.this.aDebugTargets = null;

				// Remove showDebugSymbol from every ladder
				project.getProgramSources()
						.forEach(f -> f.setProgramCounter(-1));

				// Remove program counter from the editor
				ViewEventBus.post(new EditorEvent(null, EditorEvent.Mode.DEBUG));
			}
		}

	}

}
