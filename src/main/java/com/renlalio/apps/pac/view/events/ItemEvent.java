/*
 * Posted when an item of the project or its libraries (a library task, a UDI definition, a
 * library group) is added, changed or deleted; the arguments name what it was (e.g. the deleted
 * task's path). The views showing it refresh on the event itself.
 */
package com.renlalio.apps.pac.view.events;

public class ItemEvent {

    public enum Kind {
        ADDED, CHANGED, DELETED
    }

    private final Object[] args;
    private final Kind kind;

    public ItemEvent(Object[] args, Kind kind) {
        this.args = args;
        this.kind = kind;
    }
}
