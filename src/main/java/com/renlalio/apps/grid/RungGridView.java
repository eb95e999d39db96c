/*
 * Draws the column of rung labels beside a ladder grid and sizes itself to fit them. update gets a
 * width from getLabelWidth, which fits the largest rung and sub-rung number at the grid's scale,
 * and takes its height from the grid. paintComponent walks the grid rows and adds up their
 * offsets. For each row inside the clip it loads the shared CellPaintContext with that row's
 * bounds, and drawRungLabel then shades and writes the label. The overlay handler, if set, renders
 * after each label from the same painter state.
 */
package com.renlalio.apps.grid;

import com.renlalio.apps.pac.editor.EditorMetrics;
import com.renlalio.apps.pac.editor.ladder.LadderMetrics;
import com.renlalio.apps.ui.UiColors;
import com.renlalio.common.model.rll.AdcRllRung;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;

public class RungGridView extends JComponent  {

  // Minimum width of the rung number label in pixels.
  private static int labelMinWidth = Math.max(LadderMetrics.getLabelSize().width, EditorMetrics.MIN_LABEL_WIDTH);

  private LadderGrid model;
  private CellPaintContext painter;
  private CellHandler   overlay;
  private Color stripeColor;

  public RungGridView(LadderGrid theModel) {
    super();
    this.model = theModel;
    this.painter = new CellPaintContext(model.getGridModel(), model.getSettings());
  }

  /**
   * The handler is activated as soon as it is set, and drawRungLabel renders it after every label.
   */
  public void setOverlay(CellHandler pgE){
    this.overlay = pgE;
    overlay.activate();
  }

  public CellPaintContext getPainter(){
    return painter;
  }

  /**
   * Resizes the view to fit the rung labels and repaints it.
   * Does nothing while no Graphics object can be obtained.
   */
  public void update(){    
    // Returning here also keeps getLabelWidth from running, since that method reads its font from
    // getGraphics.
    Graphics tg = getGraphics();
    if(tg == null){
      return;
    }
    tg.dispose();
    
    Dimension mySize = new Dimension(
      getLabelWidth(),
      getPreferredHeight()
      );
    this.setMinimumSize(mySize);
    this.setPreferredSize(mySize);
    this.setSize(mySize);
    
    this.repaint();
  }

  /**
   * Width needed for the widest rung label at the current scale.
   */
  public int getLabelWidth(){
    Graphics g = getGraphics(); // Get a graphics object, disposed once measured

    double scale = model.getScale();
    Font font = g.getFont();
    Font scaledFont = font.deriveFont((float)(font.getSize2D()*scale));
    FontMetrics fm = g.getFontMetrics(scaledFont);
    g.dispose();

    // Walk the grid rows, locating the highest sub-rung number
    int k = 0;
    AdcRllRung r = null;
    LadderGridModel grid = model.getGridModel();
    int rb = grid.getRowCount();
    // k ends as the largest sub-rung number of any row, while r ends as the data of the last row,
    // which may be null. For example, rows 10, 10.2 and 11 give k = 2 and a rung number of 11, so
    // the test string is "11.2".
    for (int i = 0; i < rb; i++){
      r = (AdcRllRung)grid.getRowData(i);
      k = Math.max(k, (r==null) ? k : r.getSubRungNumber());
    }

    // Build test string from the last row's rung number
    String testString = String.valueOf(r!=null?r.getRungNumber():"") + (k>0?("." + k) : "");

    // The trailing space adds one space width of margin. With labelMinWidth 30 and scale 1.5 the
    // fixed part is (2 + 30) * 1.5 = 48, and the string width is added to it.
    int pplw = fm.stringWidth(testString + " ");

    int rv = (int)(((2 + labelMinWidth)  * scale)) + pplw;
    return rv;
  }



  /**
   * Preferred height, taken from the grid's preferred size.
   * 
   * @return int 
   */
  public int getPreferredHeight(){
    return (model.getPreferredSize().height);
  }

  /**
   * @param g
   */
  @Override
  public void paintComponent(Graphics g){

    if(! model.isPaintable() ){
      return;
    }
    
    Graphics2D g2d = (Graphics2D) g;

    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
            RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);

    Rectangle cr = g2d.getClipBounds();

    // gl lies one scaled cell height above the clip top; a row is drawn when its bottom lies below
    // gl, so a row whose top is above the clip but whose lower part is visible is still drawn.
    int  gl = cr.y - (int)(GridMetrics.CELL_HEIGHT * painter.settings.getScale());
    int  gh = cr.y + cr.height;
    int  ry = 0;

    g2d.setColor(getForeground());   // Set default color
    
    painter.setGraphics(g2d);                // Set painter's state
    stripeColor = UiColors.shade(getBackground());

    int rows      = getWidth();     // Visible width
    int n = painter.grid.getRowCount();
    
    for (int i = 0; i < n; i++) {      // Traverse entire program

      // Each row's top is the previous row's bottom plus this row's top margin. Rows above the
      // clip are not drawn but still advance ry, which keeps later offsets correct.
      int rowTop = ry + model.getRowTopMargin(i);   // First accumulate for offset
      int rh = model.getRowHeight(i);          // Compute this rungs height

      if(rowTop + rh > gl){           // If within clip range...
        int inset = model.getRowIndent(i) + model.getRowPadding(i);

        // ...and clip to clip range
        painter.setCell(i, 0, 0, rowTop, rows, rh, inset, 0);
        drawRungLabel();
      }

      ry = rowTop + rh;                     // Bump out Y offset
      // Once a row's bottom passes the clip bottom, no later row can be visible, so the loop
      // stops.
      if(ry > gh){
        break;                    // Past range of view?
      }
    }
  }


  public CellHandler getOverlay(){
    return overlay;
  }

  protected LadderGrid getModel() {
    return model;
  }
  
  /**
   * Reads the rung for painter.row, so setCell must have run first. A row with no rung data draws
   * nothing.
   */
  protected void drawRungLabel() {
    AdcRllRung rung = (AdcRllRung) model.getGridModel().getRowData(painter.row);
    if(rung == null)
      return;

    Graphics g  = painter.graphics;
    
    boolean disabled = rung.getDisabled();
    
    // && binds tighter than ||. A disabled rung is therefore always shaded in the disabled color,
    // and otherwise only odd-numbered rungs are shaded, and only when striping is on.
    if(disabled || painter.settings.isStriped() && rung.getRungNumber() % 2 == 1) {
      Color gc = g.getColor();
      g.setColor(disabled ? model.getDisabledColor() : stripeColor);        // Set shading color
      g.fillRect(painter.x, painter.y, painter.width, painter.height);// Fill shading rectangle
      g.setColor(gc);                     // Reset default color
    }

    Font saveFont = g.getFont();
    Font scaledFont = saveFont.deriveFont((float)(saveFont.getSize2D()*(painter.settings.getScale())));
    g.setFont(scaledFont);

    FontMetrics fm = g.getFontMetrics();
    
    // The label is drawn at x = 2, with its baseline half an ascent below the row top plus inset.
    int ascentOffset = painter.y + painter.inset + fm.getAscent()/2;
    
    g.drawString(rung.getRungId(), 2, ascentOffset);

    if(overlay!=null){
      overlay.render(false);
    }

    // Restoring the font keeps the scale from compounding on the next row, because each row
    // derives its scaled font from the current one.
    g.setFont(saveFont);
  }


}
