/*
 * Posted when the editors' style changes: VALIDATED for the model being edited once its look is
 * to be checked again, STYLE with the new style itself.
 */
package com.renlalio.apps.pac.view.events;

import com.renlalio.apps.pac.view.ViewEvents;

public class StyleEvent extends ViewEvents.StyleEvent {

    public StyleEvent(Object source, Kind kind) {
        super(kind, source);
    }

    public Object getSource() {
        return getData();
    }

    public Kind getKind() {
        return (Kind) getType();
    }
}
