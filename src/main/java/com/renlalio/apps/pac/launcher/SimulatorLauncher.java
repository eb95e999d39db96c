/*
 * Starts the PLC simulator program beside the application (only where the simulator feature is on,
 * i.e. on Windows). The program is the one the setting "pac.simulator" names; with none set,
 * nothing is started.
 */
package com.renlalio.apps.pac.launcher;

import java.io.IOException;

import unnamed.ErrorLogger;

public class SimulatorLauncher {

    private static final SimulatorLauncher instance = new SimulatorLauncher();
    private Process process;

    public static SimulatorLauncher getInstance() {
        return instance;
    }

    public synchronized void start() {
        String program = System.getProperty("pac.simulator");
        if (program == null || (process != null && process.isAlive())) {
            return;
        }
        try {
            process = new ProcessBuilder(program)
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start();
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
    }
}
