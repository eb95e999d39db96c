/*
 * Runs a task while a progress dialog is shown on the owner: runWithProgress waits for it to end,
 * run returns at once. show puts up a dialog alone, for a task that runs elsewhere.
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

   /** The progress dialog that show put up last and that is not gone yet. */
   private static volatile ProgressTaskRunner current;

   private final JDialog dialog;

   private ProgressTaskRunner(JDialog dialog) {
      this.dialog = dialog;
   }

   /**
    * Runs the task on a thread of its own and returns at once; a progress dialog is shown on the
    * owner until the task has ended.
    */
   public static void run(Window owner, String title, boolean indeterminate, Runnable task) {
      ProgressTaskRunner runner = show(owner, title, indeterminate);
      new Thread(() -> {
         try {
            task.run();
         } finally {
            dispose(runner);
         }
      }, title).start();
   }

   /**
    * Puts up a progress dialog on the owner and returns it; null where no dialog can be shown.
    */
   public static ProgressTaskRunner show(Window owner, String title, boolean indeterminate) {
      if (GraphicsEnvironment.isHeadless() || owner == null) {
         return null;
      }
      JDialog dialog = new JDialog(owner, title);
      JProgressBar bar = new JProgressBar();
      bar.setIndeterminate(indeterminate);
      dialog.add(bar);
      dialog.pack();
      dialog.setLocationRelativeTo(owner);
      ProgressTaskRunner runner = new ProgressTaskRunner(dialog);
      synchronized (ProgressTaskRunner.class) {
         current = runner;
      }
      SwingUtilities.invokeLater(() -> dialog.setVisible(true));
      return runner;
   }

   /** Hides the progress dialog that show put up last, e.g. before the task asks the user. */
   public static void hideCurrent() {
      ProgressTaskRunner runner = current;
      if (runner != null) {
         SwingUtilities.invokeLater(() -> runner.dialog.setVisible(false));
      }
   }

   /** Takes the runner's dialog away; a null runner is nothing to take away. */
   public static void dispose(ProgressTaskRunner runner) {
      if (runner != null) {
         synchronized (ProgressTaskRunner.class) {
            if (current == runner) {
               current = null;
            }
         }
         SwingUtilities.invokeLater(runner.dialog::dispose);
      }
   }

   /** Tells, in the title of the progress dialog that show put up last, what the task does now. */
   public static void setMessage(String message) {
      ProgressTaskRunner runner = current;
      if (runner != null) {
         SwingUtilities.invokeLater(() -> runner.dialog.setTitle(message));
      }
   }
}
