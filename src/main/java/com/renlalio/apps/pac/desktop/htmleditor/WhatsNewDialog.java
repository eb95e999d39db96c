/*
 * Shows a What's New help page in an embedded browser inside a dialog, along with a "don't show on
 * startup" check box, a Close button and a Release Notes button. One instance is built lazily;
 * construction starts a browser engine with its own data directory, queues the help page load, and
 * hides the page's navigation each time a load finishes. Closing only hides the dialog, so the
 * same browser is reused until disposeInstance closes it. The static helpers record which
 * versions' notes were seen as a '|'-separated list of major.minor.patch keys in AppDefaults.
 */
package com.renlalio.apps.pac.desktop.htmleditor;

import com.renlalio.apps.pac.ui.viewer.DocumentViewerDialog;
import com.renlalio.apps.ui.BaseDialog;
import com.renlalio.apps.util.AppContext;
import com.renlalio.apps.util.AppDefaults;
import com.renlalio.common.model.system.AdcSystem;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import unnamed.ErrorLogger;
import unnamed.HelpManager;
import unnamed.HelpUtil;
import unnamed.ResourceLoader;
import unnamed.VersionInfo;

public class WhatsNewDialog extends BaseDialog implements Observer<LoadFinished>
{
  private static WhatsNewDialog instance;

  private Browser browser;
  private JCheckBox dontShowCheckBox;

  /**
   * Builds the dialog on the first call and returns that same object afterwards, so the browser
   * engine starts only once.
   */
  public static WhatsNewDialog getInstance()
  {
    if (instance == null) {
      instance = new WhatsNewDialog();
    }
    
    return instance;
  }
  
  /**
   * The browser stays null when engine creation in initLayout threw, letting callers check before
   * showing the page.
   */
  public boolean isBrowserAvailable() {
    return  browser != null;
  }

  /**
   * Creates the What's New dialog
   */
  private WhatsNewDialog() 
  {
    super(AppContext.getMainFrame(), ResourceLoader.getString("apps/uilabels/AdcHelpText", "WHATS_NEW_TITLE"), true, true);
    // The browser engine keeps its profile in the user data path with "WN" appended.
    initLayout(AdcSystem.getUserDataPath() + "WN");
  }


  private void initLayout(String tempDir)
  {
    // Hiding instead of disposing keeps the browser and its loaded page alive for the next
    // getInstance call.
    setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
    
    Container c = getContentPane();
    c.setLayout(new GridBagLayout());
    
    // Any failure creating the engine or loading the page is logged here, and the check box and
    // buttons below are still built, just without a browser view.
    try {
      Engine engine = Engine.newInstance(EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED).
          userDataDir(Paths.get(tempDir)).
          disableWebSecurity().
          allowFileAccessFromFiles().
          build());
      browser = engine.newBrowser();
      // Registers this dialog as the observer, so on() runs after every finished navigation, not
      // just the first.
      browser.navigation().on(LoadFinished.class, this);
      
      BrowserView view = BrowserView.newInstance(browser);
      
      view.setSize(840, 600);
      view.setVisible(true);
      // The view spans all five columns of row 0 with full weight in both directions, so it takes
      // up any extra space when the dialog is resized.
      c.add(view, new GridBagConstraints(0, 0, 5, 1, 1.0, 1.0,
                                                       GridBagConstraints.WEST, GridBagConstraints.BOTH,
                                                       new Insets(5, 0, 5, 0), 0, 0));  
      
      // The page is loaded only when the help system has an id for WHATSNEW; otherwise the view
      // stays blank.
      Integer cshid = HelpManager.getHelpId("WHATSNEW");
      if (cshid != null) {
        loadHelpPage((HelpUtil) HelpManager.getHelpProvider(), cshid);
      }
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
    
    dontShowCheckBox = new JCheckBox("Don't show this dialog on startup");
    // The box shows the inverse of the stored preference: checked means the dialog is not shown on
    // startup.
    dontShowCheckBox.setSelected(!AppDefaults.isShowWhatsNewOnStartup());
    c.add(dontShowCheckBox, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 
        GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
    // Glue in columns 1 and 3, each with weightx 1.0, splits the spare width evenly, which centres
    // the Close button between the check box and Release Notes.
    c.add(Box.createHorizontalGlue(), new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, 
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    JButton closeButton = new JButton("Close");
    registerDefaultButton(closeButton);
    registerCancelButton(closeButton);
    closeButton.addActionListener(e -> closeDialog());
    c.add(closeButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(5, 0, 5, 0), 0, 0));
    c.add(Box.createHorizontalGlue(), new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, 
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    JButton readmeButton = new JButton("Release Notes");
    readmeButton.addActionListener(l -> {
      try {
        String path = new File(".").getCanonicalPath().replace("\\", "/").replaceAll(" ", "%20");
        URI uri = new URI("file:///" + path + "/data/help/readme.txt");
        DocumentViewerDialog dlg = new DocumentViewerDialog(this, "Release Notes", uri);
        dlg.setVisible(true);
      } catch (IOException | URISyntaxException ex) {
        ex.printStackTrace();
      }
    });
    c.add(readmeButton, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE,
        new Insets(5, 0, 5, 0), 0, 0));
    
    pack();
  }
  
  private void loadHelpPage(HelpUtil helpUtil, final Integer helpId)
  {
    // Deferred to the event dispatch thread, so the load starts after the constructor has
    // finished.
    SwingUtilities.invokeLater(() -> {
      String urlSpec = "file://" + helpUtil.getHelpFilePath() + (helpId == null ? "" : "#cshid=" + helpId.toString());
      browser.navigation().loadUrl(urlSpec);
    });
  }
  
  private void closeDialog()
  {
    // The preference is written on every close, so unchecking the box turns startup display back
    // on.
    AppDefaults.setShowWhatsNewOnStartup(!dontShowCheckBox.isSelected());
    this.setVisible(false);
  }
  
  /**
   * Disposes the window first, then closes the browser and its engine when one was created.
   */
  public static void disposeInstance()
  {
    if (instance != null) {
      instance.dispose();
      if (instance.browser != null) {
        Engine engine = instance.browser.engine();
        instance.browser.close();
        engine.close();
      }
    }
  }

  /**
   * Calls ShowHideNavigation('hide') in the loaded page's main frame, and does nothing when there
   * is no main frame.
   */
  public void hideNavigation(LoadFinished finished) {
    browser.mainFrame().ifPresent(frame -> {
      frame.executeJavaScript("ShowHideNavigation('hide');");
    });
  }
  
  private static String getWhatsNewKey()
  {
    return VersionInfo.getMajorVersion()+ "." + VersionInfo.getMinorVersion() + "." + VersionInfo.getPatchVersion();
  }
  
  /**
   * True until markWhatsNewSeen has stored the current version key.
   */
  public static boolean shouldShow()
  {
    return !AppDefaults.getWhatsNewSeenVersions().contains(getWhatsNewKey());
  }
  
  /**
   * Appends the current key once, for example "1.2.0" becomes "1.2.0|1.3.0", and an empty list
   * becomes "1.3.0" with no leading separator.
   */
  public static void markWhatsNewSeen()
  {
    String seenList = AppDefaults.getWhatsNewSeenVersions();
    String key = getWhatsNewKey();
    if (seenList.contains(key)) {
      return;
    }
    
    if (seenList.length() > 0)
      seenList += "|";
    
    seenList += key;
    AppDefaults.setWhatsNewSeenVersions(seenList);
  }

  /**
   * Invoked by the browser on every LoadFinished event.
   */
  @Override
  public void on(LoadFinished event) {
    hideNavigation(event);
  }
}
