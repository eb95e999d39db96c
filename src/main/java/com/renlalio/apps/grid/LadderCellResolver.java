/*
 * Maps a ladder grid cell to the handler that paints and queries it, and keeps one instruction
 * widget per row for function block and stage instructions. All handlers share one
 * CellPaintContext. resolveHandler picks a handler and loads its widget, and the value, point,
 * range and update methods then set the painter's cell state before calling that handler. Since
 * each handler is a single shared instance, the widget it carries holds only until the next
 * resolveHandler call. syncWidgets rebuilds the per-row widget map that resolveHandler reads, and
 * paintWidgets and setWidgetsActive act on that same map.
 */
package com.renlalio.apps.grid;

import com.renlalio.apps.pac.editor.ladder.BlankCellHandler;
import com.renlalio.apps.pac.editor.ladder.ControlCellHandler;
import com.renlalio.apps.pac.editor.ladder.HeaderCellHandler;
import com.renlalio.apps.pac.editor.ladder.InstructionCellHandler;
import com.renlalio.apps.pac.editor.ladder.RailCellHandler;
import com.renlalio.apps.pac.editor.ladder.WidgetCellHandler;
import com.renlalio.apps.pac.instwidget.ControlWidgets;
import com.renlalio.apps.pac.instwidget.InstructionWidgetBase;
import com.renlalio.apps.pac.instwidget.WidgetFactory;
import com.renlalio.common.model.instruction.AdcFunctionBlock;
import com.renlalio.common.model.instruction.AdcInst_NULL;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.instruction.AdcStageInstruction;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Resolves the viewer delegate for a given coordinate on the ladder
 * diagram.
 */
public class LadderCellResolver {

  // Renderer and Event delegates to be shared with the various
  // flows.
  private final CellPaintContext painter;

  /**
   * Widgets keyed by grid row index. A row holds at most one, for the first function block or
   * stage instruction that syncWidgets finds in it.
   */
  private final Map<Integer, InstructionWidgetBase> widgets = new HashMap<>();

  private final HeaderCellHandler emptyHandler;
  private final RailCellHandler railHandler;
  private final ControlCellHandler controlHandler;
  private final InstructionCellHandler instructionHandler;
  private final BlankCellHandler blankHandler;
  private final WidgetCellHandler widgetHandler;
  
  /**
   * Every handler gets the same painter, so whatever cell state is set on it before a call is what
   * the handler sees. Only the header and widget handlers are given the flow.
   */
  public LadderCellResolver(final LadderGridModel grid, final LadderSettings settings, final LadderFlow flow){
    this.painter = new CellPaintContext(grid, settings);
    
    emptyHandler = createEmptyHandler(painter, flow);
    
    railHandler = new RailCellHandler(painter);
    controlHandler = new ControlCellHandler(painter);
    instructionHandler = new InstructionCellHandler(painter);
    blankHandler = new BlankCellHandler(painter);
    
    widgetHandler = new WidgetCellHandler(painter);
    widgetHandler.setFlow(flow);
  }
  
  /**
   * Called from the constructor before the other handler fields are assigned, so an override must
   * not rely on them.
   */
  protected HeaderCellHandler createEmptyHandler(CellPaintContext painter, LadderFlow flow) {
    return new HeaderCellHandler(painter, flow);
  }

  public LadderGridModel getGrid(){
    return this.painter.grid;
  }
  
  public LadderSettings getSettings(){
    return this.painter.settings;
  }
  
  public Graphics2D getGraphics2D(){
    return this.painter.graphics;
  }

  /**
   * Only row and column are set on the painter before the query. A cell with no handler yields 0.
   */
  public double getDoubleValueAt(int row, int col) {
    CellHandler paintHandler = resolveHandler(row, col);
    if(paintHandler != null){
      painter.setPosition(row, col);
      return paintHandler.getDoubleValue();
    }
    else{
      return 0;
    }
  }

  public int getIntValueAt(int row, int col, int dir) {
    CellHandler paintHandler = resolveHandler(row, col);

    if(paintHandler != null){
      // The direction goes in the fifth cell argument, the slot RungGridView fills with the label
      // width, and the other geometry is zeroed.
      painter.setCell(row, col, 0, 0, dir, 0, 0, 0);      
      return paintHandler.getIntValue();
    }
    else{
      return 0;
    }
  }

  public int[] getPointsAt(int row, int col, int dir) {
    CellHandler paintHandler = resolveHandler(row, col);

    if(paintHandler != null){
      painter.setCell(row, col, 0, 0, dir, 0, 0, 0);      
      return paintHandler.getPoints();
    }
    else{
      // With no handler this returns a zero pair rather than null, so callers can always index
      // both entries.
      return new int[] {0, 0};
    }    
  }    
  
  public int getIntValueAtCell(int row, int col) {
    CellHandler paintHandler = resolveHandler(row, col);
    if(paintHandler != null){
      painter.setPosition(row, col);
      return paintHandler.getCellValue();
    }
    else{
      return 0;
    }
  }
   
  public int[] getRangeAt(int row, int col, int dir) {
    CellHandler paintHandler = resolveHandler(row, col);

    if(paintHandler != null){
      painter.setCell(row, col, 0, 0, dir, 0, 0, 0);      
      return paintHandler.getRange();
    }
    else{
      return new int[] {0, 0};
    }    
  }    

  /**
   * Only stores the graphics on the shared painter. Later handler renders and the widget methods
   * draw with it.
   */
  public void paint(final Graphics2D g2) {
    painter.setGraphics(g2);
  }

  public void activateAt(final int row, final int col) {
    CellHandler paintHandler = resolveHandler(row, col);
    if(paintHandler != null){
      paintHandler.activate();
    }
  }
  
  /**
   * Sets the painter's cell state and renders the handler for the cell.
   */
  public void updateCell(final int row, final int col, 
      final int i0, final int i1, final int i2, final int i3, 
      final int i4, final int i5) {
    
    CellHandler paintHandler = resolveHandler(row, col);
    if(paintHandler != null){
      // The handler, and the widget resolveHandler gave it, are fixed before the painter state is
      // set. A cell with no handler draws nothing.
      painter.setCell(row, col, i0, i1, i2, i3, i4, i5);
      paintHandler.render(false);
    }
  }    

  /**
   * Columns are offset by one: negative columns are the header, column 0 is the rail, and column c
   * maps to rung element c - 1. Returns null when there is no program, when an element is neither
   * an instruction nor a control, or when a widget row has no widget in the map yet.
   */
  public CellHandler resolveHandler(int row, int col){
    LadderGridModel grid = getGrid();

    if(grid.getProgram() == null){
      return null;
    }

    if (col < 0) {
      return emptyHandler;
    }

    if (col == 0) {
      return railHandler;
    }

    int columnIndex = col - 1;

    AdcRllRung rung = (AdcRllRung) grid.getRowData(row);

    if (rung == null) {
      blankHandler.setWidget(null);
      return blankHandler;
    }

    AdcRllElement item = rung.getElement(columnIndex);
    if ((item == null) || item.isEmpty()) {
      blankHandler.setWidget(null);
      return blankHandler;
    }

    if (item.isInstructionElement()) {
      AdcInstruction inst = item.getInstruction();
      if (inst != null) {
        if ((inst instanceof AdcFunctionBlock) ||
            (inst instanceof AdcStageInstruction)) {
          // Function blocks and stage instructions draw through the per-row widget from
          // syncWidgets. Even when that widget is missing and null is returned, widgetHandler has
          // been given null.
          InstructionWidgetBase widget = widgets.get(row);
          widgetHandler.setWidget(widget);
          return (widget == null) ? null : widgetHandler;
        } else if (inst instanceof AdcInst_NULL) {
          blankHandler.setWidget(null);
          // Look up the widget of the instruction that owns this cell,
          // offset by the cell's position within it.
          int parentRow = row - ((AdcInst_NULL) inst).getPosition();
          CellHandler handler = resolveHandler(parentRow, columnIndex + 1);
          if ((handler != null) && (handler.getWidget() instanceof InstructionWidgetBase)) {
            blankHandler.setWidget(handler.getWidget());
          }
          return blankHandler;
        } else {
          // Plain instructions use the factory's cached widget for the instruction, not the
          // per-row map.
          instructionHandler.setWidget(WidgetFactory.cachedWidgetFor(inst));
          return instructionHandler;
        }
      }
    }
    if (item.isControlElement()) {
      int instanceIndex = item.getSubType();
      // The element's subtype selects the shared control widget.
      controlHandler.setWidget(ControlWidgets.forSubType(instanceIndex));
      return controlHandler;
    }

    return null;
  }
  
  /**
   * Rebuilds the widget map to match the current rows. A row keeps its widget only while the
   * widget still wraps the very same instruction object, compared by identity; otherwise a new
   * widget is created and initialized. Each kept or new widget is drawn with the graphics paint
   * last stored and then has its layout validated.
   */
  public void syncWidgets(){
    if(painter.grid.getProgram() == null){
      return;
    }
    
    int i = 0;
    int n = painter.grid.getRowCount();
    for (; i < n; i++) {
      AdcRllRung r = (AdcRllRung) painter.grid.getRowData(i);
      boolean synced = false;
      if (r != null) {
        Iterator<AdcRllElement> elements = r.getElements().iterator();
        while(elements.hasNext()) {
          AdcRllElement e = elements.next();
          if (e != null) {
            AdcInstruction inst = e.getInstruction();
            if ((inst instanceof AdcFunctionBlock) ||
                (inst instanceof AdcStageInstruction)) {
              InstructionWidgetBase widget = widgets.get(i);
              if ((widget == null) || (widget.getInstruction() != inst)) {
                widget = WidgetFactory.widgetFor(inst);
                if (widget == null) {
                  break;
                }
                widget.initialize();
                widgets.put(i, widget);
              }
              widget.paintWidget(painter.graphics);
              widget.validateLayout();
              synced = true;
              // Only the first function block or stage instruction in a rung gets a widget.
              break;
            }
          }
        }
      }
      // Rows with no rung, or with no such instruction, lose any widget they had.
      if (! synced) {
        widgets.remove(i);
      }
    }
    
    // Drop widgets of rows that no longer exist
    Iterator<Integer> iter = widgets.keySet().iterator();
    while(iter.hasNext()) {
      // After the loop i equals the row count, so this drops the keys of rows past the end of a
      // grid that has shrunk.
      if (iter.next().intValue() >= i) {
        iter.remove();
      }
    }
  }
  
    
  /**
   * Iterates the HashMap, so widgets are painted in no particular row order.
   */
  public void paintWidgets(){
    Iterator<InstructionWidgetBase> iter = widgets.values().iterator();
    while(iter.hasNext()){
      iter.next().paintWidget(painter.graphics);
    }
  }
  
  /**
   * A false flag does nothing, and no widget is deactivated here.
   */
  public void setWidgetsActive(boolean flag){
    if(flag == true){
      Iterator<InstructionWidgetBase> iter = widgets.values().iterator();
      while(iter.hasNext()){
        iter.next().activate();
      }
    }
  }
  
}
