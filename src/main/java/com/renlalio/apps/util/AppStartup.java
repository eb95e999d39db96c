/*
 * Process-wide startup and shutdown helpers. initialize sets tooltip timing, installs the JIDE
 * look and feel, then applies locale, logging and look-and-feel options. Shutdown runs the
 * registered exit tasks in order, ending with release. release either exits the JVM or, in test
 * mode, wakes a thread blocked in awaitRelease.
 */
package com.renlalio.apps.util;

import com.jidesoft.plaf.LookAndFeelFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import unnamed.AppOptions;
import unnamed.ErrorLogger;
import unnamed.ResourceLoader;
import unnamed.VersionInfo;

public class AppStartup
{
  /**
   * Test mode is on when borg.test is set to anything but "false", ignoring case.
   */
  private static boolean testMode =
      System.getProperty("borg.test") != null && !System.getProperty("borg.test").equalsIgnoreCase("false");
  private static boolean testReleased;
  // release() always stays the last task
  private static List<Runnable> exitTasks = new ArrayList<>(Arrays.<Runnable>asList(() -> AppStartup.release()));

  public static void addTask(Runnable task)
  {
    // Inserts before the last element so release stays the final task and runs after every added
    // one.
    exitTasks.add(exitTasks.size() - 1, task);
  }

  public static synchronized void awaitRelease()
  {
    // Loops so a wakeup before testReleased is set just waits again; interrupts are ignored.
    // Outside test mode it returns at once.
    while (testMode && !testReleased)
    {
      try
      {
        AppStartup.class.wait();
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  private static synchronized void release()
  {
    if (testMode)
    {
      testReleased = true;
      // Synchronized on the class like awaitRelease, so the waiter sees the flag; notify wakes
      // only one waiting thread.
      AppStartup.class.notify();
    }
    else
    {
      System.exit(0);
    }
  }

  public static void initialize(AppOptions config)
  {
    ToolTipManager ttm = ToolTipManager.sharedInstance();
    ttm.setInitialDelay(1250);
    ttm.setReshowDelay(1250);
    try
    {
      // Use JIDE default LaF for Application startup
      LookAndFeelFactory.installDefaultLookAndFeelAndExtension();

      // Initialize JIDE additional LaF
      LookAndFeelFactory.installJideExtension(4);
      // Failures while installing the look and feel are ignored so startup continues.
      UIManager.getLookAndFeelDefaults().put("PopupMenu.consumeEventOnClose", Boolean.FALSE);
    }
    catch (Exception e)
    {
    }

    // Runs after the JIDE install, so a "system" LAF option replaces it.
    applyConfig(config);

    VersionInfo.setApplicationName(ResourceLoader.getString("apps/uilabels/AdcApplication", "APP_NAME"));
  }

  public static void applyConfig(AppOptions cfg)
  {
    String lang = cfg.getValue(AppOptions.Key.LANGUAGE);
    String country = cfg.getValue(AppOptions.Key.COUNTRY);
    if (lang != null)
    {
      // A country is used only together with a language; a country alone is ignored.
      Locale locale = country != null ? new Locale(lang, country) : new Locale(lang);
      if (!ResourceLoader.setLocale(locale))
        System.err.println("Locale not set " + locale);
    }
    String level = cfg.getValue(AppOptions.Key.DEBUG);
    String logFile = cfg.getValue(AppOptions.Key.LOGFILE);
    // Log file and level are set before handlers and root logger are configured; with no DEBUG
    // value the level falls back to ErrorLogger.DEFAULT_LEVEL.
    if (logFile != null)
      ErrorLogger.setLogFile(logFile);
    if (level != null)
      ErrorLogger.setLevel(level);
    else
      ErrorLogger.setLevel(ErrorLogger.DEFAULT_LEVEL.getName());
    ErrorLogger.configureHandlers();
    ErrorLogger.configureRootLogger();
    String laf = cfg.getValue(AppOptions.Key.LAF);
    if (laf != null && laf.equalsIgnoreCase("system"))
    {
      try
      {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      }
      catch (Exception e)
      { // Don't care
      }
    }
  }

  public static void runExitTasks()
  {
    Runnable exit = () -> exitTasks.stream().forEach(task -> task.run());
    // On the event dispatch thread the tasks run on a new thread so the EDT is not held; elsewhere
    // they run on the caller's thread.
    if (SwingUtilities.isEventDispatchThread())
      new Thread(exit).start();
    else
      exit.run();
  }

}
