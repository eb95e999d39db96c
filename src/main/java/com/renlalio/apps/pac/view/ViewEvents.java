/*
 * Events that the model posts on the EventBus for the views.
 */
package com.renlalio.apps.pac.view;

import com.renlalio.common.model.project.AdcTask;

public class ViewEvents {

    /**
     * A problem the views should show, with how far it has been dealt with.
     */
    public static class ErrorNotice {

        public enum NoticeLevel {
            UPDATED
        }

        private final String message;
        private final NoticeLevel level;

        public ErrorNotice(String message, NoticeLevel level) {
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
}
