/*
 * A cell of a parameter table that shows the live value of its item. The item is the tag that a
 * row shows; by default refresh shows the tag's current value, as monitoring last read it, and
 * nothing when there is none.
 */
package com.renlalio.apps.pac.instwidget;

import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcDataType;

import javax.swing.JLabel;

public class MonitorValueLabel extends JLabel {

    private static final long serialVersionUID = 1L;

    /** The tag whose value is shown, null for an empty cell. */
    protected Object item;

    public void setItem(Object item) {
        this.item = item;
        refresh();
    }

    /** Shows the item's value again. */
    public void refresh() {
        AdcDataType value = item instanceof AdcAbstractTag ? ((AdcAbstractTag) item).getCurnValue() : null;
        setText(value == null ? "" : value.toString());
    }
}
