/*
 * Starts the application: main reads the command line, handles the print-and-exit options and the
 * windowless transfer mode, installs crash and shutdown handling, and otherwise shows the splash
 * frame. The frame either starts initialization at once or waits for the demo button or a valid
 * key code; startInitialization then runs startup work on a background thread and opens the
 * desktop on the event thread. The splash is disposed when the desktop reports it is shown,
 * through the event bus listener registered in the frame's constructor.
 */
package com.renlalio.apps.pac.launcher;

import com.renlalio.apps.formline.FormTextField;
import com.renlalio.apps.pac.desktop.PacDesktop;
import com.renlalio.apps.pac.util.StartupTasks;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents;
import com.renlalio.apps.pac.view.ViewListener;
import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.apps.ui.SwingSupport;
import com.renlalio.common.model.ftp.AdcVersionId;
import com.renlalio.common.model.plc.ScanModule;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.core.comm.AdcUsbWinWrapper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import unnamed.VersionInfo;
import unnamed.CommandLine;
import unnamed.LicenseKeyValidator;
import unnamed.FirmwareFeatures;
import unnamed.ProjectFileIo;
import unnamed.HelpUtil;
import unnamed.ErrorLogger;
import unnamed.ResourceLoader;
import unnamed.ProjectFileManager;
import unnamed.ProjectTransfer;
import unnamed.UsbSupport;

/**
 * Application entry point.
 * Shows splash screen and basic app initialization.
 */
public class AdcSplashScreen {

  /**
   * Each print-only option ends the process with System.exit, so at most one of them takes effect,
   * and the first three run before any exception handling or logging is installed.
   */
  public static void main(String[] rawArgs) throws FileNotFoundException, ClassNotFoundException {

      {
        // Force US locale
        Locale.setDefault(Locale.US);
      }

      // Parsed once up front because every later step reads options from it; the headless property
      // is set right after, before any AWT class is used, since AWT reads it when it first
      // initializes.
      final CommandLine commandLine = new CommandLine(rawArgs);
      {
        // Headless setting from the command line
        System.setProperty("java.awt.headless", String.valueOf(commandLine.isHeadless()));
      }
      {
        if (commandLine.getValue(CommandLine.Option.APP_VERSION) != null) {
          // print version to stdout and exit
          System.out.println(VersionInfo.getFullVersion());
          System.exit(0);
        }
      }

      {
        if (commandLine.getValue(CommandLine.Option.CONFIG_VERSIONS) != null) {
          // Print config versions to stdout, or to the file given as the optional argument.
          String filePath = commandLine.getValue(CommandLine.Option.CONFIG_VERSIONS);
          // An empty option value prints to stdout and any other value is treated as a file path;
          // a file that cannot be opened throws FileNotFoundException out of main.
          PrintStream out = filePath.isEmpty() ? System.out : new PrintStream(filePath);
          out.println(FirmwareFeatures.toCsv());
          System.exit(0);
        }
      }

      {
        if (commandLine.getValue(CommandLine.Option.SCAN_VERSION) != null) {
          // print specified scan version to stdout and exit
          String scan = commandLine.getValue(CommandLine.Option.SCAN_VERSION);
  
          try {
            // The name is upper-cased before the enum lookup, so case does not matter; an unknown
            // name throws, the catch falls through, and the process exits with status 1.
            ScanModule.ScanLib scanLib = ScanModule.ScanLib.valueOf(scan.toUpperCase());
            System.out.println(scanLib.getVersionId());
            System.exit(0);
          } catch (Exception e) {
            // continue below
          }
          System.exit(1);
        }
      }

      if (commandLine.isHeadless() && !AdcSystem.avl()) {
        System.out.println("Productivity cannot be run in headless mode");
        System.exit(1);
      }

      {
        // Add exception handler
        ShutdownHandler shutdownHandler = new ShutdownHandler();
        // One handler serves as the default uncaught-exception handler for every thread and,
        // wrapped in a Thread, as the JVM shutdown hook.
        Thread.setDefaultUncaughtExceptionHandler(shutdownHandler);
        Runtime.getRuntime().addShutdownHook(new Thread(shutdownHandler));
      }

      // A project version request prints the version and exits 0, or exits 1 when the version
      // cannot be read.
      String projPath = CommandLine.normalizePath(commandLine.getValue(CommandLine.Option.PROJ_VERSION));
      if (projPath != null) {
        // print project version to stdout and exit
        AdcVersionId projVersion = new ProjectFileManager().readProjectVersion(projPath);
        if (projVersion != null) {
          System.out.println(projVersion);
          System.exit(0);
        }
        System.exit(1);
      }

      // Installed only after every print-and-exit option, so those run without it; both transfer
      // mode and the UI start after this point.
      ErrorLogger.install();
      com.renlalio.apps.util.AppStartup.initialize(commandLine);

      String ipAddr = commandLine.getValue(CommandLine.Option.PAC_IP_ADDR);
      String usbIp = commandLine.getValue(CommandLine.Option.PAC_USB_IP);
      // Either address switches to command-line transfer with no window; when both are given, the
      // network address wins and the USB value is ignored.
      if (ipAddr != null || usbIp != null) {
        // transfer mode; no UI
        String dest = CommandLine.normalizePath(commandLine.getValue(CommandLine.Option.PAC_PROJ_DEST));
        ProjectTransfer xferManager;
        if (ipAddr != null) {
          xferManager = new ProjectTransfer(new AdcProjectLink(ipAddr), commandLine);
        } else  {
          xferManager = new ProjectTransfer(usbIp, commandLine);
        }
        String fileName = commandLine.getFileName();
        // Stays -1 if the transfer throws, so the process then exits with that value instead of a
        // result code.
        int result = -1;
        try {
          // The firmware option chooses a firmware update from the file; otherwise the file is
          // transferred to dest with the optional conversion target and the runtime-transfer flag.
          if (commandLine.hasOption(CommandLine.Option.FIRMWARE_UPDATE)) {
            String lib = commandLine.getValue(CommandLine.Option.FIRMWARE_UPDATE);
            result = xferManager.updateFirmware(fileName, lib);
          } else {
            String target = commandLine.getValue(CommandLine.Option.CONVERT_PROJECT);
            result = xferManager.transfer(fileName, dest, target, commandLine.hasOption(CommandLine.Option.RUNTIME_XFER));
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        System.exit(result);
      }

      // Preload the HTML editor class
      Class.forName(com.renlalio.apps.pac.desktop.htmleditor.HtmlEditor.class.getName());

      // When showImage is true, initialization starts right after the frame appears; otherwise it
      // waits for the demo button or a valid key code in the frame.
      boolean showImage = true;
      SplashFrame splashFrame = new SplashFrame(commandLine, showImage);
      splashFrame.setVisible(true);
      if (showImage) {
        splashFrame.startInitialization(commandLine);
      }

      com.renlalio.apps.util.AppStartup.awaitRelease();
  }

  private static class SplashFrame extends JFrame implements ViewListener, WindowListener {

    public SplashFrame(final CommandLine commandLine, boolean img) {
      setTitle(VersionInfo.getProductName() + " " + VersionInfo.getVersion());
      // The window button does nothing by itself; closing is handled by windowClosing, which is
      // attached only in key-code mode, so the image-only splash goes away only when the desktop
      // is shown.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

      setIconImage(ResourceLoader.loadImage("apps/images/desktopandtitletaskbar_16x16.gif"));
      toFront();

      Container contentPane = getContentPane();

      // Splash screen
      ImageIcon logoIcon = new ImageIcon(ResourceLoader.loadImage("apps/images/adc_splash.png"));
      final int logoHeight = logoIcon.getIconHeight();
      final int logoWidth = logoIcon.getIconWidth();

      // The logo label ignores setEnabled, so disableRecursively leaves it looking normal while
      // the rest of the frame greys out.
      contentPane.add(new JLabel(logoIcon) {
          // The logo stays enabled when the rest of the frame is disabled
          @Override
          public void setEnabled(boolean enabled) {
            // no-op
          }
        }, BorderLayout.NORTH);

      if (img) {

          // This must come before the pack() at the end makes the frame displayable, since
          // setUndecorated throws on a displayable frame; the frame is then sized exactly to the
          // logo.
          setUndecorated(true);
          setPreferredSize(new Dimension(logoWidth, logoHeight));
      } else {

      // Demo mode button panel
      JPanel demoModePanel = new JPanel(new BorderLayout(5, 5));
      demoModePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));

      final JButton demoButton = new JButton(ResourceLoader.getString("apps/uilabels/AdcSplashScreen", "DEMO_MODE"));
      demoButton.addActionListener(
          new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
              startInitialization(commandLine);
            }
          });
      demoModePanel.add(demoButton, BorderLayout.CENTER);
      JLabel infoLabel = new JLabel(ResourceLoader.getString("apps/uilabels/AdcSplashScreen", "DEMO_INFO"));
      demoModePanel.add(infoLabel, BorderLayout.SOUTH);

      // Key code panel
      JPanel keyPanel = new JPanel(new BorderLayout());
      keyPanel.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 5));

      JPanel keyCodePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      final JLabel keyCodeLabel = new JLabel(ResourceLoader.getString("apps/uilabels/AdcSplashScreen", "KEY_CODE_LABEL"));

      keyCodeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
      keyCodePanel.add(keyCodeLabel);
      final FormTextField keyCodeField = new FormTextField(20);

      keyCodePanel.add(keyCodeField.getField(), BorderLayout.CENTER);
      keyPanel.add(keyCodePanel);

      // Button panel
      JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 5, 5));

      final JButton helpButton = new JButton(ResourceLoader.getString("apps/uilabels/AdcSplashScreen", "HELP"));
      HelpUtil.bindHelp(getRootPane(), helpButton, "LICENSE_KEY");
      buttonPanel.add(helpButton);

      final JButton agreementButton = new JButton(ResourceLoader.getString("apps/uilabels/AdcSplashScreen", "READ_AGREEMENT"));
      agreementButton.addActionListener(
          ae -> {
            try {
              // The agreement is read from data/help relative to the working directory and shown
              // as 300 by 300 scrolling text; any read failure shows an error message instead.
              JScrollPane scrollPane = new JScrollPane(new JTextArea(
                  Files.readAllLines(Path.of("data", "help", "License Agreement.txt")).stream().collect(Collectors.joining("\n"))));
              scrollPane.setPreferredSize(new Dimension(300, 300));
              JOptionPane.showMessageDialog(SplashFrame.this, scrollPane, "License Agreement", JOptionPane.PLAIN_MESSAGE);
            } catch (IOException ioe) {
              JOptionPane.showMessageDialog(SplashFrame.this, "Unable to find License Agreement", "Error", JOptionPane.ERROR_MESSAGE);
            }
          });
      buttonPanel.add(agreementButton);

      final JButton keyButton = new JButton(ResourceLoader.getString("apps/uilabels/AdcSplashScreen", "APPLY_KEY_CODE"));
      keyButton.addActionListener(
          ae -> {
            String licenseKey = (String) keyCodeField.getValue();
            // Only a key that passes validation is stored and starts initialization; otherwise an
            // error dialog appears and the frame stays usable.
            if (LicenseKeyValidator.isValid(licenseKey)) {
              VersionInfo.setLicenseKey(licenseKey);
              startInitialization(commandLine);
            } else {
              ErrorDialogs.showError(SplashFrame.this, ResourceLoader.getString("apps/uilabels/AdcSplashScreen", "KEY_CODE_ERROR"), ResourceLoader.getString("apps/uilabels/AdcSplashScreen", "ERROR"));
            }
          });
      buttonPanel.add(keyButton);

      JPanel keyButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      keyButtonPanel.add(buttonPanel);

      keyPanel.add(keyButtonPanel, BorderLayout.SOUTH);

      // Launch frame
      contentPane.add(demoModePanel, BorderLayout.WEST);
      contentPane.add(keyPanel, BorderLayout.EAST);
      pack();
      // pack() first works out the height the panels need; the preferred width is then pinned to
      // the logo width, so the frame matches the splash image's width.
      setPreferredSize(new Dimension(logoWidth, getSize().height));

      addWindowListener(this);
      }

      // Registered in both modes, so viewChanged can dispose the splash once the desktop is shown.
      EventBus.register(ViewEvents.DesktopShown.class, this);

      Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment()
          .getDefaultScreenDevice().getDefaultConfiguration()
          .getBounds();
      Dimension prefSize = getPreferredSize();
      // Centers the preferred size on the default screen: a 600 by 400 frame on a 1920 by 1080
      // screen at 0,0 lands at 660,340.
      int x = bounds.x + (bounds.width - prefSize.width) / 2;
      int y = bounds.y + (bounds.height - prefSize.height) / 2;
      setLocation(x, y);

      setResizable(false);
      pack();
    }

    // Show main frame
    private void startInitialization(final CommandLine commandLine) {

      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // The wait cursor and disabled controls stop the buttons from starting initialization a
      // second time while the first run is still going.
      disableRecursively(getContentPane());
      new Thread(() -> {
            // Runs on the thread named Initialization: startup tasks, then the simulator if either
            // feature is enabled, then class preloading, and last a request to open the desktop on
            // the event thread.
            StartupTasks.execute();
            // Start simulator and provisioner, if enabled
            if (FirmwareFeatures.FirmwareFeature.SIMULATOR.isEnabled() || FirmwareFeatures.FirmwareFeature.PROVISION.isEnabled()) {
              SimulatorLauncher.getInstance().start();
            }

            // Load XML in background thread
            new Thread(() -> {
                  // XML support loads on its own thread so the steps after it need not wait; a
                  // failure there is ignored.
                  try {
                    Class.forName(com.renlalio.core.xml.XmlSupport.class.getName());
                  } catch (Exception ex) {
                    // no-op
                  }
                }).start();

            // Preload communication and UI classes
            try {
              // Loading these classes now initializes them before the desktop needs them; a
              // failure only skips the preload.
              Class.forName(UsbSupport.class.getName());
              Class.forName(com.renlalio.core.comm.CommSupport.class.getName());
              Class.forName(AdcUsbWinWrapper.class.getName());
              Class.forName(SwingSupport.class.getName());
            } catch (Exception ex) {
              // no-op
            }

            // Load desktop on EDT
            SwingUtilities.invokeLater(() -> PacDesktop.getInstance().open(commandLine.getFileName()));

          }, "Initialization").start();
    }

    private void disableRecursively(Component component) {
      if (component instanceof Container) {
        // peek disables each child before recursing into it, so every nested component ends up
        // disabled, while the content pane passed in is not itself disabled.
        Stream.of(((Container) component).getComponents())
            .peek(c -> c.setEnabled(false))
            .forEach(this::disableRecursively);
      }
    }

    @Override
    public void viewChanged(ViewEvents.ViewEvent<?> viewEvent) {
      if (viewEvent instanceof ViewEvents.DesktopShown) {
        // Unregistering first means a later DesktopShown event finds no listener on this
        // already-disposed frame.
        EventBus.unregister(ViewEvents.DesktopShown.class, this);
        dispose();  // Get rid of splash screen
      }
    }

    @Override
    public void windowOpened(WindowEvent event) {
      // no-op
    }

    @Override
    public void windowClosed(WindowEvent e) {
      // no-op
    }

    @Override
    public void windowClosing(WindowEvent event) {
      // Only reached in key-code mode; closing the launch frame disposes it and runs the exit
      // tasks instead of opening the desktop.
      dispose();  // Get rid of splash screen
      com.renlalio.apps.util.AppStartup.runExitTasks();
    }

    @Override
    public void windowDeactivated(WindowEvent event) {
      // no-op
    }

    @Override
    public void windowActivated(WindowEvent event) {
      // no-op
    }

    @Override
    public void windowIconified(WindowEvent event) {
      // no-op
    }

    @Override
    public void windowDeiconified(WindowEvent event) {
      // no-op
    }

  }

  /**
   * Handles uncaught exceptions and runs the shutdown hook.
   * The application exits on an OutOfMemoryError.
   */
  private static class ShutdownHandler implements Runnable, Thread.UncaughtExceptionHandler {

    // UncaughtExceptionHandler method
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
      try {
        ErrorLogger.log(throwable);
        System.err.print("Exception in thread \"" + thread.getName() + "\" ");
        throwable.printStackTrace(System.err);
      } finally {
        // The finally block ends the process with status 128 on an OutOfMemoryError, even if
        // logging or printing that error fails; other throwables are only reported.
        if (throwable instanceof OutOfMemoryError) {
          System.exit(128);
        }
      }
    }

    // ShutdownHook method
    @Override
    public void run() {
      // Runs as the JVM shutdown hook, so it also runs on every System.exit call made after the
      // handler was installed.
      ProjectFileIo.shutdown();
    }

  }
}
