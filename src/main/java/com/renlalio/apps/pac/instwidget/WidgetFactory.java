/*
 * Maps each instruction to a widget class named after it, then hands out either a fresh widget or
 * one shared cached widget per instruction class. Both paths build the class name the same way and
 * create the widget reflectively; the cached path falls back to a generic widget on failure, while
 * the fresh path returns null. A cached widget is handed out again for every instruction of the
 * same class, with setInstruction called each time.
 */
package com.renlalio.apps.pac.instwidget;

import com.renlalio.common.model.instruction.AdcCoil;
import com.renlalio.common.model.instruction.AdcInst_PID;
import com.renlalio.common.model.instruction.AdcInstruction;

import java.util.HashMap;

import unnamed.ErrorLogger;

/**
 * Factory class for creating and locating widgets.
 */
public class WidgetFactory {

  private static WidgetFactory instance;
  /**
   * Keyed by instruction class and holding one widget per class; entries are only ever added,
   * never removed.
   */
  private HashMap widgetCache;

  /**
   * Get a cached widget to be used for a particular instruction.
   * We cache and reuse widgets for performance reasons.  We have to make
   * sure to setInstruction() before using, and resetContent() after using.
   */
  public static InstructionWidget cachedWidgetFor(AdcInstruction instruction) {
    return getInstance().lookupWidget(instruction);
  }

  /**
   * Create an editable widget for use in a popup widget.
   * All content and state are fresh.
   */
  public static InstructionWidgetBase widgetFor(AdcInstruction instruction) {
    return getInstance().createWidget(instruction);
  }

  public static WidgetFactory getInstance() {
    // Created lazily on first use and kept in the static field from then on.
    if (instance == null) {
      instance = new WidgetFactory();
    }
    return instance;
  }

  private WidgetFactory() {
    widgetCache = new HashMap();
  }


  /**
   * Create an editable widget for use in a popup widget.
   * All content and state are fresh.
   */
  private InstructionWidgetBase createWidget(AdcInstruction instruction) {
    InstructionWidgetBase widget = null;

    if (instruction != null) {
      widget = instantiateWidget(instruction);
      // Each call makes a new widget, so edits in a popup never touch the cached widget for that
      // class.
      if (widget != null) {
        widget.setInstruction(instruction);
      }

      // Setting the slave mode for display.
      if (instruction instanceof AdcInst_PID && widget instanceof AdcInst_PID_Widget) {
        AdcInst_PID_Widget pidWidget = (AdcInst_PID_Widget) widget;
        AdcInst_PID inst_pid = (AdcInst_PID) instruction;
        // A PID widget is additionally given the instruction's slave mode for display.
        pidWidget.setSlaveMode(inst_pid.getSlaveMode());
      }
    } else {
      widget = instantiateWidget(null);
    }

    return widget;
  }


  /**
   * Get (or create) a widget for use in a table.
   * The content is deterministic - we assume the same object will be put back in the table
   * and edited and viewed.  So the content and state of the widget needs to match the instruction.
   *
   * Be sure to call resetContent() if you leave the widget in the table or might otherwise reuse it.
   *
   * (If you used a popup, do not need to call resetContent(), since you got a fresh widget)
   */
  private InstructionWidget lookupWidget(AdcInstruction instruction) {
    InstructionWidget widget = null;

    if (instruction != null) {
      // On a miss the widget is built and stored; either way setInstruction runs, so the shared
      // widget always holds the instruction asked for most recently.
      widget = (InstructionWidget) widgetCache.get(instruction.getClass());
      if (widget == null) {
        widget = createCachedWidget(instruction);
        widgetCache.put(instruction.getClass(), widget);
      }
      widget.setInstruction(instruction);
    } else {
      // do we really need it this way?  or do we want to ensure table was reset?
      widget = createCachedWidget(instruction);
    }

    return widget;
  }

  private InstructionWidget createCachedWidget(AdcInstruction instruction) {
    InstructionWidget widget = null;

    if (instruction == null) {
      // no instruction to look up, so use the generic widget
      return new AdcInst_NO_Widget();
    }

    // Widget class is looked up reflectively by instruction class name
    String classname = instruction.getClass().getName();
    // The simple name after the last dot picks the widget:
    // com.renlalio.common.model.instruction.AdcInst_PID becomes
    // com.renlalio.apps.pac.instwidget.AdcInst_PID_Widget. A class name with no dot leaves the widget
    // null.
    int idx = classname.lastIndexOf(".");
    if (idx > -1) {
      classname = classname.substring(idx + 1);
      StringBuffer rtn = new StringBuffer(50);
      rtn.append("com.renlalio.apps.pac.instwidget.").append(classname).append("_Widget");
      try {
        widget = (InstructionWidget)Class.forName(rtn.toString()).newInstance();

      } catch (Exception ex) {
        ErrorLogger.logException(ex);
        // fall back to a generic widget
        if (instruction instanceof AdcCoil) {
          widget = new AdcInst_NOP_Widget();
        } else {
          widget = new AdcInst_NO_Widget();
        }
      }
    }
    return widget;
  }


  private InstructionWidgetBase instantiateWidget(AdcInstruction instruction) {
    InstructionWidgetBase widget = null;

    if (instruction == null) {
      return widget;
    }

    // Widget class is looked up reflectively by instruction class name
    String classname = instruction.getClass().getName();
    int idx = classname.lastIndexOf(".");
    if (idx > -1) {
      classname = classname.substring(idx + 1);
      StringBuffer rtn = new StringBuffer(50);
      rtn.append("com.renlalio.apps.pac.instwidget.").append(classname).append("_Widget");
      try {
        widget = (InstructionWidgetBase)Class.forName(rtn.toString()).newInstance();
      } catch (Exception ex) {
        ErrorLogger.logException(ex);
        instruction.getNumRungs();
      }
    }

  // Unlike the cached path there is no fallback here, so a failed lookup returns null after the
  // error is reported.
  return widget;
  }
}
