/*
 * Adapts a text source editor to the MonitorSupport contract, so shared monitoring logic can drive
 * a text program the same way it drives other editors. Most methods hand the interface the panel's
 * own pieces: the label and scroll pane built in initLayout, the inherited monitor timer, and the
 * program source of the editor's source area. getVisibleState is the one computed answer,
 * reporting which rows of text are on screen, and sampling is switched through one shared
 * MonitorSampler.
 */
package com.renlalio.apps.pac.editor.stext;

import com.renlalio.apps.pac.editor.MonitorSupport;
import com.renlalio.common.model.instruction.AdcInst_UDI;
import com.renlalio.common.model.project.ProgramSource;
import com.renlalio.common.model.udi.TextProgramSource;

import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.Timer;

import unnamed.LadderScrollPane;
import unnamed.MonitorSampler;

/**
 * Monitor panel for text program sources that implements the MonitorSupport interface
 * to provide monitoring functionality.
 */
class TextMonitorPanel extends EditorSidePanel implements MonitorSupport {

  private JLabel monitorLabel;
  private LadderScrollPane monitorComponent;

  /**
   * Both flags start false and are only stored here for the interface's getters and setters; no
   * method in this class acts on them itself.
   */
  private boolean monitorEnabled;
  private boolean autoScroll;

  /**
   * Create a monitor panel for a source code editor panel.
   */
  TextMonitorPanel(SourceEditorPanel sourceEditor) {
    super(sourceEditor);
    initMonitoring();
  }

  @Override
  void initLayout() {
    add(monitorLabel = new JLabel("Monitor"));
    add(monitorComponent = new LadderScrollPane());
    monitorComponent.setFocusable(false);
  }

  // MonitorSupport interface delegation methods

  @Override
  public void setMonitoring(boolean enabled) {
    MonitorSupport.super.setMonitoring(enabled);
  }

  @Override
  public boolean isMonitoring() {
    // Answers from the running state of the inherited monitor timer, not from monitorEnabled, so
    // the two can disagree.
    return isMonitorRunning();
  }

  @Override
  public com.renlalio.common.model.AssignmentTarget getProgramModule() {
    return getProgramSource().getProgramModule();
  }

  @Override
  public JLabel getMonitorLabel() {
    return monitorLabel;
  }

  @Override
  public LadderScrollPane getMonitorComponent() {
    return monitorComponent;
  }

  @Override
  public Timer getMonitorTimer() {
    return monitorTimer;
  }

  @Override
  public ProgramSource getProgramSource() {
    return sourceArea.getProgramSource();
  }

  /**
   * Activate or deactivate the background sampling of tags.
   */
  @Override
  public void setSamplingActive(boolean activeState) {
    // getInstance() hands back one shared sampler, so starting or stopping it here is not limited
    // to this panel.
    MonitorSampler sampler = MonitorSampler.getInstance();
    if (activeState) {
      sampler.start();
    } else {
      sampler.stop();
    }
  }

  @Override
  public boolean getMonitorEnabled() {
    return monitorEnabled;
  }

  @Override
  public void setMonitorEnabled(boolean enabled) {
    monitorEnabled = enabled;
  }

  /**
   * Get the current visible state of monitored items in the editor.
   */
  @Override
  public MonitorSupport.VisibleState getVisibleState() {
    Rectangle visibleRegion = sourceArea.getVisibleRect();
    int startOffset = sourceArea.viewToModel2D(visibleRegion.getLocation());
    // The top-left and bottom-right corners of the visible rectangle are mapped to document
    // offsets, giving the range of text currently on screen.
    int endOffset = sourceArea.viewToModel2D(new Point((int)visibleRegion.getMaxX(), (int)visibleRegion.getMaxY()));

    List visibleRungs = new ArrayList<>();
    int topRowOffset = -1;
    for (TextProgramSource.PlacedInstructionList row : sourceArea.getTextProgramSource().getPlacedInstructionLists()) {
      int offset = row.getOffset();
      if (offset <= startOffset && offset > topRowOffset) {
        topRowOffset = offset;
      }
    }
    for (TextProgramSource.PlacedInstructionList row : sourceArea.getTextProgramSource().getPlacedInstructionLists()) {
      // A row counts as visible when its starting offset lies in that range, or when it is the last
      // row starting at or before the top of the range, whose later text may still show. Only
      // non-empty rows whose first instruction is a UDI instruction add that instruction.
      int rowOffset = row.getOffset();
      List<?> rungInstructions = row.getInstructions();
      // For text programs, check if the row overlaps the visible range
      if ((rowOffset >= startOffset || rowOffset == topRowOffset) && rowOffset <= endOffset && !rungInstructions.isEmpty()) {
        // Check if the first instruction in the row is a UDI instruction
        if (rungInstructions.get(0) instanceof AdcInst_UDI) {
          AdcInst_UDI udiInstruction = (AdcInst_UDI) rungInstructions.get(0);
          visibleRungs.add(udiInstruction);
        }
      } 
    }
    // The tags are copied into a new HashSet, so the returned state does not follow later changes
    // to the tag model's collection.
    return new MonitorSupport.VisibleState(new HashSet<>(getTagModel().getTags()), visibleRungs);
  }

  @Override
  public void repaintEditor() {
    sourceArea.repaint();
  }

  /**
   * Enable background sampling of monitored tags.
   */
  @Override
  void enableSampling() {
    setSamplingActive(true);
  }

  /**
   * Disable background sampling of monitored tags.
   */
  @Override
  void disableSampling() {
    setSamplingActive(false);
  }

  @Override
  public boolean getAutoScroll() {
    return autoScroll;
  }

  @Override
  public void setAutoScroll(boolean scroll) {
    autoScroll = scroll;
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    // Both inherited versions must run because the interface default and the superclass each
    // define propertyChange; the monitoring handling goes first, then the panel's own.
    MonitorSupport.super.propertyChange(event);
    super.propertyChange(event);
  }
}
