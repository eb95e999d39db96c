/*
 * Modal tag editor for tags that are used but not defined yet: one TagTableModel row per tag, with
 * the data type, options, array sizes and initial value found for it, which the user may change.
 * OK commits the rows into their tag dictionary; the new tags are handed to the optional validator
 * and, when it accepts them, put into the dictionary as one undoable edit each. When the commit or
 * the validator refuses, the dialog stays open. With preview first the table opens read-only
 * until Edit is pressed.
 */
package com.renlalio.apps.pac.util;

import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcDataType;
import com.renlalio.common.model.tag.AdcTagDefine.TagDataType;
import com.renlalio.common.model.tag.ParamTag;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;

import unnamed.TagDictionary;
import unnamed.TagEntry;
import unnamed.ValueProperty;

public class TagEditorDialog extends JDialog {

    private final TagTableModel model;
    private final TagDictionary dictionary;
    private final Function<List<AdcAbstractTag>, Boolean> validator;
    private final JTable table;
    private final JButton editButton = new JButton("Edit");
    private boolean editable = true;
    private boolean accepted;

    /**
     * @param tags          the tags to create, each an entry whose value is the operand (or the tag)
     *                      naming it
     * @param dimensions    for each tag its array sizes, column size first; empty or null for a
     *                      scalar
     * @param structureName the structure (or array of structures) the tags belong to, "" for none
     * @param validator     checks the created tags, or null
     * @throws IllegalArgumentException for a tag name that is not valid, after showing why
     */
    public TagEditorDialog(Window owner, List<? extends TagEntry> tags, List<int[]> dimensions, String structureName,
            String structureTypeName, Function<List<AdcAbstractTag>, Boolean> validator) {
        super(owner, "Create Tags", ModalityType.APPLICATION_MODAL);
        this.validator = validator;
        List<TagEntry> entries = tags.stream().map(TagEditorDialog::asOperandEntry).collect(Collectors.toList());
        dictionary = entries.isEmpty() ? null : entries.get(0).getDictionary();
        model = new TagTableModel(entries, dimensions, structureName, structureTypeName,
                dictionary == null || dictionary.isGlobal());

        table = new JTable(model) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return editable && super.isCellEditable(row, column);
            }
        };
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        table.setRowHeight(table.getRowHeight() + 4);
        table.setPreferredScrollableViewportSize(new java.awt.Dimension(900, Math.min(20, Math.max(4, model.getRowCount())) * table.getRowHeight()));
        table.getColumnModel().getColumn(TagTableModel.Column.DATATYPE.ordinal()).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            protected void setValue(Object value) {
                setText(value instanceof Integer ? TagDataType.getEnum((Integer) value).toString() : "");
            }
        });
        table.getColumnModel().getColumn(TagTableModel.Column.DATATYPE.ordinal()).setCellEditor(new DataTypeEditor());
        table.getColumnModel().getColumn(TagTableModel.Column.INITVAL.ordinal()).setCellEditor(new InitValueEditor());
        table.getColumnModel().getColumn(TagTableModel.Column.SCOPE.ordinal())
                .setCellEditor(new DefaultCellEditor(new JComboBox<>(ParamTag.Scope.values())));
        if (model.isGlobal()) {
            // scope, assignment and visibility belong to the parameters of a UDI
            for (TagTableModel.Column c : new TagTableModel.Column[] { TagTableModel.Column.VISIBLE,
                    TagTableModel.Column.REQUIRED, TagTableModel.Column.SCOPE }) {
                table.removeColumn(table.getColumnModel().getColumn(c.ordinal()));
            }
        }

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> commit());
        cancel.addActionListener(e -> dispose());
        editButton.addActionListener(e -> {
            editable = true;
            editButton.setEnabled(false);
        });
        editButton.setVisible(false);
        buttons.add(editButton);
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(new JLabel(structureName == null || structureName.isEmpty()
                ? "These tags are not defined. Create them?"
                : "These tags of " + structureName + " are not defined. Create them?"), BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
    }

    /** The table opens read-only, showing the tags as found, until Edit is pressed. */
    public void enablePreviewFirst() {
        editable = false;
        editButton.setVisible(true);
    }

    /** True when the user confirmed and the tags were created. */
    public boolean isAccepted() {
        return accepted;
    }

    private void commit() {
        if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
            return;
        }
        if (model.commitTags(this::addTags, false)) {
            accepted = true;
            dispose();
        }
    }

    /** The validator's answer; accepted tags go into the dictionary, undoably. */
    private Boolean addTags(List<AdcAbstractTag> added) {
        if (validator != null && !validator.apply(added)) {
            return false;
        }
        for (AdcAbstractTag tag : added) {
            UndoManager.addActionEdit(() -> dictionary.addTag(tag), () -> dictionary.removeTag(tag));
        }
        return true;
    }

    /** An entry whose value is the tag itself gets the tag's operand as its value. */
    private static TagEntry asOperandEntry(TagEntry entry) {
        return entry.getValue() instanceof AdcDataOperand || !(entry.getValue() instanceof AdcAbstractTag) ? entry
                : new ValueProperty(new AdcDataOperand((AdcAbstractTag) entry.getValue()), entry.getLabel(),
                        entry.getDictionary(), entry.getTypeSpec());
    }

    /** Edits an initial value as text; text the row's type can't hold keeps the editor open. */
    private class InitValueEditor extends DefaultCellEditor {
        private AdcDataType value;

        InitValueEditor() {
            super(new JTextField());
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object cell, boolean selected, int row, int column) {
            value = cell instanceof AdcDataType ? (AdcDataType) ((AdcDataType) cell).clone() : null;
            return super.getTableCellEditorComponent(table, cell, selected, row, column);
        }

        @Override
        public boolean stopCellEditing() {
            try {
                if (value != null) {
                    value.setValue(((JTextField) getComponent()).getText());
                }
            } catch (IllegalArgumentException e) {
                getComponent().setForeground(java.awt.Color.RED);
                return false;
            }
            getComponent().setForeground(null);
            return super.stopCellEditing();
        }

        @Override
        public Object getCellEditorValue() {
            return value;
        }
    }

    /** Offers the types the row's spec allows, by name. */
    private class DataTypeEditor extends DefaultCellEditor {
        private final JComboBox<Integer> combo;

        @SuppressWarnings("unchecked")
        DataTypeEditor() {
            super(new JComboBox<Integer>());
            combo = (JComboBox<Integer>) getComponent();
            combo.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
                        boolean focus) {
                    return super.getListCellRendererComponent(list,
                            value instanceof Integer ? TagDataType.getEnum((Integer) value).toString() : value, index,
                            selected, focus);
                }
            });
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int column) {
            combo.removeAllItems();
            model.getTagDefinition(table.convertRowIndexToModel(row)).getAllowedTypes().forEach(combo::addItem);
            return super.getTableCellEditorComponent(table, value, selected, row, column);
        }
    }
}
