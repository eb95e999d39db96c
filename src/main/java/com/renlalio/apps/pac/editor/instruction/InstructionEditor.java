/*
 * Base of the dialogs that edit one ladder instruction. An editor works on a copy of the
 * instruction: each control is registered under the name of an instruction variable, shows the
 * variable's value (read through the instruction's get or is method of that name) and, when the
 * edit is accepted, writes it back through the set method. Accepting first ends any table cell
 * edit, requires the active operands, looks every operand up in the program's tags and checks its
 * data type, then runs the editor's own verify; only then are the values written and the copy
 * handed to the grid in place of the original. The editor of an instruction class AdcInst_X is
 * the class AdcInst_X_Editor of this package, found by that name.
 */
package com.renlalio.apps.pac.editor.instruction;

import com.renlalio.apps.grid.GridEditor;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcConstTag;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import unnamed.DataTypeSpec;
import unnamed.DependentControl;
import unnamed.ErrorLogger;
import unnamed.OperandControl;
import unnamed.OperandTable;
import unnamed.TagDictionary;
import unnamed.TagTypes;

public abstract class InstructionEditor extends JDialog {

    private static final long serialVersionUID = 1L;

    protected final GridEditor grid;
    /** The copy of the instruction that the controls are written into. */
    protected final AdcInstruction instruction;
    /** The tags that operands are looked up in. */
    protected final TagDictionary dataContext;

    private final AdcInstruction original;
    private final Map<String, DependentControl> dependentControls = new LinkedHashMap<>();
    /** Holds the subclass's components; the OK and Cancel buttons sit below it. */
    private final JPanel form;
    private boolean committed;

    protected InstructionEditor(GridEditor grid, AdcInstruction inst) {
        super(grid == null || grid.getEditorParent() == null ? null : SwingUtilities.getWindowAncestor(grid.getEditorParent()),
                inst.getDisplayName(), ModalityType.APPLICATION_MODAL);
        this.grid = grid;
        this.original = inst;
        this.instruction = (AdcInstruction) inst.clone();
        this.dataContext = grid == null ? null : grid.getTagDictionary();

        JPanel content = new JPanel(new BorderLayout());
        JPanel formPanel = new JPanel();
        formPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        content.add(formPanel, BorderLayout.CENTER);

        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> accept());
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        this.form = formPanel;

        getRootPane().setDefaultButton(okButton);
        getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * The editor of the instruction, by the naming AdcInst_X to AdcInst_X_Editor; null when its
     * class has none.
     */
    public static InstructionEditor editorFor(GridEditor grid, AdcInstruction inst) {
        String name = InstructionEditor.class.getPackageName() + "." + inst.getClass().getSimpleName() + "_Editor";
        try {
            Class<?> editorClass = Class.forName(name);
            return (InstructionEditor) editorClass.getConstructor(GridEditor.class, AdcInstruction.class).newInstance(grid, inst);
        }
        catch (ClassNotFoundException ex) {
            return null;
        }
        catch (InvocationTargetException ex) {
            ErrorLogger.logException(ex.getCause());
            return null;
        }
        catch (ReflectiveOperationException ex) {
            ErrorLogger.logException(ex);
            return null;
        }
    }

    /**
     * Shows the instruction's editor, if it has one, and waits for it to close. True when an
     * edit was accepted.
     */
    public static boolean edit(GridEditor grid, AdcInstruction inst) {
        InstructionEditor editor = editorFor(grid, inst);
        if (editor == null) {
            return false;
        }
        editor.setLocationRelativeTo(editor.getOwner());
        editor.setVisible(true);
        return editor.isCommitted();
    }

    /** The subclass's layout and components go into the form above the buttons. */
    @Override
    public void setLayout(LayoutManager manager) {
        if (form != null && isRootPaneCheckingEnabled()) {
            form.setLayout(manager);
        } else {
            super.setLayout(manager);
        }
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        if (form != null && isRootPaneCheckingEnabled()) {
            form.add(comp, constraints, index);
        } else {
            super.addImpl(comp, constraints, index);
        }
    }

    /**
     * Registers each control under the variable name at the same index, and shows the
     * instruction's value of that variable in it.
     */
    protected void registerDependentControls(List<String> names, List<? extends DependentControl> controls) {
        if (names.size() != controls.size()) {
            throw new IllegalArgumentException("one name per control");
        }
        for (int i = 0; i < names.size(); i++) {
            dependentControls.put(names.get(i), controls.get(i));
            controls.get(i).setValue(readVariable(names.get(i)));
        }
    }

    /** The tables whose cell edits must end before the edit is taken. */
    protected Collection<? extends JTable> getTableList() {
        return List.of();
    }

    /** Every operand control of the editor. */
    public abstract Collection<OperandControl> getOperands();

    /** The operands that must be filled in; by default all of them. */
    protected Collection<OperandControl> getActiveOperands() {
        return getOperands();
    }

    /** Checks the rows of an operand table; true when they make a valid instruction. */
    protected boolean validateRows(OperandTable operandTable) {
        return true;
    }

    /** The editor's own checks, after the operands have been looked up. */
    protected boolean verify() {
        return true;
    }

    /** Accepts the edit as the OK button does: commits it and closes the editor. */
    public void accept() {
        if (commit()) {
            dispose();
        }
    }

    /** True once an edit has been taken. */
    public boolean isCommitted() {
        return committed;
    }

    /**
     * Takes the edit, as described at the top; shows the first problem and returns false when
     * the edit cannot be taken.
     */
    public boolean commit() {
        for (JTable table : getTableList()) {
            if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
                return false;
            }
        }
        Collection<OperandControl> active = getActiveOperands();
        for (OperandControl control : active) {
            if (control.getOperand() == null) {
                return showError(control.getLabel() + " requires a tag or value");
            }
        }
        Set<OperandControl> checked = new LinkedHashSet<>(active);
        for (JTable table : getTableList()) {
            if (table instanceof OperandTable) {
                for (int col = 0; col < table.getColumnCount(); col++) {
                    checked.addAll(((OperandTable) table).getColumnOperands(col));
                }
            }
        }
        for (OperandControl control : checked) {
            String problem = checkOperand(control);
            if (problem != null) {
                return showError(problem);
            }
        }
        if (!verify()) {
            return false;
        }
        for (Map.Entry<String, DependentControl> entry : dependentControls.entrySet()) {
            writeVariable(entry.getKey(), entry.getValue().getValue());
        }
        if (grid != null && !grid.replaceInstruction(original, instruction)) {
            return false;
        }
        committed = true;
        return true;
    }

    /**
     * Null when the control's operand names a tag of the program that fits its data type,
     * otherwise the message that says why not.
     */
    private static String checkOperand(OperandControl control) {
        AdcDataOperand operand = control.getOperand();
        if (operand == null) {
            return null;
        }
        AdcAbstractTag tag = operand.getTag();
        if (tag == null) {
            return "Undefined tag '" + operand.getTagNameData() + "' in " + control.getLabel();
        }
        DataTypeSpec spec = control.getDataTypeSpec();
        if (spec != null && !spec.getKind().accepts(tag.getDataType())) {
            return "The data type of '" + operand.getTagNameData() + "' does not fit " + control.getLabel();
        }
        if (spec != null && spec.getKind().isOutput() && (tag instanceof AdcConstTag || TagTypes.isReadOnly(tag))) {
            return control.getLabel() + " must be a tag that can be written, not '" + operand.getTagNameData() + "'";
        }
        return null;
    }

    private boolean showError(String message) {
        JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
        return false;
    }

    private Object readVariable(String name) {
        for (String prefix : new String[] { "get", "is" }) {
            try {
                return instruction.getClass().getMethod(prefix + name).invoke(instruction);
            }
            catch (NoSuchMethodException ex) {
                // try the next form of getter
            }
            catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Cannot read " + name + " of " + instruction.getInstructionName(), ex);
            }
        }
        throw new IllegalStateException(instruction.getInstructionName() + " has no variable " + name);
    }

    private void writeVariable(String name, Object value) {
        for (Method method : instruction.getClass().getMethods()) {
            if (method.getName().equals("set" + name) && method.getParameterCount() == 1) {
                if (value == null && method.getParameterTypes()[0].isPrimitive()) {
                    // nothing chosen: the variable keeps its value
                    return;
                }
                try {
                    method.invoke(instruction, value);
                    return;
                }
                catch (ReflectiveOperationException | IllegalArgumentException ex) {
                    throw new IllegalStateException("Cannot set " + name + " of " + instruction.getInstructionName(), ex);
                }
            }
        }
        throw new IllegalStateException(instruction.getInstructionName() + " has no variable " + name);
    }
}
