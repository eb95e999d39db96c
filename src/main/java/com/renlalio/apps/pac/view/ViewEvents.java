/*
 * Events that the model posts on the EventBus for the views.
 */
package com.renlalio.apps.pac.view;

import com.renlalio.common.model.project.AdcTask;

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
}
