/*
 * Hosts one internal editor frame per program source, building each frame through a factory chosen
 * by the source's exact class. Frames are opened, refreshed, committed and disposed in response to
 * toolbar actions, tag property changes and EventBus program-source, project and debug events. A
 * shared maximized flag, taken from whichever frame last changed its maximum state, is passed to
 * every display call, so new frames open the same way. A separate ordered list of lock owners
 * decides which owner's repaint request is honoured.
 */
package com.renlalio.apps.pac.desktop;

import com.renlalio.apps.pac.action.NewTaskAction;
import com.renlalio.apps.pac.action.NextFrameAction;
import com.renlalio.apps.pac.action.OpenEditorAction;
import com.renlalio.apps.pac.action.PreviousFrameAction;
import com.renlalio.apps.pac.editor.CommittableEditor;
import com.renlalio.apps.pac.editor.ladder.EditorFrame;
import com.renlalio.apps.pac.editor.ladder.EditorSelection;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents;
import com.renlalio.apps.pac.view.ViewListener;
import com.renlalio.apps.ui.ActionExecutedEvent;
import com.renlalio.apps.ui.ActionExecutedListener;
import com.renlalio.apps.undo.UndoTransaction;
import com.renlalio.common.model.project.AdcInterruptTask;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.ProgramSource;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.udi.StructuredTextUDI;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

import unnamed.DebugController;
import unnamed.ErrorLogger;
import unnamed.StructuredTextFrame;
import unnamed.TaskSelector;

public class EditorDesktopPane
		extends EditorDesktopBase
		implements ViewListener
{
	/**
	 * Updated by every created frame's "maximum" listener, so the last frame maximized or restored
	 * sets the state the next shown frame opens in.
	 */
	private boolean maximized = true;
	/**
	 * Ordered by first registration; only the owner at index 0 gets its repaintIfHead requests
	 * honoured.
	 */
	private ArrayList<Object> lockOwners = new ArrayList();
	/**
	 * Keyed by exact class: createFrame looks up model.getClass(), so a subclass gets no frame
	 * unless it is registered itself.
	 */
	private Map<Class<? extends ProgramSource>, Function<ProgramSource, EditorFrame>> viewFactories = new HashMap<Class<? extends ProgramSource>, Function<ProgramSource, EditorFrame>>();

	public EditorDesktopPane() {
		this.setFocusable(false);
		OpenEditorAction.getInstance().addActionExecutedListener(new ActionExecutedListener() {

			@Override
			public void actionExecuted(ActionExecutedEvent e) {
				EditorDesktopPane.this.openActiveTask();
			}
		});
		NextFrameAction.getInstance().addActionExecutedListener(new ActionExecutedListener() {

			@Override
			public void actionExecuted(ActionExecutedEvent e) {
				EditorDesktopPane.this.selectFrame(true);
			}
		});
		PreviousFrameAction.getInstance().addActionExecutedListener(new ActionExecutedListener() {

			@Override
			public void actionExecuted(ActionExecutedEvent e) {
				EditorDesktopPane.this.selectFrame(false);
			}
		});
		// The field is static, so this turns ErrorLogger off for the whole program, not just this
		// pane.
		ErrorLogger.enabled = false;
		// One listener serves all four tag properties: renaming, commenting, relabelling or
		// deleting any tag refreshes every open frame.
		PropertyChangeListener repainter = new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent e) {
				EditorDesktopPane.this.refreshFrames();
			}
		};
		AdcTag.classAddPropertyChangeListener("deleted", repainter);
		AdcTag.classAddPropertyChangeListener("tagname", repainter);
		AdcTag.classAddPropertyChangeListener("comment", repainter);
		AdcTag.classAddPropertyChangeListener("wiringlabel", repainter);
		EventBus.addListener(ViewEvents.ProgramSourceEvent.class, this);
		EventBus.addListener(ViewEvents.ProjectEvent.class, this);
		EventBus.addListener(ViewEvents.DebugEvent.class, this);
		// Registering the same class again replaces the earlier factory.
		this.registerFactory(AdcTask.class, p -> new LadderTaskFrame((AdcTask) p));
		this.registerFactory(AdcInterruptTask.class, p -> new LadderTaskFrame((AdcInterruptTask) p));
		this.registerFactory(TextTask.class, p -> new TextTaskFrame((TextTask) p));
		this.registerFactory(StructuredTextUDI.class, p -> new StructuredTextFrame((StructuredTextUDI) p));
	}

	public void registerFactory(Class<? extends ProgramSource> clazz, Function<ProgramSource, EditorFrame> viewFactory) {
		this.viewFactories.put(clazz, viewFactory);
	}

	/**
	 * Every internal frame is cast to EditorFrame, so any other frame type on the pane throws
	 * ClassCastException; the returned list is unmodifiable.
	 */
	public List<EditorFrame> getFramesOf(Class<? extends ProgramSource> clazz) {
		return Stream.of(this.getAllFrames()).map(p -> (EditorFrame) p).filter(p -> clazz.isInstance(p.getProgramSource())).toList();
	}

	/**
	 * Any exception, such as an out-of-range index, is turned into a null result.
	 */
	@Override
	public Component getComponent(int n) {
		try {
			return super.getComponent(n);
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Matches by identity, so an equal but distinct model object is not found; the first match
	 * wins.
	 */
	public EditorFrame findFrame(ProgramSource model) {
		JInternalFrame[] frames = this.getAllFrames();
		int count = frames.length;
		int i = 0;
		while (i < count) {
			EditorFrame frame = (EditorFrame) frames[i];
			if (frame.getProgramSource() == model) {
				return frame;
			}
			++i;
		}
		return null;
	}

	/**
	 * Always builds a new frame, even when one already shows this model; the old frame only
	 * supplies state through copyStateFrom after the new one is added and arranged, and is then
	 * disposed. Returns null when no factory is registered for the model's class.
	 */
	private EditorFrame createFrame(ProgramSource model) {
		EditorFrame existing = this.findFrame(model);
		Function<ProgramSource, EditorFrame> factory = this.viewFactories.get(model.getClass());
		EditorFrame frame = factory == null ? null : factory.apply(model);
		if (frame != null) {
			JInternalFrame jif = (JInternalFrame) frame;
			jif.addPropertyChangeListener("maximum", e -> {
				this.maximized = (Boolean) e.getNewValue();
			});
			// The desktop is initialised only when the first frame is added to an empty pane.
			if (this.getComponentCount() == 0) {
				this.initDesktop();
			}
			// Guards against adding the same component twice.
			if (!Arrays.asList(this.getComponents()).contains(jif)) {
				this.add(jif);
			}
			this.arrangeFrame(jif);
			if (existing != null) {
				frame.copyStateFrom(existing);
				((JInternalFrame) existing).dispose();
			}
		}
		return frame;
	}

	public void refreshFrames() {
		JInternalFrame[] frames = this.getAllFrames();
		int count = frames.length;
		int i = 0;
		while (i < count) {
			CommittableEditor editor;
			JInternalFrame frame = frames[i];
			// Iconified frames and frames without an editor are skipped.
			if (!frame.isIcon() && (editor = ((EditorFrame) frame).getEditor()) != null) {
				editor.update();
			}
			++i;
		}
	}

	public void refreshFrame(ProgramSource model) {
		CommittableEditor editor;
		EditorFrame frame = this.findFrame(model);
		// Closed frames are also skipped; a refreshed frame is redisplayed using the shared
		// maximized state.
		if (frame != null && !frame.isIcon() && !frame.isClosed() && (editor = frame.getEditor()) != null) {
			editor.update();
			frame.display(this.maximized);
		}
	}

	/**
	 * Checks run in order: with no tasks a new one is created; with no current selection the task
	 * selector opens; otherwise the selected source is shown with reset, which rebuilds its frame.
	 */
	private void openActiveTask() {
		if (PacUtils.getProject().getTasks().isEmpty()) {
			NewTaskAction.getInstance().execute();
		} else if (EditorSelection.getCurrent() == null) {
			TaskSelector.getInstance().open();
		} else {
			this.showFrame(EditorSelection.getCurrent().getProgramSource(), true);
		}
	}

	/**
	 * With reset true the lookup is skipped, so a fresh frame is built that inherits state from
	 * any existing one. The model's class needs a registered factory, because display is called on
	 * the result.
	 */
	public EditorFrame showFrame(ProgramSource model, boolean reset) {
		EditorFrame frame = reset ? null : this.findFrame(model);
		if (frame == null) {
			frame = this.createFrame(model);
		}
		frame.display(this.maximized);
		return frame;
	}

	public Vector<CommittableEditor> getEditors() {
		Vector<CommittableEditor> editors = new Vector<CommittableEditor>();
		JInternalFrame[] frames = this.getAllFrames();
		int count = frames.length;
		int i = 0;
		while (i < count) {
			CommittableEditor editor;
			JInternalFrame frame = frames[i];
			if ((editor = ((EditorFrame) frame).getEditor()) != null) {
				editors.add(editor);
			}
			++i;
		}
		return editors;
	}

	public boolean applyToFrames(Boolean simulate) {
		JInternalFrame[] frames = this.getAllFrames();
		UndoTransaction.begin();
		// Maps simulate onto the value passed to commit: false gives null, while null or true
		// gives Boolean.FALSE.
		Boolean bl = simulate != null && !simulate.booleanValue() ? null : Boolean.valueOf(false);
		// reduce consumes every mapped value, so every frame commits even after one returns false.
		// The result is true only when all commits return true, and true on an empty desktop; the
		// whole batch forms one undo transaction.
		boolean modified = Stream.of(frames).map(p -> ((EditorFrame) p).commit(bl)).reduce(true, (prev, next) -> prev && next);
		UndoTransaction.end(modified);
		return modified;
	}

	public void resetFrames() {
		Stream.of(this.getAllFrames()).forEach(frame -> ((EditorFrame) frame).reset());
	}

	@Override
	public void viewChanged(ViewEvents.ViewEvent<?> e) {
		Enum<?> action = e.getType();
		if (e instanceof ViewEvents.ProgramSourceEvent) {
			ProgramSource model;
			Object info = e.getData();
			// The data is either a ProgramSource or a Location that carries one; an existing frame
			// is reused rather than rebuilt.
			if (action == ViewEvents.ProgramSourceEvent.Type.LOCATION || action == ViewEvents.ProgramSourceEvent.Type.ADDED || action == ViewEvents.ProgramSourceEvent.Type.RESTORED) {
				model = info instanceof ProgramSource ? (ProgramSource) info : null;
				final ViewEvents.ProgramSourceEvent.Location loc = info instanceof ViewEvents.ProgramSourceEvent.Location ? (ViewEvents.ProgramSourceEvent.Location) info : null;
				model = loc != null ? loc.getProgramSource() : model;
				final EditorFrame frame = model != null ? this.showFrame(model, false) : null;
				if (loc != null) {
					// goTo is queued with invokeLater, so it runs after the current event work,
					// including the frame's display, has finished.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							frame.goTo(loc.getPosition(), loc.getOffset());
						}
					});
				}
			} else if (action == ViewEvents.ProgramSourceEvent.Type.CLOSED) {
				// Disposes every frame whose source is this exact object.
				model = (ProgramSource) info;
				JInternalFrame[] frames = this.getAllFrames();
				int count = frames.length;
				int i = 0;
				while (i < count) {
					JInternalFrame frame = frames[i];
					EditorFrame view = (EditorFrame) frame;
					if (view.getProgramSource() == model) {
						frame.dispose();
					}
					++i;
				}
			}
		} else if (e instanceof ViewEvents.ProjectEvent) {
			if (action == ViewEvents.ProjectEvent.Type.CLOSED) {
				// Disposal is deferred to the event queue; afterwards selectFrame(true) moves the
				// selection on.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						JInternalFrame[] frames = EditorDesktopPane.this.getAllFrames();
						int count = frames.length;
						int i = 0;
						while (i < count) {
							JInternalFrame frame = frames[i];
							frame.dispose();
							++i;
						}
						EditorDesktopPane.this.selectFrame(true);
					}
				});
			}
		} else if (action == ViewEvents.DebugEvent.Type.DEBUG) {
			ProgramSource model = (ProgramSource) e.getData();
			if (!DebugController.getInstance().isRunning()) {
				final EditorFrame activeFrame = model != null ? this.showFrame(model, false) : null;
				SwingUtilities.invokeLater(() -> Stream.of(this.getAllFrames()).forEach(frame -> ((EditorFrame) frame).setDebugActive(frame == activeFrame)));
			} else if (model != null) {
				EditorFrame frame = this.findFrame(model);
				if (frame != null) {
					CommittableEditor editor = frame.getEditor();
					if (editor != null) {
						editor.repaint();
					}
				}
			}
		}
	}

	/**
	 * Synchronized with removeLock and repaintIfHead; a repeated owner keeps its original
	 * position.
	 */
	public synchronized void addLock(Object owner) {
		if (!this.lockOwners.contains(owner)) {
			this.lockOwners.add(owner);
		}
	}

	public synchronized void removeLock(Object owner) {
		this.lockOwners.remove(owner);
	}

	/**
	 * Only the oldest remaining owner triggers a repaint; removing it hands that role to the next
	 * owner.
	 */
	public synchronized void repaintIfHead(Object owner) {
		if (!this.lockOwners.isEmpty() && owner == this.lockOwners.get(0)) {
			this.repaint();
		}
	}
}
