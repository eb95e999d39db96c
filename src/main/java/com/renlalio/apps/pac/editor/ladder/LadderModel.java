/*
 * The grid model of a ladder editor: the rungs of a program source's ladder program, whether they
 * may be edited, the current row (the debugger's program counter) and whether the editor is in
 * monitor mode.
 */
package com.renlalio.apps.pac.editor.ladder;

import com.renlalio.apps.grid.LadderGridModel;
import com.renlalio.common.model.project.ProgramSource;

public class LadderModel extends LadderGridModel {

    private final ProgramSource source;
    private boolean monitorMode;

    public LadderModel(ProgramSource source) {
        super(source.getProgram());
        this.source = source;
    }

    public boolean isMutable() {
        return source.isEditable();
    }

    /** The row of the debugger's program counter in this program, or -1. */
    public int getCurrentRow() {
        return source.getProgramCounter();
    }

    public boolean isMonitorMode() {
        return monitorMode;
    }

    public void setMonitorMode(boolean monitorMode) {
        this.monitorMode = monitorMode;
    }
}
