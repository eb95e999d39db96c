/*
 * Creates a new project after the user picks a CPU and an optional base chassis. One shared action
 * instance uses a busy flag to refuse re-entry until the new project is open, or the CPU dialog is
 * cancelled or its CPU cannot be set up. handleProject opens a given project, or starts building a
 * new one. It also subscribes to project change events: a CLOSED event starts creation on the
 * Swing event thread, and the OPENED event unsubscribes and clears busy. createNewProject runs the
 * CPU dialog in selectCpu, builds and configures the project with undo disabled, and fires the
 * OPENED event.
 */
package com.renlalio.apps.pac.action;

import com.renlalio.apps.pac.util.LinkUtil;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewListener;
import com.renlalio.apps.pac.view.events.ProjectChangedEvent;
import com.renlalio.apps.pac.view.ViewEvents.ViewEvent;
import com.renlalio.apps.ui.UiColors;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.apps.util.AppDefaults;
import com.renlalio.common.model.plc.AdcBaseChassis;
import com.renlalio.common.model.plc.AdcBaseGroup;
import com.renlalio.common.model.plc.AdcCpuModule;
import com.renlalio.common.model.plc.AdcEthernetPort;
import com.renlalio.common.model.plc.AdcModuleDefine;
import com.renlalio.common.model.plc.AdcP1Module;
import com.renlalio.common.model.plc.AdcP2Module;
import com.renlalio.common.model.plc.AdcP3Module;
import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.plc.p1.BrickCpuModule;
import com.renlalio.common.model.plc.p1.MiniBrickCpuModule;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.security.AdcAllowedModes;
import com.renlalio.common.model.system.AdcSystem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import unnamed.TagQueryFacade;
import unnamed.ResourceLoader;
import com.renlalio.apps.pac.desktop.PacDesktop;
import unnamed.ConnectionState;

/**
   This portion of code is used to create a new Project.
   Any code that is to be run when a new project is created must
   be added here.
 */
@SuppressWarnings("serial")
public class NewProjectAction extends AbstractProjectAction implements ViewListener{

  private static NewProjectAction instance = null;

  /**
   * Created lazily. The method is synchronized so two threads cannot each create an instance.
   */
  public static synchronized NewProjectAction getInstance()
  {
    if (instance == null)
    {
      instance = new NewProjectAction();
    }
    return instance;
  }

  // this might need to be synchronized
  private transient boolean busy = false;

  protected NewProjectAction() {
    super(ResourceLoader.getString("apps/uilabels/AdcActions",
                                                        "NEW_PROJ_MI"),
          new ImageIcon(ResourceLoader.getResource("apps/images/new_data_view.png")));

    this.putValue(MNEMONIC_KEY, KeyEvent.VK_N);
    this.setToolTip(ResourceLoader.getString("apps/uilabels/AdcActions",
                                                         "NEW_PROJ_TT"));
    // Starts disabled, and nothing in this class enables it.
    setEnabled(false);
  }

  @Override
  public void performAction(ActionEvent ae) {
    // A second trigger while busy is ignored without any message.
    if (!busy) {
      busy = true;
      runNewProject(ae);
    }
  }

  public void runNewProject(ActionEvent ae) {
    // When execute reports false the flag is cleared at once. Otherwise it stays set until the CPU
    // dialog is cancelled, its CPU cannot be set up, or an OPENED event reaches viewChanged.
    if (!execute(ae))
      busy = false;
  }

  @Override
  protected void handleProject(final AdcProject aproj, ActionEvent event) {
    // Registered before either branch, so this run's CLOSED and OPENED events reach viewChanged.
    EventBus.addListener(ProjectChangedEvent.class, this);
    if (aproj != null)
      PacUtils.openProject(aproj);
    else {
      Object source = event.getSource();
      // The event source becomes the dialog parent only when it is a Component; otherwise the
      // parent is null.
      createNewProject(source instanceof Component ?
                       (Component) source : null);
    }
  }

  @Override
  public void viewChanged(ViewEvent<?> ve) {
    Enum<?> eType = ve.getType();

    if (eType == ProjectChangedEvent.Type.CLOSED) {
      // The previous project is closed; create the new one now.
      javax.swing.SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          createNewProject((Component) null);
        }
      });
    } else if (eType == ProjectChangedEvent.Type.OPENED) {
      // Removing the listener here stops later project events from starting another creation.
      EventBus.removeListener(ProjectChangedEvent.class, this);
      // Turn off "busy" flag only after the previous project is
      // closed and the new one becomes open
      busy = false;
    }
  }

  private void createNewProject(final Component view) {
    // show config dialog first...
    CpuChoice cpu = selectCpu(view);
    // A cancelled dialog ends the run here, unsubscribes and clears busy itself, since no OPENED
    // event will follow from this method.
    if (cpu == null) {
      EventBus.removeListener(ProjectChangedEvent.class, this);
      busy = false;
      return;
    }

    // Undo stays disabled for the whole build, and is cleared and re-enabled after the OPENED
    // event, so the new project starts with an empty undo history.
    UndoManager.disable();

    // Create the basic project type
    String path = AppDefaults.getProjectDirectory();

    AdcProject newProject = AdcProject.NewProject();

    // With no project directory the path is just "No Name". Otherwise the name is joined to the
    // directory with the platform separator.
    newProject.setPathName((path != null ? path + File.separator : "") + "No Name");
    newProject.setLastFileName("No Name");

    newProject.setProjectType(0);

    newProject.setSavable(false);

    // A CPU that cannot be set up ends the run as a cancelled dialog does, with undo on again.
    if (!configureProject(newProject, cpu)) {
      EventBus.removeListener(ProjectChangedEvent.class, this);
      UndoManager.enable();
      busy = false;
      return;
    }

    // Only for non-legacy CPUs, and only on the first two ports: a port still set to 80 is moved
    // to 443, and any other value is kept.
    if (!newProject.getPlcConfig().getCpuModule().isLegacy()) {
      // use web server port 443 for new projects by default
      AdcEthernetPort[] ports = newProject.getPlcConfig().getCpuModule().getEthernetPorts();
      if (ports.length > 0) {
        if (ports[0].getWebServerPort() == 80) {
          ports[0].setWebServerPort(443);
        }
        if (ports.length >= 2) {
          if (ports[1].getWebServerPort() == 80) {
            ports[1].setWebServerPort(443);
          }
        }
      }
    }

    // Every tag returned by the query facade is added to the tagname dictionary before the project
    // is initialized.
    newProject.getTagnameDictionary().addTags(new TagQueryFacade().getAllTags());

    PacUtils.initializeProject(newProject);
    LinkUtil.setProjectLink(newProject, LinkUtil.getActiveLink());
    AdcAllowedModes.SetMonitorAllowed(2);
    AdcAllowedModes.SetRunTimeAllowed(2);

    LinkUtil.setLinkEnabled(true);

    // Finally, open the project
    EventBus.fire(new ProjectChangedEvent(newProject, ProjectChangedEvent.Type.OPENED));

    // Connection state and undo are set only after the OPENED event, which viewChanged also uses
    // to unsubscribe and clear busy.
    ConnectionState.setState(1);
    UndoManager.clear();
    UndoManager.enable();

    // Hardware configuration opens last, once the project is open and undo is enabled again.
    if (cpu.openHardwareConfig) {
      PacDesktop.getInstance().openHardwareConfiguration();
    }
  }

  /**
   * The dialog's result: the CPU definition looked up by part name, an optional chassis
   * definition, and whether hardware configuration should open.
   */
  public class CpuChoice {
    private AdcModuleDefine.ModelDef cpuDefinition;
    private AdcModuleDefine.ModelDef chassisDefinition;
    private boolean openHardwareConfig;

    private CpuChoice(String cpuDefName) {
      this.cpuDefinition = AdcModuleDefine.getModelDef(cpuDefName);
    }

    public AdcCpuModule createCpuModule() {
      return (AdcCpuModule) cpuDefinition.createModelObject();
    }

    /**
     * An explicitly chosen chassis wins. Otherwise a stackable CPU definition builds its own base,
     * numbered 1. Otherwise the result is null.
     */
    public AdcBaseChassis createBase() {
      AdcBaseChassis b = null;
      if (chassisDefinition != null) {
        b = (AdcBaseChassis) chassisDefinition.createModelObject();
      } else if (cpuDefinition instanceof AdcModuleDefine.StackableModelDef) {
        b = ((AdcModuleDefine.StackableModelDef) cpuDefinition).createBase();
        b.setBaseNumber(1);
      }
      return b;
    }

    public String toString() {
      return cpuDefinition.getPartNumber();
    }

    /**
     * Two choices are equal only when they hold the same definition object. A String matches when
     * it equals the definition's toString.
     */
    public boolean equals(Object o) {
      if (o instanceof CpuChoice) {
        return cpuDefinition == ((CpuChoice) o).cpuDefinition;
      } else {
        if (o instanceof String) {
          return cpuDefinition.toString().equals(o);
        }
        return false;
      }
    }
  }

  /**
   * Last chassis chosen in the combo box. It is kept across CPU changes within one dialog and
   * cleared before selectCpu returns.
   */
  private AdcModuleDefine.ModelDef selectedModel;

  public CpuChoice selectCpu(Component parentView) {
    Box preface = Box.createVerticalBox();
    // Start with the message
    preface.add(new JLabel("<html><b>Select a CPU for the new project"));

    final JLabel baseLabel = new JLabel("Base Chassis");
    final JComboBox comboBase = new JComboBox();
    comboBase.setPrototypeDisplayValue("MMMMMM");

    // setup an item listener so we can detect changes in the combo box
    // and remember the selected model
    comboBase.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent ie) {
        // JComboBox sends a deselect event before the select event, so the last write leaves the
        // newly selected chassis.
        selectedModel = (AdcModuleDefine.ModelDef) ie.getItem();
      }
    });

    // now conjure up the combo box and it's buddy label
    JPanel configPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 10));
    configPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    configPanel.add(new JLabel("CPU"));

    configPanel.add(Box.createHorizontalStrut(5));

    // A menu bar holds the CPU selection menu.
    final JMenu select = new JMenu();
    // The menu's text is the current CPU selection: the menu actions and the default both set it,
    // and the result is built from it.
    select.setPreferredSize(new Dimension(130, 20));

    JMenuBar selectMenu = new JMenuBar();
    selectMenu.setBorder(BorderFactory.createLineBorder(UiColors.BORDER_COLOR));
    selectMenu.setBackground(Color.WHITE);
    selectMenu.add(select);
    configPanel.add(selectMenu);

    Function<String, Action> menuAction =
             (name) -> new AbstractAction(name) {
      @Override
      public void actionPerformed(ActionEvent e) {
        String name = (String)getValue(Action.NAME);
        select.setText(name);
        updateChassisOptions(baseLabel, comboBase, name);
      }
    };

    // This order must line up index by index with the groups list below, because entry i of groups
    // fills menu i.
    List<JMenu> menus =
                List.of(
      new JMenu("P1000"),
      new JMenu("P1000 Brick"),
      new JMenu("P1000 Mini PLC"),
      new JMenu("P2000"),
      new JMenu("P3000")
    );
    // group the CPU definitions by their most specific family
    Map<Class<?>, List<AdcModuleDefine.ModelDef>> defList =
      AdcModuleDefine.getModelDefList(AdcCpuModule.class).stream()
        .collect(Collectors.groupingBy(d ->
        Stream.of(MiniBrickCpuModule.class,
              BrickCpuModule.class,AdcP1Module.class,AdcP2Module.class,AdcP3Module.class)
            .filter(c -> c.isAssignableFrom(d.getModelClass()))
            .findFirst().get()));

    // Before this, each definition was grouped under the first class, in the order MiniBrick,
    // Brick, P1, P2, P3, that its model class is assignable to. So a brick or mini CPU that also
    // matches AdcP1Module lands in its own group, not in P1000.
    List<Class<?>> groups =
        List.of(AdcP1Module.class,
                BrickCpuModule.class,
                MiniBrickCpuModule.class,
                AdcP2Module.class,
                AdcP3Module.class );
    // A family with no definitions gets null from the map and is filtered out. Each definition
    // becomes one item named by its toString.
    IntStream.range(0, groups.size()).forEach( i ->
      Stream.of(defList.get(groups.get(i)))
      .filter( c -> c != null )
      .forEach(l -> l.forEach( d -> menus.get(i).add(new JMenuItem(menuAction.apply(d.toString())))))
    );

    // Family menus that stayed empty are left out of the CPU menu.
    menus.stream().filter( m -> m.getMenuComponentCount() > 0).forEach(m -> select.add(m) );

    configPanel.add(Box.createHorizontalStrut(20));

    configPanel.add(baseLabel);

    configPanel.add(Box.createHorizontalStrut(5));

    configPanel.add(comboBase);

    configPanel.revalidate();
    configPanel.repaint();

    // determine if the user is in simulation mode
    AdcProjectLink aLink = LinkUtil.getActiveLink();
    // With no active link, or with a link in simulator mode, the default CPU comes from the
    // application defaults. Otherwise it is the linked CPU's part number.
    boolean bLink = true;
    if (aLink == null)
      bLink = false;
    String cpuDefault;
    if (bLink && !aLink.isSimulatorMode()) {
      cpuDefault = aLink.getPartNumber();
    }
    else {
      cpuDefault = com.renlalio.apps.util.AppDefaults.getDefaultCpu();
    }

    // fall back to a known CPU if the default part number has no model definition
    try {
      ((Enum<?>) new CpuChoice(cpuDefault).cpuDefinition).getDeclaringClass();
    } catch (Exception e) {
      // Any exception from the check above falls back to the P2_622 definition's name with '_'
      // turned into '-', giving "P2-622". For example, an unknown name leaves the definition null,
      // and the cast then throws.
      cpuDefault = AdcModuleDefine.P2ModelDef.P2_622.name().replace('_', '-');
    }

    select.setText(cpuDefault);

    // Loads the chassis list for the default CPU before the dialog is shown.
    updateChassisOptions(baseLabel, comboBase, cpuDefault);

    // now add in the combo element
    preface.add(configPanel);
    preface.add(Box.createVerticalStrut(10));
    preface.add(new JLabel("<html>If you do not configure I/O modules and remote base groups in<br>Hardware Configuration at this time, you will not have any tagnames<br>that are associated with hardware."));

    // Button 0 (Go To Hardware Configuration) and button 1 (Continue) equal YES_OPTION and
    // NO_OPTION below. Any other result, such as Cancel, yields null.
    String newCpuOptions[] = {"<html><center>Go To Hardware<br>Configuration", "Continue", "Cancel"};
    String c_cfg = "Continue";

    // Change the button labels
    int ic1 = com.renlalio.apps.ui.ErrorDialogs.showOptionDialog(
        com.renlalio.apps.util.AppContext.getWindow(parentView), preface, "Choose CPU",
        JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
        null, newCpuOptions, c_cfg);

    CpuChoice chosen = null;
    if (ic1 == JOptionPane.YES_OPTION || ic1 == JOptionPane.NO_OPTION) {
      chosen = new CpuChoice(select.getText());
      // A hidden combo means the CPU has no matching chassis, so none is recorded and createBase
      // falls back to the CPU's own base.
      chosen.chassisDefinition = comboBase.isVisible() ? (AdcModuleDefine.ModelDef) comboBase.getSelectedItem() : null;
      chosen.openHardwareConfig = ic1 == JOptionPane.YES_OPTION;
      // The default is saved only when no link is active, so a linked CPU's part number never
      // replaces the user's own default.
      if (!bLink) {
        // Update user's defaults
        AppDefaults.setDefaultCpu(chosen.cpuDefinition.toString());
      }
    }

    // Tidy up before leaving.

    selectedModel = null;

    return chosen;
  }

  /**
   * Lists the base chassis definitions that belong to the same enum as the CPU definition, are
   * mutable, and are accepted by that CPU; if there are none, the label and combo are hidden. The
   * earlier selectedModel is kept if it is still listed, and otherwise the last entry is selected.
   * For example, switching to a CPU with three chassis and no earlier match selects the third.
   */
  private void updateChassisOptions(JLabel baseLabel, JComboBox<Object> comboBase, String cpuDefault) {

    // fill the popup menu with new items
    Vector<Object> vecDefaults = new Vector<>();

    // determine the CPU category from the CPU item chosen and only fill
    // in the list with base chassis in that same category.

    CpuChoice cpuChoice = new CpuChoice(cpuDefault);
    // The cast expects the definition to be an enum constant. A name with no definition throws
    // here, which is why selectCpu runs the same check on its default first.
    Class<?> cpuType = ((Enum<?>)cpuChoice.cpuDefinition).getDeclaringClass();

    // copy all ModelDef's of the same category as the current CPU
    for (AdcModuleDefine.ModelDef model : AdcModuleDefine.getModelDefList(AdcBaseChassis.class)) {
      if (((Enum<?>)model).getDeclaringClass() == cpuType &&
        model.isMutable() && cpuChoice.cpuDefinition.accepts(model)) {
        vecDefaults.add(model);
      }
    }

    boolean chasVisible = !vecDefaults.isEmpty();
    baseLabel.setVisible(chasVisible);
    comboBase.setVisible(chasVisible);

    if (chasVisible) {
      DefaultComboBoxModel<Object> defModel = new DefaultComboBoxModel<>(vecDefaults);
      comboBase.setModel(defModel);

      // restore any previous selection if it exists in the current list
      if (defModel.getIndexOf(selectedModel) < 0) {
        comboBase.setSelectedIndex(vecDefaults.size() - 1);
      } else {
        comboBase.setSelectedItem(selectedModel);
      }
    }
  }

  /**
   * Initializes the system for the project, prepares the PLC, and then applies the edits directly:
   * first the chassis into the local base group with index 1, then the CPU into that chassis at
   * index 0. The watchdog timer is then set to element 2 of the CPU's scan watchdog range. Any
   * exception stops the remaining steps, puts back the project that was current, tells the user
   * and returns false.
   */
  private boolean configureProject(final AdcProject project, final CpuChoice choice) {

    AdcPlc plc = project.getPlcConfig();
    AdcBaseGroup baseGroup = plc.getLocalBaseGroup();
    AdcProject previous = AdcSystem.getProject();
    try {
      AdcSystem.initialize(project);
      LinkUtil.preparePlc(plc);
      AdcCpuModule cpuModule = choice.createCpuModule();
      AdcBaseChassis newChassis = choice.createBase();

      com.renlalio.apps.pac.undoedits.AddBaseEdit baseEdit =
        new com.renlalio.apps.pac.undoedits.AddBaseEdit(baseGroup, 1, newChassis, false);
      baseEdit.apply();

      com.renlalio.apps.pac.undoedits.AddModuleEdit modEdit =
        new com.renlalio.apps.pac.undoedits.AddModuleEdit(
          plc, baseGroup, newChassis, 0, cpuModule, false);
      modEdit.apply();

      // make sure watchdog timer gets set to default after cpu type changes
      project.setWatchdogTimer(cpuModule.getScanWatchdogRange() [2]);
    }
    catch (Exception e) {
      AdcSystem.setProject(previous);
      com.renlalio.apps.ui.ErrorDialogs.showError(com.renlalio.apps.util.AppContext.getMainFrame(),
          "A project cannot be set up for the CPU " + choice + ":\n" + e, "New Project");
      return false;
    }
    return true;
  }
}
