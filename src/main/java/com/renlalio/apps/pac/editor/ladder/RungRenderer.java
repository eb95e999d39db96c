/*
 * The overlay of the rung label column while editing: a rung with a breakpoint set gets the debug
 * marker at the right edge of its label cell.
 */
package com.renlalio.apps.pac.editor.ladder;

import com.renlalio.apps.grid.GridOverlay;
import com.renlalio.apps.grid.PaintContext;
import com.renlalio.apps.grid.RungGridView;
import com.renlalio.apps.pac.editor.RowRenderer;
import com.renlalio.common.model.rll.AdcRllRung;

public class RungRenderer extends GridOverlay implements RowRenderer {

    public RungRenderer(RungGridView gridView) { super(gridView.getPainter()); }

    @Override
    public void prepare() {
    }

    @Override
    public void paintRow(boolean flag) {
        PaintContext context = getPaintContext();
        Object data = context.model.getRowData(context.row);
        if (data instanceof AdcRllRung && ((AdcRllRung)data).isDebugged()) {
            double scale = context.style.getScale();
            int markerWidth = (int)(markerSize.width * scale);
            int markerHeight = (int)(markerSize.height * scale);
            context.graphics.drawImage(debugMarkerImage, context.cellX + context.cellWidth - markerWidth,
                    context.cellY + context.halfHeight - markerHeight / 2, markerWidth, markerHeight, null);
        }
    }

    @Override
    public double getScaledWidth() { return markerSize.width * getPaintContext().style.getScale(); }

    @Override
    public int[] getMargins() { return new int[] { 0, 0 }; }
}
