/*
 * The main window of the program: a menu bar, a tree of the open project's tasks and UDIs, and a
 * plain view of its hardware configuration (CPU, bases and modules). One instance; open shows it,
 * opens a project file when one is given, posts DesktopShown so the splash screen goes, and shows
 * What's New.
 */
package com.renlalio.apps.pac.desktop;

import com.renlalio.apps.pac.action.CloseProjectAction;
import com.renlalio.apps.pac.desktop.htmleditor.WhatsNewDialog;
import com.renlalio.apps.pac.editor.ProjectNode;
import com.renlalio.apps.pac.util.LinkUtil;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents;
import com.renlalio.apps.pac.view.ViewListener;
import com.renlalio.apps.pac.view.events.ProjectChangedEvent;
import com.renlalio.apps.ui.IpAddressVerifier;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.apps.util.AppContext;
import com.renlalio.apps.util.AppDefaults;
import com.renlalio.apps.util.AppStartup;
import com.renlalio.common.model.plc.AdcBaseChassis;
import com.renlalio.common.model.plc.AdcBaseGroup;
import com.renlalio.common.model.plc.AdcModule;
import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.plc.AdcSlot;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.udi.UDIDefinition;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import com.renlalio.common.model.plc.EthernetIPDeviceTemplate;

import unnamed.SpreadsheetFilters;
import unnamed.ProfileManager;
import unnamed.ProjectFileManager;
import unnamed.ProjectTransfer;

@SuppressWarnings("serial")
public class PacDesktop extends JFrame implements ViewListener {

  private static PacDesktop instance;

  public static synchronized PacDesktop getInstance() {
    if (instance == null) {
      instance = new PacDesktop();
    }
    return instance;
  }

  private AdcProject project;

  private final JMenuBar menuBar = new JMenuBar();
  private final JMenu fileMenu = new JMenu("File");
  private final JMenu editMenu = new JMenu("Edit");
  private final JMenu plcMenu = new JMenu("PLC");
  private final JMenu helpMenu = new JMenu("Help");

  private final DefaultTreeModel treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("No Project"));
  private final JTree projectTree = new JTree(treeModel);
  private final DefaultTreeModel hardwareModel = new DefaultTreeModel(new DefaultMutableTreeNode("No Project"));
  private final JTree hardwareTree = new JTree(hardwareModel);
  private final JTabbedPane views = new JTabbedPane();
  private com.renlalio.apps.pac.ui.WindowCache windowCache;

  private PacDesktop() {
    super("PAC");
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        exit();
      }
    });

    fileMenu.setMnemonic(KeyEvent.VK_F);
    editMenu.setMnemonic(KeyEvent.VK_E);
    plcMenu.setMnemonic(KeyEvent.VK_P);
    helpMenu.setMnemonic(KeyEvent.VK_H);

    fileMenu.add(com.renlalio.apps.pac.action.NewProjectAction.getInstance());
    fileMenu.add(new com.renlalio.apps.pac.action.OpenProjectAction(null));
    fileMenu.add(com.renlalio.apps.pac.action.SaveProjectAction.getInstance());
    fileMenu.add(com.renlalio.apps.pac.action.SaveProjectAsAction.getInstance());
    fileMenu.add(com.renlalio.apps.pac.action.CloseProjectAction.getInstance());
    fileMenu.addSeparator();
    fileMenu.add(action("Export to Spreadsheet...", e -> spreadsheet(true)));
    fileMenu.add(action("Import from Spreadsheet...", e -> spreadsheet(false)));
    fileMenu.add(action("Import EDS File...", e -> importEds()));
    fileMenu.add(action("Write Tag Values to CPU...", e -> new unnamed.WriteTagValuesDialog(this).setVisible(true)));
    fileMenu.add(profilesMenu());
    fileMenu.addSeparator();
    fileMenu.add(action("Exit", e -> exit()));

    editMenu.add(action("Undo", e -> UndoManager.undo()));
    editMenu.add(action("Redo", e -> UndoManager.redo()));
    editMenu.addSeparator();
    editMenu.add(new javax.swing.JCheckBoxMenuItem(IgnoreInTestAction.getInstance()));
    editMenu.add(com.renlalio.apps.pac.action.MonitorInDataViewAction.getInstance());
    editMenu.add(action("Find Tag...", e -> new com.renlalio.apps.search.TagSearchDialog(this).setVisible(true)));
    editMenu.add(action("New Histogram Series...", e -> ((com.renlalio.apps.pac.desktop.dataview2panel.DataViewPanel)
        com.renlalio.apps.pac.desktop.dataview2panel.DataViewPanel.getPanel()).newHistogramSeries(this)));

    plcMenu.add(action("Connect...", e -> connect()));
    plcMenu.add(action("Disconnect", e -> com.renlalio.apps.pac.plc.PlcConnectorBase.disconnect()));
    plcMenu.add(unnamed.ClearBreakpointsAction.getInstance());
    plcMenu.add(debugMenu());
    plcMenu.addSeparator();
    plcMenu.add(action("Transfer Project", e -> transfer()));
    plcMenu.add(action("Firmware Update...", e -> updateFirmware()));

    helpMenu.add(com.renlalio.apps.pac.action.HelpIndexAction.getInstance());
    helpMenu.add(com.renlalio.apps.pac.action.HelpInstructionAction.getInstance());
    helpMenu.add(action("What's New", e -> com.renlalio.apps.pac.desktop.htmleditor.WhatsNewDialog.getInstance().setVisible(true)));

    menuBar.add(fileMenu);
    menuBar.add(editMenu);
    menuBar.add(plcMenu);
    JMenu vcMenu = new JMenu("Version Control");
    vcMenu.add(action("Use Version Control...", e -> useVersionControl()));
    vcMenu.add(action("Commit Changes...", e -> {
      if (checkVersionControlled()) new unnamed.CommitDialog(this).setVisible(true);
    }));
    vcMenu.add(action("Project History...", e -> {
      if (checkVersionControlled()) new unnamed.ProjectHistoryDialog().setVisible(true);
    }));
    menuBar.add(vcMenu);
    JMenu toolsMenu = new JMenu("Tools");
    toolsMenu.add(action("Compare Projects...", e -> new unnamed.ComparisonPanel().showInFrame()));
    menuBar.add(toolsMenu);
    menuBar.add(helpMenu);
    setJMenuBar(menuBar);

    // A double click on a task opens its editor on the editor desktop.
    projectTree.addMouseListener(new java.awt.event.MouseAdapter() {
      @Override
      public void mouseClicked(java.awt.event.MouseEvent e) {
        javax.swing.tree.TreePath path = projectTree.getPathForLocation(e.getX(), e.getY());
        AdcTask task = e.getClickCount() == 2 && path != null && project != null
            ? project.findTask(String.valueOf(path.getLastPathComponent())) : null;
        if (task != null) {
          com.renlalio.apps.pac.editor.ladder.EditorSelection.setCurrent(
              new com.renlalio.apps.pac.editor.ladder.EditorSelection(task));
          views.setSelectedIndex(1);
          com.renlalio.apps.pac.action.OpenEditorAction.getInstance().execute();
        }
      }
    });
    views.addTab("Hardware Configuration", new JScrollPane(hardwareTree));
    EditorDesktopPane editors = new EditorDesktopPane();
    windowCache = new com.renlalio.apps.pac.ui.WindowCache(editors);
    views.addTab("Editors", editors);
    views.addTab("HMI Editor", com.renlalio.apps.pac.desktop.htmleditor.HtmlEditor.getInstance().getPanel());
    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(projectTree), views);
    split.setDividerLocation(250);
    getContentPane().add(split, BorderLayout.CENTER);
    setSize(1000, 700);
    setLocationRelativeTo(null);

    EventBus.register(ProjectChangedEvent.class, this);
    // The tree's own nodes bring their context menus and editors (library tasks, UDIs).
    projectTree.setTransferHandler(new com.renlalio.apps.pac.editor.sortview.SortViewTransferHandler());
    projectTree.addMouseListener(ProjectNode.treeMenuListener(projectTree));
    EventBus.addListener(com.renlalio.apps.pac.view.events.ItemEvent.class,
        (java.util.function.Consumer<Object>) e -> showProject(project));
    // A program shown at a place (a structured-text UDI, a found tag) brings the editors forward.
    EventBus.addListener(ViewEvents.ProgramSourceEvent.class, (java.util.function.Consumer<ViewEvents.ProgramSourceEvent>) e -> {
      if (e.getType() == ViewEvents.ProgramSourceEvent.Type.LOCATION) {
        views.setSelectedComponent(editors);
      }
    });
    AppContext.setMainFrame(this);
    // The running application: opening a project of another version asks the user what to do.
    AppContext.setApplication(this);
  }

  /**
   * Debug (a switch, while connected: the PAC in debug mode, state 2), Toggle Breakpoint on the
   * selected rung of the active ladder editor, and the debugger's commands, while debugging.
   */
  private JMenu debugMenu() {
    JMenu menu = new JMenu("Debug");
    javax.swing.JCheckBoxMenuItem debug = new javax.swing.JCheckBoxMenuItem(plcAction("Debug Mode", false,
        () -> com.renlalio.apps.pac.util.PacConnection.setState(com.renlalio.apps.pac.util.PacConnection.getState() == 2 ? 1 : 2)));
    com.renlalio.apps.pac.util.PacConnection.addStateListener(e -> debug.setSelected(com.renlalio.apps.pac.util.PacConnection.getState() == 2));
    menu.add(debug);
    Action toggle = action("Toggle Breakpoint", e -> {
      com.renlalio.apps.pac.editor.ladder.LadderEditorPanel editor = com.renlalio.apps.pac.editor.ladder.LadderEditorManager.getInstance().getActiveEditor();
      if (editor != null) {
        editor.toggleBreakpoint();
      }
    });
    toggle.putValue(Action.ACCELERATOR_KEY, javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
    menu.add(toggle);
    unnamed.DebugController debugger = unnamed.DebugController.getInstance();
    menu.add(plcAction("Run to Breakpoint", true, debugger::runToBreakpoint));
    menu.add(plcAction("Single Step", true, debugger::singleStep));
    menu.add(plcAction("Single Scan", true, debugger::runSingleScan));
    menu.add(plcAction("Stop Scan", true, debugger::stopScan));
    return menu;
  }

  /** An action enabled while the PLC is connected, or only while it is being debugged. */
  private static Action plcAction(String name, boolean whileDebugging, Runnable job) {
    return new com.renlalio.apps.ui.BaseAction(name) {
      {
        registerListeners();
        refreshState();
      }

      @Override
      public void performAction(ActionEvent e) {
        job.run();
      }

      @Override
      public boolean checkEnabled() {
        return online && (debugging || !whileDebugging);
      }
    };
  }

  private static Action action(String name, java.util.function.Consumer<ActionEvent> job) {
    return new AbstractAction(name) {
      @Override
      public void actionPerformed(ActionEvent e) {
        job.accept(e);
      }
    };
  }

  /**
   * Shows the window, opens the given project file when there is one, and tells the listeners
   * that the desktop is shown.
   */
  public void open(String fileName) {
    // New Project starts disabled and is enabled while the program runs.
    com.renlalio.apps.pac.action.NewProjectAction.getInstance().setEnabled(true);
    setVisible(true);
    toFront();
    if (fileName != null && !fileName.isEmpty()) {
      openProject(fileName);
    }
    EventBus.post(new ViewEvents.DesktopShown());
    // What's New shows once a version, unless the user chose not to see it on startup; its
    // browser is closed when the program ends.
    if (AppDefaults.isShowWhatsNewOnStartup() && WhatsNewDialog.shouldShow()) {
      WhatsNewDialog.markWhatsNewSeen();
      javax.swing.SwingUtilities.invokeLater(() -> WhatsNewDialog.getInstance().setVisible(true));
    }
    AppStartup.addTask(WhatsNewDialog::disposeInstance);
  }

  public AdcProject openProject(String fileName) {
    AdcProject opened = new ProjectFileManager().openProject(fileName);
    if (opened != null) {
      showProject(opened);
    }
    return opened;
  }

  public AdcProject getProject() {
    return project;
  }

  JTree getProjectTree() {
    return projectTree;
  }

  /** Brings the hardware configuration view to the front. */
  public void openHardwareConfiguration() {
    views.setSelectedIndex(0);
    setVisible(true);
  }

  /** The editor windows, whose pending edits a save writes into the project first. */
  public com.renlalio.apps.pac.ui.WindowCache getWindowCache() {
    return windowCache;
  }

  /** The component of this window that has the focus, null when none. */
  public javax.swing.JComponent getActiveComponent() {
    java.awt.Component c = getFocusOwner();
    return c instanceof javax.swing.JComponent ? (javax.swing.JComponent) c : null;
  }

  /** Whether the open project is under version control; says so when it is not. */
  /**
   * Puts the open project under version control, in a repository folder the user chooses (the
   * project's own folder at first); checkVersionControl offers to create the repository there.
   */
  private void useVersionControl() {
    if (project == null) {
      return;
    }
    java.io.File folder = new java.io.File(project.getPathName()).getAbsoluteFile().getParentFile();
    JFileChooser chooser = new JFileChooser(folder);
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    chooser.setSelectedFile(folder);
    if (chooser.showDialog(this, "Use Repository") == JFileChooser.APPROVE_OPTION) {
      project.setVersionControlled(true);
      project.setVersionControlPath(chooser.getSelectedFile().getPath());
      ProjectFileManager.checkVersionControl(project);
    }
  }

  private boolean checkVersionControlled() {
    if (project != null && project.isVersionControlled()) {
      return true;
    }
    JOptionPane.showMessageDialog(this, "The open project is not under version control.",
        "Version Control", JOptionPane.INFORMATION_MESSAGE);
    return false;
  }

  /**
   * Asks for the PAC's address in a field checked by IpAddressVerifier and connects the open
   * project to it; the outcome is shown.
   */
  private void connect() {
    JTextField address = new JTextField(LinkUtil.getLinkTarget(), 15);
    address.setInputVerifier(new IpAddressVerifier());
    int answer = JOptionPane.showConfirmDialog(this, address, "Connect to PAC", JOptionPane.OK_CANCEL_OPTION);
    if (answer == JOptionPane.OK_OPTION && project != null && address.getInputVerifier().verify(address)) {
      com.renlalio.apps.pac.plc.PlcConnectorBase connector = new com.renlalio.apps.pac.plc.PlcConnectorBase(this) {
        @Override
        protected void onData(com.renlalio.comm.data.CommMessage message) {
        }
      };
      connector.setListener((owner, link, status) -> {
        if (status == 0) {
          report(status, "Connect", "");
        }
      });
      connector.connect(address.getText(), false);
    }
  }

  private java.io.File chooseFile(boolean save, String... extensions) {
    JFileChooser chooser = new JFileChooser();
    if (extensions.length > 0) {
      chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(String.join(", ", extensions), extensions));
    }
    int answer = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
    return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
  }

  /** Exports the project's tags to a CSV or XLS spreadsheet, or imports them from one. */
  private void spreadsheet(boolean export) {
    java.io.File file = project == null ? null : chooseFile(export, "csv", "xls");
    if (file != null) {
      SpreadsheetFilters.CsvFormat format = file.getName().toLowerCase().endsWith(".xls")
          ? SpreadsheetFilters.CsvFormat.xlsFile : SpreadsheetFilters.CsvFormat.csvFile;
      ProjectFileManager files = new ProjectFileManager();
      int status = export ? files.exportProject(project, file.getPath(), format, 0)
          : files.importProject(project, file.getPath(), format);
      report(status, export ? "Export" : "Import", "");
    }
  }

  /** Reads an EDS file and lists its errors, or names the device it describes. */
  private void importEds() {
    java.io.File file = chooseFile(false, "eds");
    if (file != null) {
      EthernetIPDeviceTemplate eds = new EthernetIPDeviceTemplate(file.getPath());
      String text = eds.getErrors().isEmpty() ? "Imported " + eds.getConnectionStore().getName()
          : String.join("\n", eds.getErrors());
      JOptionPane.showMessageDialog(this, text, "Import EDS File", eds.getErrors().isEmpty()
          ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
    }
  }

  /** New, load, rename and import of user profiles through ProfileManager. */
  private JMenu profilesMenu() {
    JMenu menu = new JMenu("User Profiles");
    JMenu load = new JMenu("Load Profile");
    load.addMenuListener(new javax.swing.event.MenuListener() {
      @Override
      public void menuSelected(javax.swing.event.MenuEvent e) {
        load.removeAll();
        for (String name : ProfileManager.listProfiles()) {
          load.add(action(name, a -> ProfileManager.loadProfile(name)));
        }
      }

      @Override
      public void menuDeselected(javax.swing.event.MenuEvent e) {
      }

      @Override
      public void menuCanceled(javax.swing.event.MenuEvent e) {
      }
    });
    menu.add(action("New Profile...", e -> ProfileManager.newProfileDialog()));
    menu.add(load);
    menu.add(action("Rename Profile...", e -> ProfileManager.renameProfileDialog(ProfileManager.currentOrDefaultProfileName())));
    menu.add(action("Import Profiles...", e -> {
      JFileChooser chooser = new JFileChooser();
      chooser.setMultiSelectionEnabled(true);
      chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("adusr", "adusr"));
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        ProfileManager.importProfiles(chooser.getSelectedFiles(), ProfileManager.profileDir, this);
      }
    }));
    return menu;
  }

  /** Compiles the project and downloads it to the PLC its link names; a failure is shown there. */
  private void transfer() {
    if (project != null && new ProjectFileManager().transferProject(project) == 0) {
      report(0, "Transfer", "");
    }
  }

  /** Sends a firmware package to the PLC the project's link names. */
  private void updateFirmware() {
    java.io.File file = project == null ? null : chooseFile(false);
    String lib = file == null ? null : JOptionPane.showInputDialog(this, "Scan library", "scan");
    if (lib != null) {
      ProjectTransfer transfer = new ProjectTransfer(project.getCommLink());
      report(transfer.updateFirmware(file.getPath(), lib), "Firmware Update", transfer.getMessage());
    }
  }

  private void report(int status, String job, String message) {
    if (status == 0) {
      JOptionPane.showMessageDialog(this, job + " done", job, JOptionPane.INFORMATION_MESSAGE);
    } else {
      JOptionPane.showMessageDialog(this, job + " failed (" + status + ") " + (message == null ? "" : message),
          job, JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Ends the program through the exit tasks, which end it outside test mode. Unsaved changes are
   * offered to be saved first, as File > Close offers them; Cancel keeps the program running. The
   * window goes last of the tasks: disposing it first can end the event thread that disposing
   * What's New waits on.
   */
  private void exit() {
    if (PacUtils.hasUnsavedChanges()) {
      CloseProjectAction.getInstance().performAction(null);
      if (PacUtils.getProject() != null) {
        return;
      }
    }
    AppStartup.addTask(this::dispose);
    AppStartup.runExitTasks();
  }

  @Override
  public void viewChanged(ViewEvents.ViewEvent<?> event) {
    if (event instanceof ProjectChangedEvent) {
      ProjectChangedEvent pe = (ProjectChangedEvent) event;
      if (pe.getType() == ProjectChangedEvent.Type.CLOSED) {
        showProject(null);
      } else {
        showProject(pe.getProject());
      }
    }
  }

  /** Shows the given project (or none) in the tree and the hardware view. */
  public void showProject(AdcProject p) {
    project = p;
    setTitle(p == null ? "PAC" : "PAC - " + p.getPathName());
    treeModel.setRoot(buildProjectTree(p));
    hardwareModel.setRoot(buildHardwareTree(p));
    for (int i = 0; i < projectTree.getRowCount(); i++) {
      projectTree.expandRow(i);
    }
    for (int i = 0; i < hardwareTree.getRowCount(); i++) {
      hardwareTree.expandRow(i);
    }
  }

  static DefaultMutableTreeNode buildProjectTree(AdcProject p) {
    if (p == null) {
      return new DefaultMutableTreeNode("No Project");
    }
    DefaultMutableTreeNode root = new ProjectNode(p.getLastFileName());
    DefaultMutableTreeNode tasks = new ProjectNode("Tasks");
    // one folder a scan option, named as in the task paths ("~Project~Tasks~Run Every Scan~")
    for (int option = 0; option < 5; option++) {
      DefaultMutableTreeNode folder = new ProjectNode(AdcProject.getFolderPathForScanOption(option).split("~")[3]);
      for (AdcTask t : p.getTasks()) {
        if (t.getScanOption() == option) {
          folder.add(new ProjectNode(t.getName()));
        }
      }
      tasks.add(folder);
    }
    root.add(tasks);
    DefaultMutableTreeNode udis = new unnamed.UdiNode(null);
    for (UDIDefinition u : com.renlalio.common.model.udi.UDIDataManager.getInstance().getUDIDefs()) {
      udis.add(new unnamed.UdiNode(u));
    }
    root.add(udis);
    root.add(new unnamed.TaskLibraryNode());
    return root;
  }

  static DefaultMutableTreeNode buildHardwareTree(AdcProject p) {
    if (p == null || p.getPlcConfig() == null) {
      return new DefaultMutableTreeNode("No Project");
    }
    AdcPlc plc = p.getPlcConfig();
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("CPU: "
        + (plc.getCpuModule() == null ? "none" : plc.getCpuModule().getPartNumber()));
    for (AdcBaseGroup group : plc.getBaseGroups()) {
      DefaultMutableTreeNode g = new DefaultMutableTreeNode("Group " + group.getGroupNumber());
      for (AdcBaseChassis base : group.getChassis()) {
        DefaultMutableTreeNode b = new DefaultMutableTreeNode("Base " + base.getBaseNumber());
        for (AdcSlot slot : base.getSlots()) {
          AdcModule m = slot.getAdminModule();
          b.add(new DefaultMutableTreeNode("Slot " + slot.getSlotNumber() + ": "
              + (m == null ? "empty" : m.getPartNumber())));
        }
        g.add(b);
      }
      root.add(g);
    }
    return root;
  }
}
