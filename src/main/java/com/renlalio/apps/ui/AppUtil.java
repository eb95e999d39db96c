/*
 * Shows the wait cursor on the main window around long operations.
 */
package com.renlalio.apps.ui;

import com.renlalio.apps.util.AppContext;

import java.awt.Cursor;
import java.awt.Window;

public class AppUtil {

   public static void beginWait() {
      Window w = AppContext.getMainWindow();
      if (w != null) {
         w.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      }
   }

   public static void endWait() {
      Window w = AppContext.getMainWindow();
      if (w != null) {
         w.setCursor(Cursor.getDefaultCursor());
      }
   }
}
