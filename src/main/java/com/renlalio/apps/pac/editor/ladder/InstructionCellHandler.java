/*
 * A cell holding a plain instruction, drawn through the instruction's cached widget: a contact as
 * two bars on the wire (a slash between them when it is not normally open), a coil as a pair of
 * arcs, any other instruction as a box with its name. Above the symbol go the tag name of the first
 * operand and that tag's description, as the settings show labels (input labels for contacts,
 * output labels for coils, box labels for the rest), symbols and descriptions. While the editor
 * monitors, contacts and coils that pass power are marked. The widget is reset once the cell is
 * drawn.
 */
package com.renlalio.apps.pac.editor.ladder;

import com.renlalio.apps.grid.CellPaintContext;
import com.renlalio.apps.grid.GridMetrics;
import com.renlalio.apps.pac.instwidget.InstructionWidget;
import com.renlalio.common.model.instruction.AdcCoil;
import com.renlalio.common.model.instruction.AdcContact;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcDataType;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.List;

public class InstructionCellHandler extends LadderCellHandler {

  private static final Color POWER_COLOR = new Color(0, 200, 0);

  public InstructionCellHandler(CellPaintContext painter) {
    super(painter);
  }

  /** The instruction shown: the widget's, else the cell's own. */
  private AdcInstruction getInstruction() {
    if (widget instanceof InstructionWidget && ((InstructionWidget) widget).getInstruction() != null) {
      return ((InstructionWidget) widget).getInstruction();
    }
    AdcRllElement e = getElement();
    return (e == null) ? null : e.getInstruction();
  }

  @Override
  public void render(boolean selected) {
    paintBackground(selected);
    AdcInstruction inst = getInstruction();
    if (inst == null) {
      return;
    }
    Graphics2D g = painter.graphics;
    Color c = g.getColor();
    int gap = (int) (painter.width * LadderMetrics.SYMBOL_GAP);
    int mid = painter.x + painter.width / 2;
    int half = (int) (GridMetrics.CELL_HEIGHT * scale() / 4);
    int wy = wireY();
    if (inst instanceof AdcContact) {
      drawWire(painter.x, mid - gap);
      drawWire(mid + gap, painter.x + painter.width);
      g.setColor(painter.settings.getWireColor());
      g.drawLine(mid - gap, wy - half, mid - gap, wy + half);
      g.drawLine(mid + gap, wy - half, mid + gap, wy + half);
      if (!(inst instanceof AdcContact.NormalOpen)) {
        g.drawLine(mid - gap, wy + half, mid + gap, wy - half);
      }
      paintPower(inst, mid - gap + 1, wy - half + 1, 2 * gap - 1, 2 * half - 1);
    } else if (inst instanceof AdcCoil) {
      drawWire(painter.x, mid - gap);
      drawWire(mid + gap, painter.x + painter.width);
      g.setColor(painter.settings.getWireColor());
      g.drawArc(mid - gap, wy - half, half, 2 * half, 100, 160);
      g.drawArc(mid + gap - half, wy - half, half, 2 * half, -80, 160);
      paintPower(inst, mid - gap + half / 2, wy - half / 2, 2 * gap - half, half);
    } else {
      int margin = (int) (painter.width * LadderMetrics.BOX_MARGIN);
      drawWire(painter.x, painter.x + margin);
      drawWire(painter.x + painter.width - margin, painter.x + painter.width);
      g.setColor(painter.settings.getWireColor());
      g.drawRect(painter.x + margin, wy - half, painter.width - 2 * margin, 2 * half);
      FontMetrics fm = g.getFontMetrics();
      g.setColor(c);
      drawCentered(inst.getDisplayName(), wy + fm.getAscent() / 2 - 1);
    }
    g.setColor(c);
    // The tag name sits right above the symbol, its description a line above that.
    int base = wy - half - g.getFontMetrics().getDescent() - 1;
    int line = (int) (GridMetrics.LINE_HEIGHT * scale());
    if (showsLabel(inst) && painter.settings.isShowSymbol() && getLabel(inst) != null) {
      drawCentered(getLabel(inst), base);
      base -= line;
    }
    if (showsLabel(inst) && painter.settings.isShowDescription() && getDescription(inst) != null) {
      drawCentered(getDescription(inst), base);
    }
    if (widget instanceof InstructionWidget) {
      ((InstructionWidget) widget).resetContent();
    }
  }

  /**
   * While the editor monitors, marks a contact that passes power (a normally open one whose bit
   * reads on, any other whose bit reads off) or a coil whose bit reads on, from the value the
   * monitor last read into the operand's tag.
   */
  private void paintPower(AdcInstruction inst, int x, int y, int w, int h) {
    if (!(painter.grid instanceof LadderModel) || !((LadderModel) painter.grid).isMonitorMode()) {
      return;
    }
    List<AdcDataOperand> ops = inst.getDataOperands();
    AdcAbstractTag tag = (ops.isEmpty() || ops.get(0) == null) ? null : ops.get(0).getTag();
    AdcDataType value = (tag == null) ? null : tag.getCurnValue();
    if (value == null) {
      return;
    }
    boolean on = value.intValue() != 0;
    if ((inst instanceof AdcContact && !(inst instanceof AdcContact.NormalOpen)) ? !on : on) {
      Graphics2D g = painter.graphics;
      Color c = g.getColor();
      g.setColor(POWER_COLOR);
      g.fillRect(x, y, w, h);
      g.setColor(c);
    }
  }

  private boolean showsLabel(AdcInstruction inst) {
    if (inst instanceof AdcContact) {
      return painter.settings.isShowInputLabels();
    }
    return (inst instanceof AdcCoil) ? painter.settings.isShowOutputLabels() : painter.settings.isShowBoxLabels();
  }

  private String getLabel(AdcInstruction inst) {
    List<AdcDataOperand> ops = inst.getDataOperands();
    AdcDataOperand op = ops.isEmpty() ? null : ops.get(0);
    return (op == null) ? null : op.getTagNameData();
  }

  /** The tag description of the first operand, or null when it has none. */
  private String getDescription(AdcInstruction inst) {
    List<AdcDataOperand> ops = inst.getDataOperands();
    AdcAbstractTag tag = (ops.isEmpty() || ops.get(0) == null) ? null : ops.get(0).getTag();
    String text = (tag == null) ? null : tag.getComment();
    return (text == null || text.isEmpty()) ? null : text;
  }

  /**
   * While labels of the instruction's kind are shown: a line for the tag name of its first
   * operand and one for that tag's description, each when the settings show it and it exists.
   */
  @Override
  public int getCellValue() {
    AdcInstruction inst = getInstruction();
    if (inst == null || !showsLabel(inst)) {
      return 0;
    }
    return ((painter.settings.isShowSymbol() && getLabel(inst) != null) ? 1 : 0)
        + ((painter.settings.isShowDescription() && getDescription(inst) != null) ? 1 : 0);
  }

  /** Power passes through the cell across. */
  @Override
  public int[] getPoints() {
    return (painter.width == DOWN) ? new int[] {0, 0} : new int[] {1, 1};
  }
}
