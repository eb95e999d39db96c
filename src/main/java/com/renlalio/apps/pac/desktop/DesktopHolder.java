/*
 * Holds the desktop that the editors live in: the main window that their dialogs belong to, and
 * the registry of the monitors that the open editors run, so that what is being monitored can be
 * found from anywhere.
 */
package com.renlalio.apps.pac.desktop;

import com.renlalio.apps.util.AppContext;
import com.renlalio.common.model.monitor.MonitorListener;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JFrame;

public class DesktopHolder {

	/**
	 * The monitors of the open editors. A monitor is added when it starts, removed when it stops,
	 * and updated when its values were redrawn.
	 */
	public static class MonitorRegistry {

		private final Set<MonitorListener> monitors = new LinkedHashSet<>();

		public synchronized void addMonitor(MonitorListener monitor) {
			monitors.add(monitor);
		}

		public synchronized void removeMonitor(MonitorListener monitor) {
			monitors.remove(monitor);
		}

		/**
		 * Moves a registered monitor that redrew its values to the end, the most recent; an
		 * unregistered one is ignored.
		 */
		public synchronized void updateMonitor(MonitorListener monitor) {
			if (monitors.remove(monitor)) {
				monitors.add(monitor);
			}
		}
	}

	private static final DesktopHolder instance = new DesktopHolder();

	private final MonitorRegistry monitorRegistry = new MonitorRegistry();

	public static DesktopHolder getInstance() {
		return instance;
	}

	/**
	 * The main window, which the editors' dialogs belong to.
	 */
	public static JFrame getDesktop() {
		return AppContext.getMainFrame();
	}

	public MonitorRegistry getMonitorRegistry() {
		return monitorRegistry;
	}
}
