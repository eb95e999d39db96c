/*
 * Events that the model posts on the EventBus for the views.
 */
package com.renlalio.apps.pac.view;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.ProgramSource;

public class ViewEvents {

    /**
     * A problem the views should show, with how far it has been dealt with (the event's type; the
     * message is its data).
     */
    public static class ErrorNotice extends ViewEvent<String> {

        public enum NoticeLevel {
            UPDATED
        }

        private final String message;
        private final NoticeLevel level;

        public ErrorNotice(String message, NoticeLevel level) {
            super(level, message);
            this.message = message;
            this.level = level;
        }

        public String getMessage() {
            return message;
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
     * A project was opened, closed, renamed or saved as a whole; the data is the project.
     */
    public static class ProjectEvent extends ViewEvent<AdcProject> {

        public enum Type {
            OPENED, CLOSED, RENAMED, SAVED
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
}
