/*
 * Base of the instruction widgets: a panel, titled with the instruction, that shows what an
 * instruction holds (subclasses fill it in refreshTable) and draws itself into the ladder grid.
 * The title text is kept in background; getTitle gives it, and subclasses may build it from the
 * instruction. A widget is handed its instruction, initialized once when it is made for a grid row,
 * laid out, drawn with the grid's graphics, and activated to show the latest monitored values.
 */
package com.renlalio.apps.pac.instwidget;

import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcAbstractTag;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import unnamed.TagDictionary;

public abstract class InstructionWidgetBase extends JPanel implements InstructionWidget {

    private static final long serialVersionUID = 1L;

    protected AdcInstruction instruction;
    /** The title text. */
    protected String background;

    private final TitledBorder titleBorder;

    protected InstructionWidgetBase(String title) {
        super(new GridBagLayout());
        this.background = title;
        this.titleBorder = BorderFactory.createTitledBorder(title);
        setBorder(titleBorder);
    }

    String getTitle() {
        return background;
    }

    @Override
    public void setInstruction(AdcInstruction instruction) {
        this.instruction = instruction;
        refreshTable(false);
    }

    @Override
    public AdcInstruction getInstruction() {
        return instruction;
    }

    /**
     * Builds the content anew from the instruction and lays it out.
     */
    public void initialize() {
        refreshTable(true);
        validateLayout();
    }

    /**
     * Fills the content from the instruction; with force, cells are made anew rather than reused.
     * A widget with nothing but its title has nothing to fill.
     */
    protected void refreshTable(boolean force) {
    }

    /** Lets go of the instruction. */
    @Override
    public void resetContent() {
        instruction = null;
    }

    /**
     * Sizes the widget to its content and lays it out, also while it is not shown in a window.
     */
    public void validateLayout() {
        titleBorder.setTitle(instruction == null ? background : getTitle());
        setSize(getPreferredSize());
        layoutTree(this);
    }

    private static void layoutTree(Container container) {
        container.doLayout();
        for (Component child : container.getComponents()) {
            if (child instanceof Container) {
                layoutTree((Container) child);
            }
        }
    }

    /**
     * Shows the latest monitored values of the content.
     */
    public void activate() {
        refreshValues(this);
        repaint();
    }

    private static void refreshValues(Container container) {
        for (Component child : container.getComponents()) {
            if (child instanceof MonitorValueLabel) {
                ((MonitorValueLabel) child).refresh();
            } else if (child instanceof Container) {
                refreshValues((Container) child);
            }
        }
    }

    /**
     * Draws the widget at its bounds into the grid's graphics, with its values brought up to
     * date; without graphics nothing is drawn.
     */
    public void paintWidget(Graphics2D g) {
        refreshValues(this);
        if (g != null) {
            // the bounds may have changed since the last layout
            layoutTree(this);
            Graphics2D cell = (Graphics2D) g.create(getX(), getY(), getWidth(), getHeight());
            try {
                paint(cell);
            }
            finally {
                cell.dispose();
            }
        }
    }

    /**
     * The operand as it is shown: an operand that holds only a name is shown with the program's
     * tag of that name, where there is one.
     */
    protected AdcDataOperand resolveOperand(AdcDataOperand operand) {
        if (operand.containsTag()) {
            return operand;
        }
        TagDictionary tags = AdcSystem.getTagDictionary();
        AdcAbstractTag tag = tags == null || operand.getTagNameData() == null ? null : tags.getTag(operand.getTagNameData());
        return tag == null ? operand : new AdcDataOperand(tag);
    }
}
