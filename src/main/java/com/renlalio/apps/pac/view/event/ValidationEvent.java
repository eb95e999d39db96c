/*
 * Tells the views the validation state of a program source; a null source stands for the whole
 * project.
 */
package com.renlalio.apps.pac.view.event;

import com.renlalio.common.model.project.ProgramSource;

public class ValidationEvent {

    public enum State {
        VALIDATED
    }

    private final ProgramSource source;
    private final State state;

    public ValidationEvent(ProgramSource source, State state) {
        this.source = source;
        this.state = state;
    }

    public ProgramSource getSource() {
        return source;
    }

    public State getState() {
        return state;
    }
}
