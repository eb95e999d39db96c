/*
 * Draws a status column for ladder rungs while monitoring. prepare() first counts how many rungs
 * come before the end rung, and paintRow() uses that count to limit drawing to those rows. For
 * each executable rung in range, it draws a marker at the right edge of the cell and, on the
 * model's current row, an arrow just left of the marker. All sizes follow the style's scale
 * factor.
 */
package com.renlalio.apps.pac.editor.ladder;

import com.renlalio.apps.grid.GridOverlay;
import com.renlalio.apps.grid.PaintContext;
import com.renlalio.apps.grid.RungGridView;
import com.renlalio.apps.pac.editor.RowRenderer;
import com.renlalio.common.model.rll.AdcRllProgram;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.rll.EditableRung;

import java.awt.Graphics;
import java.util.Iterator;

import unnamed.DebugController;

public class RungStatusRenderer extends GridOverlay implements RowRenderer {
    
    /**
     * Starts at -1 so that no row passes the row check in paintRow until prepare() has run.
     */
    private int rungCount = -1;
    
    public RungStatusRenderer(RungGridView gridView) { super(gridView.getPainter()); }
    
    // Counts the rungs in front of the end rung
    @Override
    public void prepare() {
        rungCount = 0;
        
        // The count only increases after a rung that is not the end rung, so an end rung at index
        // 3 gives 3, covering rows 0 to 2. With no end rung, every rung is counted.
        for (Iterator it = ((AdcRllProgram)getPaintContext().model.getProgram()).getRungs().iterator(); it.hasNext(); rungCount++)
            if (((AdcRllRung)it.next()).isEndRung())
                break;
        
    }
    
    @Override
    public void paintRow(boolean flag) {
        PaintContext context = getPaintContext();
        
        if (context.row < rungCount) {
            LadderModel model = (LadderModel)context.model;
            EditableRung rung = (EditableRung)model.getRowData(context.row);
            
            // Null rungs and rungs that are not executable get no arrow and no marker.
            if (rung != null && rung.isExecutable()) {
                double scale = context.style.getScale();
                int arrowWidth = (int)((double)arrowSize.width * scale);
                int arrowHeight = (int)((double)arrowSize.height * scale);
                int markerWidth = (int)((double)markerSize.width * scale);
                int markerHeight = (int)((double)markerSize.height * scale);
                // The marker sits flush against the cell's right edge with the arrow just before
                // it. For example, cellX 0, cellWidth 100, marker width 10 and arrow width 12 give
                // arrowX 78 and markerX 90, so the marker ends at 100.
                int arrowX = context.cellX + context.cellWidth - markerWidth - arrowWidth;
                int arrowY = context.cellY + context.halfHeight - arrowHeight / 2;
                Graphics graphics = context.graphics;
                
                if (context.row == model.getCurrentRow()) {
                    // The arrow image changes while the debug controller is active. It is drawn
                    // one pixel left of arrowX.
                    graphics.drawImage(DebugController.getInstance().isRunning() ? activeArrowImage : arrowImage, arrowX - 1, arrowY, arrowWidth, arrowHeight, null);
                }
                
                int markerX = arrowX + arrowWidth;
                int markerY = context.cellY + context.halfHeight - markerHeight / 2;
                
                // Rungs flagged as debugged get the debug marker image in place of the normal one.
                graphics.drawImage(rung.isDebugged() ? debugMarkerImage : markerImage, markerX, markerY, markerWidth, markerHeight, null);
                
            }
        }
    }
    
    @Override
    public double getScaledWidth() { return baseWidth * getPaintContext().style.getScale(); }
    
    @Override
    public int[] getMargins() { return new int[] { 0, 0 }; }
    
}
