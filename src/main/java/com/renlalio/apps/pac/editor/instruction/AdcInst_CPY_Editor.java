/*
 * Editor for the copy instruction, pairing data sources with destinations in a fixed 16-row,
 * two-column operand table, with a value/binary copy mode and a comment. The constructor builds
 * the components, attaches operand editors to both columns, maps the radio buttons to stored
 * values and registers each control under its variable name. Up and down buttons move the selected
 * row one place, and a selection listener enables them only where a move is possible. verify first
 * requires a row with a tag, then checks the rows in order. In that check, a row with no source
 * reuses the latest source above it, and an empty row ends that run.
 */
package com.renlalio.apps.pac.editor.instruction;

import com.renlalio.apps.grid.GridEditor;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInstruction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import unnamed.CommentField;
import unnamed.DataType;
import unnamed.DataTypeSpec;
import unnamed.DependentControl;
import unnamed.OperandControl;
import unnamed.OperandField;
import unnamed.OperandTable;

/**
 * Copy (CPY)
 *
 */
public class AdcInst_CPY_Editor extends InstructionEditor {

    /**
     * commentField and the other controls exist only after initComponents, so it must run before
     * anything below uses them.
     */
    public AdcInst_CPY_Editor(GridEditor grid, AdcInstruction inst) {
        super(grid, inst);
        
        initComponents();
        commentField.setEditor(this);
        setupOperandColumns(inst);
        // Copy Value is stored as 0 and Copy Binary as 1.
        Integer[] valueDependCopyType = {0, 1};
        List<JRadioButton> v1 = Arrays.asList(copyValueButton, copyBinaryButton);
        copyTypeGroup.setButtonValues(v1, Arrays.asList(valueDependCopyType));
        
        // The names and controls are parallel lists: each name sits at the same index as its
        // control, so changing one list means changing the other in step.
        List<String> dependVars = Arrays.asList("Comment", "CopyType", "CopyTable");
        List<DependentControl> dependCtlAlls = Arrays.asList(commentField, copyTypeGroup, operandTable);
        registerDependentControls(dependVars, dependCtlAlls);
        
        // buttonListener is a field initializer, which runs before this constructor body, so it is
        // already set when it is attached here.
        promoteButton.addActionListener(buttonListener);
        demoteButton.addActionListener(buttonListener);
        RowSelectionListener rsl = new RowSelectionListener();
        operandTable.getSelectionModel().addListSelectionListener(rsl);

        pack();
    }
    
    /**
     * The only table in this editor is the operand table.
     */
    @Override
    protected Collection<? extends JTable> getTableList() {
        return Arrays.asList(operandTable);
    }
    
    /**
     * Shared by both arrow buttons; the action command tells them apart, and any command other
     * than "Promote" moves the row down.
     */
    ActionListener buttonListener = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent evt)
        {

            if (evt.getSource() instanceof JButton)
            {
                if (evt.getActionCommand().equals("Promote"))
                {
                    moveRow(true);
                }
                else //demote
                {
                    moveRow(false);
                }
            }
        }
    };

    /**
     * All of these are created in initComponents, not at construction of the field.
     */
    private CommentField commentField;
    private JRadioButton copyBinaryButton;
    private OperandTable operandTable;
    private unnamed.DependentButtonGroup copyTypeGroup;
    private JRadioButton copyValueButton;
    private JButton demoteButton;
    private JButton promoteButton;

    /**
     * Moves the selected row one step up when left is true, otherwise one step down, within rows 0
     * to 15, and keeps that row selected at its new position.
     */
    private void moveRow(boolean left)
    {

        int index = operandTable.getSelectedRow();
        int newIndex = index;
        if (index > -1)
        {

            DefaultTableModel model = (DefaultTableModel) operandTable.getModel();
            // Ends any cell edit first, so the value being typed is committed to the row it was
            // typed in before the rows shift.
            if (operandTable.isEditing())
            {
                operandTable.getCellEditor().stopCellEditing();
            }

            if (left)
            {
                // Row 0 cannot move up; newIndex then stays equal to index and no move happens.
                if (index != 0)
                {
                    newIndex = index - 1;
                }

                if (index != newIndex)
                {
                    model.moveRow(index, index, newIndex);
                }
            }
            else
            {
                // Row 15 is the last of the 16 model rows, so it cannot move down.
                if (index != 15)
                {
                    newIndex = index + 1;
                }

                if (index != newIndex)
                {
                    model.moveRow(index, index, newIndex);
                }
            }

            // Reselects the moved row, for example row 4 moved up is now selected at row 3, which
            // in turn refreshes the button states through the selection listener.
            operandTable.setRowSelectionInterval(newIndex, newIndex);
        }

    }

    /**
     * Enables Promote unless the anchor row is 0 and Demote unless it is 15; with no anchor (-1)
     * both are disabled.
     */
    private void updateButtons(DefaultListSelectionModel source)
    {
        int index = source.getAnchorSelectionIndex();
        if (index != -1)
        {
            // Updates made while the selection is still changing, such as during a drag, are
            // skipped; the final event does the update.
            if (!source.getValueIsAdjusting())
            {
                promoteButton.setEnabled(index != 0);
                demoteButton.setEnabled(index != 15);
            }
        }
        else
        {
            promoteButton.setEnabled(false);
            demoteButton.setEnabled(false);
        }
    }

    /**
     * The cast below requires the table to use a DefaultListSelectionModel, which is what a JTable
     * creates by default.
     */
    private class RowSelectionListener implements ListSelectionListener
    {
        @Override
        public void valueChanged(ListSelectionEvent e)
        {
            updateButtons((DefaultListSelectionModel) e.getSource());
        }

    }

    /**
     * Scans all 16 rows and returns false as soon as any source or destination operand has a
     * non-empty tag name.
     */
    protected boolean isTableEmpty()
    {
        boolean isEmpty = true;
        for (int row = 0; row < 16; ++row)
        {
            AdcDataOperand op1 = (AdcDataOperand) operandTable.getValueAt(row, 0);
            AdcDataOperand op2 = (AdcDataOperand) operandTable.getValueAt(row, 1);

            // && binds tighter than ||, so each operand is null-checked before its tag name is
            // read.
            if (op1 != null && !"".equals(op1.getTagName()) || op2 != null && !"".equals(op2.getTagName()))
            {
                isEmpty = false;
                break;
            }
        }

        return isEmpty;
    }

    /**
     * Checks each row in order and stops at the first error, showing a message with the 1-based
     * row number. Example: row 1 has source A and destination B, so A is checked against B. Row 2
     * has only destination C, so A is reused and checked against C. Row 3 is empty, which clears
     * the source. Row 4 with only destination D then fails with "Requires a valid data source".
     */
    @Override
    protected boolean validateRows(OperandTable operandTable)
    {
        boolean isValid = true;
        AdcDataOperand firstOp = null;
        
        int rowCount = operandTable.getRowCount();
        for (int row = 0; row < rowCount; ++row)
        {
            boolean tag1Present = false;;
            boolean tag2Present = false;

            AdcDataOperand op1 = (AdcDataOperand) operandTable.getValueAt(row, 0);
            AdcDataOperand op2 = (AdcDataOperand) operandTable.getValueAt(row, 1);

            if (op1 != null && !"".equals(op1.getTagNameData())) {
                tag1Present = true;
            }

            if (op2 != null && !"".equals(op2.getTagNameData())) {
                tag2Present = true;
            }

            // Reached when this row has no source and no earlier source is active: a wholly empty
            // row is allowed, but a destination alone is an error.
            if (tag1Present == false && firstOp == null) {
                if (tag1Present == false && tag2Present == false) {
                    // allow empty rows
                    firstOp = null; // reset
                }
                else {
                    // but catch if tag1 is null and tag2 is not null
                    JOptionPane.showMessageDialog(this, "Invalid Row " + (row + 1) + ": Requires a valid data source", "Error", JOptionPane.ERROR_MESSAGE);
                    isValid = false;
                    break;
                }
            }
            else if (tag1Present == false && tag2Present == false) {

                // empty row ends the current source
                firstOp = null;
            }
            else {
                
                // set firstOp as soon as source is found.
                // reset to point at last source found if
                // source is null but destination is not.
                firstOp = tag1Present ? op1 : firstOp;
                
                // A row with a source, or one that continues an earlier source, must have a
                // destination.
                if (tag2Present == false) {
                    JOptionPane.showMessageDialog(this, "Invalid Row " + (row + 1) + ": Requires a valid data destination", "Error", JOptionPane.ERROR_MESSAGE);
                    isValid = false;
                    break;
                }
                else {
                    // Compatibility is checked against the active source, which may come from an
                    // earlier row, with true passed as the second argument.
                    if (!firstOp.getData().isDataTypeCompatible(op2.getData(), true)) {
                        JOptionPane.showMessageDialog(this, "Invalid Row "+(row+1)+": Datatypes do not match", "Error", JOptionPane.ERROR_MESSAGE);
                        isValid = false;
                        break;
                    }
                    else {
                        isValid = true;
                    }
                }
            }
        }

        return isValid;
    }


    /**
     * Returns the source column's operands followed by those of the destination column.
     */
    @Override
    public Collection<OperandControl> getOperands() {
        ArrayList<OperandControl> list = new ArrayList<>();
        list.addAll(operandTable.getColumnOperands(0));
        list.addAll(operandTable.getColumnOperands(1));
        
        return list;
    }

    /**
     * An all-empty table is reported without running validateRows; otherwise the result is that of
     * validateRows.
     */
    @Override
    protected boolean verify()
    {
        boolean success = false;

        if (!isTableEmpty())
        {
            success = validateRows(operandTable);
        }
        else
            JOptionPane.showMessageDialog(this, "You must have a least one complete row", "Error", JOptionPane.ERROR_MESSAGE);

        return success;
    }

    /**
     * Sources take COMBO_IN operands and destinations COMBO_OUT; single selection keeps moveRow
     * working on one row at a time.
     */
    private void setupOperandColumns(AdcInstruction instruction)
    {
        DependentControl[] colCtrls =
        {
            new OperandField(dataContext, new DataTypeSpec(DataType.COMBO_IN)),
            new OperandField(dataContext, new DataTypeSpec(DataType.COMBO_OUT))
        };

        operandTable.setColumnControls(colCtrls);
        operandTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * Lays out the table across columns 0–1, the arrow buttons in column 2, the two copy-mode
     * radio buttons in row 2 and the comment across row 3.
     */
    private void initComponents()
    {
        java.awt.GridBagConstraints gridBagConstraints;

        setLayout(new java.awt.GridBagLayout());

        operandTable = new OperandTable();
        // The 16 rows set here are the bounds that moveRow, updateButtons and isTableEmpty rely
        // on.
        operandTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null},
                {null, null},
                {null, null},
                {null, null},
                {null, null},
                {null, null},
                {null, null},
                {null, null},
                {null, null},
                {null, null},
                {null, null},
                {null, null},
                {null, null},
                {null, null},
                {null, null},
                {null, null}
            },
            new String [] {
                "Source", "Destination"
            }
        ));
        // columns wide enough for 44 wide characters
        int width = operandTable.getCellRenderer(0, 0).getTableCellRendererComponent(operandTable, Stream.generate(() -> "M").limit(22 * 2).collect(Collectors.joining()), false, false, 0, 0).getPreferredSize().width;
        // Every column gets the preferred width of the renderer showing 44 "M" characters (22 *
        // 2).
        operandTable.getColumnModel().getColumns().asIterator().forEachRemaining(column -> column.setPreferredWidth(width));
        // The viewport matches the table's full preferred size, so all 16 rows and both columns
        // show without scrolling.
        operandTable.setPreferredScrollableViewportSize(operandTable.getPreferredSize());

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        add(new JScrollPane(operandTable), gridBagConstraints);
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));

        promoteButton = new JButton();
        // Both arrow buttons start disabled until a row is selected.
        promoteButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("apps/images/arrow_up_blue.png")));
        promoteButton.setActionCommand("Promote");
        promoteButton.setEnabled(false);
        buttonPanel.add(promoteButton);

        // A fixed 35-pixel gap separates the up and down buttons.
        buttonPanel.add(Box.createVerticalStrut(35));

        demoteButton = new JButton();
        demoteButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("apps/images/arrow_down_blue.png")));
        demoteButton.setActionCommand("Demote");
        demoteButton.setEnabled(false);
        buttonPanel.add(demoteButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.CENTER;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 0);
        add(buttonPanel, gridBagConstraints);

        // The group is created before the radio buttons are added to it; the constructor later
        // assigns each button its stored value.
        copyTypeGroup = new unnamed.DependentButtonGroup();

        copyValueButton = new JRadioButton("Copy Value");
        copyTypeGroup.add(copyValueButton);
        copyValueButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        add(copyValueButton, gridBagConstraints);

        copyBinaryButton = new JRadioButton("Copy Binary");
        copyTypeGroup.add(copyBinaryButton);
        copyBinaryButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        add(copyBinaryButton, gridBagConstraints);

        commentField = new CommentField();
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
        add(commentField, gridBagConstraints);
    }

}
