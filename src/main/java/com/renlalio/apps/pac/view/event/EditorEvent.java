/*
 * Asks the editor area to show a program source: in DEBUG mode with its program counter (a null
 * source takes the counter away), in LADDER mode the ladder editor.
 */
package com.renlalio.apps.pac.view.event;

import com.renlalio.apps.pac.view.ViewEvents;
import com.renlalio.common.model.project.ProgramSource;

public class EditorEvent extends ViewEvents.DebugEvent {

    public enum Mode {
        DEBUG, LADDER
    }

    private final ProgramSource source;
    private final Mode mode;

    public EditorEvent(ProgramSource source, Mode mode) {
        super(mode == Mode.DEBUG ? Type.DEBUG : Type.LADDER, source);
        this.source = source;
        this.mode = mode;
    }

    public ProgramSource getSource() {
        return source;
    }
}
