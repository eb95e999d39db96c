/*
 * A text field for one instruction operand. The text is looked up in the data context (the tag
 * dictionary of the program): a known tag name gives an operand holding that tag, a number gives a
 * constant unless the data type refuses literals, and any other text an operand holding just the
 * name. The field also makes the cell editors of operand table columns that take the same data.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcConstTag;
import com.renlalio.common.model.tag.AdcFloat32;
import com.renlalio.common.model.tag.AdcTagDefine;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

public class OperandField extends JTextField implements OperandControl {

    private static final long serialVersionUID = 1L;

    private TagDictionary dataContext;
    private DataTypeSpec spec;

    /**
     * A field that is configured later.
     */
    public OperandField() {
        super(20);
    }

    public OperandField(TagDictionary dataContext, DataTypeSpec spec) {
        this();
        configure(dataContext, spec);
    }

    public void configure(TagDictionary dataContext, DataTypeSpec spec) {
        this.dataContext = dataContext;
        this.spec = spec;
    }

    @Override
    public String getLabel() {
        return getName();
    }

    @Override
    public DataTypeSpec getDataTypeSpec() {
        return spec;
    }

    @Override
    public TagDictionary getDictionary() {
        return dataContext;
    }

    @Override
    public AdcDataOperand getOperand() {
        return parse(getText());
    }

    @Override
    public Object getValue() {
        return getOperand();
    }

    /** Shows the operand's tag name or name; null empties the field. */
    @Override
    public void setValue(Object value) {
        setText(value instanceof AdcDataOperand ? ((AdcDataOperand) value).getTagNameData() : "");
    }

    /**
     * The operand for a text, as described at the top; null for blank text.
     */
    public AdcDataOperand parse(String text) {
        String name = text == null ? "" : text.trim();
        if (name.isEmpty()) {
            return null;
        }
        AdcAbstractTag tag = dataContext == null ? null : dataContext.getTag(name);
        if (tag != null) {
            return new AdcDataOperand(tag);
        }
        AdcConstTag literal = takesLiterals() ? parseLiteral(name) : null;
        return literal != null ? new AdcDataOperand(literal) : new AdcDataOperand(name);
    }

    private boolean takesLiterals() {
        return spec == null || spec.isAllowLiterals();
    }

    private static AdcConstTag parseLiteral(String text) {
        try {
            return new AdcConstTag(Integer.parseInt(text));
        } catch (NumberFormatException ex) {
            // not an integer; may still be a real
        }
        try {
            return new AdcConstTag(AdcTagDefine.TagDataType.F32.getTypeNumber(), new AdcFloat32(Double.parseDouble(text)));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * An editor for table cells of this field's data: it edits the operand's text and gives back
     * the parsed operand.
     */
    public TableCellEditor createCellEditor() {
        return new DefaultCellEditor(new JTextField()) {
            private static final long serialVersionUID = 1L;

            @Override
            public java.awt.Component getTableCellEditorComponent(javax.swing.JTable table, Object value, boolean isSelected, int row, int column) {
                Object text = value instanceof AdcDataOperand ? ((AdcDataOperand) value).getTagNameData() : value;
                return super.getTableCellEditorComponent(table, text, isSelected, row, column);
            }

            @Override
            public Object getCellEditorValue() {
                return parse((String) super.getCellEditorValue());
            }
        };
    }
}
