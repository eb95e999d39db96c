/*
 * Events that the model posts on the EventBus for the views.
 */
package com.renlalio.apps.pac.view;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.ProgramSource;

public class ViewEvents {

    /**
     * The model's name for events.ErrorNotice: a problem the views should show, with how far it
     * has been dealt with.
     */
    public static class ErrorNotice extends com.renlalio.apps.pac.view.events.ErrorNotice {

        public ErrorNotice(String message, NoticeLevel level) {
            super(message, level);
        }
    }

    /**
     * Something happened to a task: its scan option or position changed (SCAN_STATE), or it is to
     * be shown as the selected one (SELECTED; a null task clears the selection).
     */
    public static class TaskEvent {

        public enum Kind {
            SCAN_STATE, SELECTED
        }

        private final AdcTask task;
        private final Kind kind;

        public TaskEvent(AdcTask task, Kind kind) {
            this.task = task;
            this.kind = kind;
        }

        public AdcTask getTask() {
            return task;
        }

        public Kind getKind() {
            return kind;
        }
    }

    /**
     * An event for the views that ViewListeners receive: what happened (an enum of the event's
     * class, null where there is only one kind) and the data it concerns.
     */
    public static class ViewEvent<T> {

        private final Enum<?> type;
        private final T data;

        public ViewEvent(Enum<?> type, T data) {
            this.type = type;
            this.data = data;
        }

        public Enum<?> getType() {
            return type;
        }

        public T getData() {
            return data;
        }

        /**
         * What was there before, for events that tell of a change from one type to another; null
         * for the others.
         */
        public Enum<?> getPreviousType() {
            return null;
        }
    }

    /**
     * The number format the data views show values in was changed from the previous one to this
     * event's type.
     */
    public static class SettingEvent extends ViewEvent<Object> {

        public enum Setting {
            DECIMAL, HEX, BINARY, ASCII
        }

        private final Setting previous;

        public SettingEvent(Setting setting, Setting previous) {
            super(setting, null);
            this.previous = previous;
        }

        @Override
        public Setting getPreviousType() {
            return previous;
        }
    }

    /**
     * Part of the model that the data views show changed (a UDI definition, a tag); the data is
     * the changed object.
     */
    public static class ModelEvent extends ViewEvent<Object> {

        public enum Kind {
            CHANGED
        }

        public ModelEvent(Kind kind, Object data) {
            super(kind, data);
        }
    }

    /**
     * Posted once the main window is on screen, so the splash screen can go.
     */
    public static class DesktopShown extends ViewEvent<Object> {

        public DesktopShown() {
            super(null, null);
        }
    }

    /**
     * Something happened to a program source's editor: it was added or restored (the data is the
     * source), it is to be shown at a place (LOCATION; the data is a Location, or the source
     * itself), or it was closed.
     */
    public static class ProgramSourceEvent extends ViewEvent<Object> {

        public enum Type {
            ADDED, RESTORED, LOCATION, CLOSED
        }

        public ProgramSourceEvent(Type type, Object data) {
            super(type, data);
        }

        /**
         * A place in a program source: the position (rung or line) and the offset within it.
         */
        public static class Location {

            private final ProgramSource programSource;
            private final int position;
            private final int offset;

            public Location(ProgramSource programSource, int position, int offset) {
                this.programSource = programSource;
                this.position = position;
                this.offset = offset;
            }

            public ProgramSource getProgramSource() {
                return programSource;
            }

            public int getPosition() {
                return position;
            }

            public int getOffset() {
                return offset;
            }
        }
    }

    /**
     * A project was opened, closed, renamed, saved or downloaded as a whole; the data is the
     * project.
     */
    public static class ProjectEvent extends ViewEvent<AdcProject> {

        public enum Type {
            OPENED, CLOSED, RENAMED, SAVED, DOWNLOADED
        }

        public ProjectEvent(Type type, AdcProject project) {
            super(type, project);
        }
    }

    /**
     * Asks the editors to show a program source: DEBUG with its program counter (a null source
     * takes the counter away), LADDER in the ladder editor.
     */
    public static class DebugEvent extends ViewEvent<ProgramSource> {

        public enum Type {
            DEBUG, LADDER
        }

        public DebugEvent(Type type, ProgramSource source) {
            super(type, source);
        }
    }

    /**
     * A program source's content was replaced from outside its editor; the data is the source.
     */
    public static class SourceEvent extends ViewEvent<ProgramSource> {

        public enum Kind {
            UPDATED
        }

        public SourceEvent(Kind kind, ProgramSource source) {
            super(kind, source);
        }
    }

    /**
     * An edit of the model was done, undone or redone; the data is what it was made on.
     */
    public static class EditEvent extends ViewEvent<Object> {

        public enum Kind {
            EDITED
        }

        public EditEvent(Kind kind, Object data) {
            super(kind, data);
        }
    }

    /**
     * The tags in scope of a program module changed (added, renamed, commented); the data is the
     * module.
     */
    public static class ScopeEvent extends ViewEvent<Object> {

        public enum Kind {
            UPDATED
        }

        public ScopeEvent(Kind kind, Object module) {
            super(kind, module);
        }
    }

    /**
     * The project was saved, or downloaded to the PLC; the data is the project.
     */
    public static class ProjectChangedEvent extends ProjectEvent {

        public ProjectChangedEvent(Type type, AdcProject project) {
            super(type, project);
        }
    }

    /**
     * The editors' style changed, or the project was validated; the data is what it concerns.
     */
    public static class StyleEvent extends ViewEvent<Object> {

        public enum Kind {
            VALIDATED, STYLE
        }

        public StyleEvent(Kind kind, Object data) {
            super(kind, data);
        }
    }

    /**
     * Another user profile was chosen; the data is its name.
     */
    public static class ProfileChangedEvent extends ViewEvent<String> {

        public enum Kind {
            CHANGED
        }

        public ProfileChangedEvent(Kind kind, String profileName) {
            super(kind, profileName);
        }
    }

    /**
     * An editor got the focus for a program source, with the place in it (none given: the editor
     * lost the focus and the data is null).
     */
    public static class FocusEvent extends ViewEvent<ProgramSource> {

        private final Object[] place;

        public FocusEvent() {
            this(null);
        }

        public FocusEvent(ProgramSource source, Object... place) {
            super(null, source);
            this.place = place;
        }

        public Object[] getPlace() {
            return place;
        }
    }
}
