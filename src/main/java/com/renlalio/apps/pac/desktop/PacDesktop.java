/*
 * The main window of the program: a menu bar, a tree of the open project's tasks and UDIs, and a
 * plain view of its hardware configuration (CPU, bases and modules). One instance; open shows it,
 * opens a project file when one is given, and posts DesktopShown so the splash screen goes.
 */
package com.renlalio.apps.pac.desktop;

import com.renlalio.apps.pac.util.LinkUtil;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents;
import com.renlalio.apps.pac.view.ViewListener;
import com.renlalio.apps.pac.view.events.ProjectChangedEvent;
import com.renlalio.apps.ui.IpAddressVerifier;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.apps.util.AppContext;
import com.renlalio.apps.util.AppStartup;
import com.renlalio.common.model.plc.AdcBaseChassis;
import com.renlalio.common.model.plc.AdcBaseGroup;
import com.renlalio.common.model.plc.AdcModule;
import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.plc.AdcSlot;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;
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

import unnamed.ProjectFileManager;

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
    fileMenu.add(action("Open...", e -> chooseAndOpen()));
    fileMenu.add(action("Save", e -> save()));
    fileMenu.add(action("Close", e -> close()));
    fileMenu.addSeparator();
    fileMenu.add(action("Exit", e -> exit()));

    editMenu.add(action("Undo", e -> UndoManager.undo()));
    editMenu.add(action("Redo", e -> UndoManager.redo()));
    editMenu.addSeparator();
    editMenu.add(new javax.swing.JCheckBoxMenuItem(IgnoreInTestAction.getInstance()));

    plcMenu.add(action("Connect...", e -> connect()));
    plcMenu.add(unnamed.ClearBreakpointsAction.getInstance());

    helpMenu.add(com.renlalio.apps.pac.action.HelpIndexAction.getInstance());
    helpMenu.add(com.renlalio.apps.pac.action.HelpInstructionAction.getInstance());
    helpMenu.add(action("What's New", e -> com.renlalio.apps.pac.desktop.htmleditor.WhatsNewDialog.getInstance().setVisible(true)));

    menuBar.add(fileMenu);
    menuBar.add(editMenu);
    menuBar.add(plcMenu);
    menuBar.add(helpMenu);
    setJMenuBar(menuBar);

    views.addTab("Hardware Configuration", new JScrollPane(hardwareTree));
    views.addTab("Editors", new EditorDesktopPane());
    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(projectTree), views);
    split.setDividerLocation(250);
    getContentPane().add(split, BorderLayout.CENTER);
    setSize(1000, 700);
    setLocationRelativeTo(null);

    EventBus.register(ProjectChangedEvent.class, this);
    AppContext.setMainFrame(this);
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

  private void chooseAndOpen() {
    JFileChooser chooser = new JFileChooser();
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      openProject(chooser.getSelectedFile().getPath());
    }
  }

  /**
   * Asks for the PAC's address in a field checked by IpAddressVerifier and links the open project
   * to it.
   */
  private void connect() {
    JTextField address = new JTextField(LinkUtil.getLinkTarget(), 15);
    address.setInputVerifier(new IpAddressVerifier());
    int answer = JOptionPane.showConfirmDialog(this, address, "Connect to PAC", JOptionPane.OK_CANCEL_OPTION);
    if (answer == JOptionPane.OK_OPTION && project != null && address.getInputVerifier().verify(address)) {
      project.setCommLink(new AdcProjectLink(address.getText().trim()));
    }
  }

  private void save() {
    if (project != null) {
      new ProjectFileManager().saveProject(project);
    }
  }

  private void close() {
    showProject(null);
  }

  private void exit() {
    AppStartup.runExitTasks();
    dispose();
    System.exit(0);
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
    DefaultMutableTreeNode root = new DefaultMutableTreeNode(p.getLastFileName());
    DefaultMutableTreeNode tasks = new DefaultMutableTreeNode("Tasks");
    for (AdcTask t : p.getTasks()) {
      tasks.add(new DefaultMutableTreeNode(t.getName()));
    }
    root.add(tasks);
    DefaultMutableTreeNode udis = new DefaultMutableTreeNode("UDIs");
    if (p.getUDIManager() != null) {
      for (UDIDefinition u : p.getUDIManager().getUDIDefs()) {
        udis.add(new DefaultMutableTreeNode(u.getName()));
      }
    }
    root.add(udis);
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
