/*
 * Posted on the EventBus when a problem has been met and dealt with, e.g. version control turned
 * off for the project after a repository error, or a commit made: the message says what, the
 * level how far it has been dealt with. Views that show the project's state refresh on it.
 */
package com.renlalio.apps.pac.view.events;

import com.renlalio.apps.pac.view.ViewEvents;

public class ErrorNotice extends ViewEvents.ViewEvent<String> {

   public enum NoticeLevel {
      UPDATED
   }

   public ErrorNotice(String message, NoticeLevel level) {
      super(level, message);
   }
}
