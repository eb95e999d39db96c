/*
 * Runs a task while a progress dialog is shown on the owner, and waits for it to end.
 */
package com.renlalio.apps.ui;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ProgressTaskRunner {

   public static void runWithProgress(Window owner, String title, boolean indeterminate, Runnable task) {
      if (GraphicsEnvironment.isHeadless() || owner == null || SwingUtilities.isEventDispatchThread()) {
         task.run();
         return;
      }
      JDialog dialog = new JDialog(owner, title);
      JProgressBar bar = new JProgressBar();
      bar.setIndeterminate(indeterminate);
      dialog.add(bar);
      dialog.pack();
      dialog.setLocationRelativeTo(owner);
      dialog.setVisible(true);
      try {
         task.run();
      } finally {
         dialog.dispose();
      }
   }
}
