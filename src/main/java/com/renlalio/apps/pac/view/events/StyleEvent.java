/*
 * Posted when the editors' style changes: VALIDATED for the model being edited once its look is
 * to be checked again, STYLE with the new style itself.
 */
package com.renlalio.apps.pac.view.events;

public class StyleEvent {

    public enum Kind {
        VALIDATED, STYLE
    }

    private final Object source;
    private final Kind kind;

    public StyleEvent(Object source, Kind kind) {
        this.source = source;
        this.kind = kind;
    }

    public Object getSource() {
        return source;
    }

    public Kind getKind() {
        return kind;
    }
}
