/*
 * Presents the tags of the currently selected gadgets as rows in a JIDE property table, where each
 * WidgetProperty wraps one Tag and reads or writes that tag's value across the selection held by
 * the SelectionProvider singleton. An edit runs setValueAt, then computeValue and canSetValue,
 * then setValue, which hands forward and reverse applyAndPropagate calls to UndoHistory as an
 * UndoAction and then pushes values to child rows. A hidden root property holds the top-level
 * properties as children, so findProperty can search the whole tree from any node.
 * setOriginalProperties keeps that root in step. Static pending-cell fields let a caller redirect
 * exactly one later setValue to the gadgets at a given cell.
 */
package unnamed;

import com.renlalio.apps.pac.desktop.htmleditor.SelectionProvider;
import com.renlalio.apps.pac.util.TagSetValidator;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.apps.util.AppContext;
import com.renlalio.common.model.system.AdcSystem;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverter;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.StyleModel;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class WidgetPropertyModel extends PropertyTableModel<WidgetPropertyModel.WidgetProperty>
    implements StyleModel {

  /**
   * Shared by every model and returned by getCellStyleAt for column 0 of required rows.
   */
  private static final CellStyle requiredStyle = new CellStyle();
  /**
   * Shared by every model and returned for column 0 of expert rows that are not required.
   */
  private static final CellStyle expertStyle = new CellStyle();

  /**
   * Built by the private constructor, so isRoot is true; setOriginalProperties clears and refills
   * its children rather than replacing it, and setParent stops before passing it to the table as a
   * parent.
   */
  private WidgetProperty rootProperty = new WidgetProperty(); // one time alloc

  public static class WidgetProperty extends Property {

    /**
     * Null for properties made with the generic constructor; getValue, setValue,
     * getConverterContext, canSetValue and computeValue then skip tag reads and writes where they
     * check for it.
     */
    private Tag widget;
    /**
     * Tracks the tree parent, including the hidden root, which the superclass parent never
     * receives; findProperty and getRootProperty climb through it.
     */
    private WidgetProperty parentProperty;
    private boolean isRoot;

    /**
     * Shared by a normal edit, by undo (called again with the old value) and by setParent. The
     * target row is found by name starting from propertyModel, searching its subtree and then
     * upward. A write happens only when the selection is non-empty and the tag's current value
     * differs. If the found row's own selection is non-empty and inside selectedWidgets, the row's
     * children are dropped and rebuilt by the tag from the new value.
     */
    private static void applyAndPropagate(Tag tag,
                                          WidgetProperty propertyModel,
                                          String fieldName,
                                          Object value,
                                          List<Gadget> selectedWidgets) {
      WidgetProperty selectedChild = propertyModel.findProperty(fieldName);

      if (!selectedWidgets.isEmpty()) {
        Object oldValue = tag.readValue(selectedWidgets, selectedChild);
        // deepEquals compares arrays element by element, so a fresh String[]{"A","B"} against a
        // stored {"A","B"} counts as unchanged and nothing is written.
        if (!Objects.deepEquals(oldValue, value)) {

          tag.writeValue(selectedWidgets, selectedChild, value);

          if (selectedChild != null) {
            selectedChild.setExpanded(true);
          }
        }

        if (selectedChild != null) {
          List<Gadget> selectedChildWidgets = selectedChild.getSelectedWidgets();
          if (!selectedChildWidgets.isEmpty() && selectedWidgets.containsAll(selectedChildWidgets)) {
            // Refreshes the value column of the row before its child rows are replaced.
            selectedChild.cellUpdated(1);
            // remove children
            selectedChild.removeAllChildren();
            if (tag != null) {
              tag.setChildValue(selectedChild, value, selectedWidgets);
            }
          }
        }
      }
    }

    /**
     * Only used for the model's hidden root; it has no name, type or tag.
     */
    private WidgetProperty() {
      isRoot = true;
    }

    // generic, max flexibility
    public WidgetProperty(String name,
                          String description,
                          String category,
                          Class<?> type,
                          EditorContext editor,
                          boolean isEditable) {
      super(name, description, type, category);
      setEditorContext(editor);
      setEditable(isEditable);
    }

    /**
     * Name, description, category and value class come from the tag; editability is decided once,
     * from the selection passed in at construction.
     */
    public WidgetProperty(Tag w, List<Gadget> selectedWidgets) {
      this(w.getName(), w.getDescription(), w.getCategory(),
          w.getValueClass(), null, w.isEditable(selectedWidgets));
      this.widget = w;
    }

    public boolean isWidgetEnabled() {
      return this.widget.isEnabled();
    }

    public Tag getWidget() {
      return widget;
    }

    /**
     * Search order is this node, then its subtree depth-first, then the parent's findProperty,
     * which in turn covers siblings and higher levels; the first name match wins when names
     * repeat. Climbing stops at the root or at a node with no parent, which keeps the recursion
     * finite.
     */
    public WidgetProperty findProperty(String targetName) {
      if (Objects.equals(getName(), targetName)) {
        return this;
      }

      // prevent infinite loop
      if (isRoot || parentProperty == null) {
        return findDescendant(targetName);
      }

      // first check descendants
      WidgetProperty p;
      if ((p = findDescendant(targetName)) != null) {
        return p;
      }

      // then check siblings (where children are)
      return parentProperty.findProperty(targetName);
    }

    private WidgetProperty getRootProperty() {
      // Climbs parentProperty links until it reaches the root or a node with no parent, and
      // returns that node.
      return !isRoot && parentProperty != null ? parentProperty.getRootProperty() : this;
    }

    /**
     * Pre-order depth-first search: each child's name is tested before its own subtree is
     * searched, and null is returned when there are no children or no match. Every child is cast
     * to WidgetProperty.
     */
    private WidgetProperty findDescendant(String targetName) {
      List children = getChildren();
      if (children != null) {
        for (Object c : children) {
          WidgetProperty p = null;
          if (((WidgetProperty) c).getName().equals(targetName) ||
            ((p = ((WidgetProperty) c).findDescendant(targetName)) != null)) {
            return p != null ? p : (WidgetProperty) c;
          }
        }
      }
      return null;
    }

    @Override
    public void setParent(Expandable newParent) {
      // Other Expandable types leave parentProperty unchanged; a null parent clears it.
      if (newParent == null || newParent instanceof WidgetProperty) {
        parentProperty = (WidgetProperty) newParent;
      }
      // the root property only links the tree; it is never set as the table parent
      if (newParent instanceof WidgetProperty && ((WidgetProperty) newParent).isRoot) {
        return;
      }

      super.setParent(newParent);
      // When there is no tree parent, the search for applyAndPropagate starts from the top of this
      // node's own chain.
      final WidgetProperty properParent = parentProperty != null ? parentProperty : getRootProperty();

      // propagate the current value into the new tree
      if (newParent != null && widget != null) {
        // Runs only when attaching and only for tag-backed rows, so the tag's current value is
        // applied into the tree the row has joined.
        applyAndPropagate(widget, properParent,
            getName(), getValue(), getSelectedWidgets());
      }
    }

    /**
     * Test if this is a wrapper of a particular tag
     */
    public boolean wrapsWidget(Tag tag) {
      return widget == tag;
    }

    @Override
    public Object getValue() {
      // Returns null whenever nothing is selected; otherwise the tag combines the value over all
      // selected gadgets.
      List<Gadget> selectedWidgets = getSelectedWidgets();
      return widget != null && !selectedWidgets.isEmpty() ? widget.readValue(
          selectedWidgets, this) : null;
    }

    @Override
    public void setValue(Object value) {
      Object tagValue = null;
      List<Gadget> targetGadgets;
      // The pending cell is used once: the flag is cleared here, so later calls go back to the
      // live selection.
      if (hasPendingSelection) {
        targetGadgets = getSelectedWidgetsAt(pendingRow, pendingCol);
        hasPendingSelection = false;
      } else {
        targetGadgets = getSelectedWidgets();
      }
      Object oldValue = getValue();
      if (widget != null) {
        tagValue = widget.computeTagValue(targetGadgets, value, oldValue);
      }

      // A change counts when the computed value differs deeply from the old value, or when it is
      // null and the old value was not; for example, old {"A"} with computed null is recorded as a
      // change to null.
      if (widget != null && (tagValue != null ? !Objects.deepEquals(oldValue, tagValue) : oldValue
          != null)) {
        if (!targetGadgets.isEmpty()) {

          // These copies are needed because lambdas can only capture effectively final locals, and
          // tagValue and targetGadgets are reassigned above.
          final WidgetProperty properParent = parentProperty != null ? parentProperty : getRootProperty();
          final String fieldName = getName();
          final Object tagValue2 = tagValue;
          final List<Gadget> targetGadgets2 = targetGadgets;
          UndoHistory.record(
              new UndoAction(
                  () -> applyAndPropagate(widget, properParent,
                      fieldName, tagValue2, targetGadgets2),
                  () -> applyAndPropagate(widget, properParent,
                      fieldName, oldValue, targetGadgets2), widget, targetGadgets2));
        }
      }

      // propagate changes to children
      List<?> children = getChildren();
      if (children != null) {
        // Runs even when nothing was recorded: each child re-reads its value; tag-backed children
        // write it to the target gadgets, and the others recurse through setValue.
        children.stream().map(c -> (WidgetProperty) c).forEach(
            c -> {
              Object childNodeValue = c.getValue();
              if (c.widget != null) {
                c.widget.writeChildValue(c, childNodeValue, targetGadgets);
              } else {
                c.setValue(childNodeValue);
              }
            });
      }
    }

    @Override
    public ConverterContext getConverterContext() {
      List<Gadget> selectedWidgets = getSelectedWidgets();
      // Returns null without a tag or selection; getConverterContextAt passes that null on to the
      // table.
      return widget != null && !selectedWidgets.isEmpty() ? widget.createConverterContext(selectedWidgets) : null;
    }

    public boolean editWithValidation(Object editor_value, Gadget current,
                                      Consumer<Object> displayCallback, Supplier<Boolean> fixIfFailed) {

      // Every return path either ends or cancels this undo group, so edits made in between are
      // grouped or dropped together.
      UndoManager.startGroup();

      DataTypeSpec defaultType;
      boolean skipValidation = false;
      // The expected tag type depends on which tag is edited; unmatched tags use the gadget's
      // default type. STATUS_READ_TAGS gets BOOLEAN_IN only for the gadget types in
      // isSupportedWidget; other gadgets go on to the later checks.
      if (Tag.VISIBLE_BY_TAG.getName().equals(widget.getName())) {
        defaultType = new DataTypeSpec(current.getVisibleType());
      } else if (Tag.TOUCHABLE_BY_TAG.getName().equals(widget.getName())) {
        defaultType = new DataTypeSpec(current.getTouchType());
      } else if (Tag.STATUS_READ_TAGS.getName().equals(widget.getName())
          && isSupportedWidget(current)) {
        defaultType = new DataTypeSpec(DataType.BOOLEAN_IN, true);
      } else if (Tag.WRITE_TAGS_WITH_FLOAT.equals(widget)) {
        defaultType = new DataTypeSpec(DataType.NUMBER_OUT, false);
      } else if (Tag.STATUS_INDICATOR_TAGS.getName().equals(widget.getName())) {
        defaultType = new DataTypeSpec(DataType.BOOLEAN_IN, true);
      } else if (Tag.ALARM_TAG.getName().equals(widget.getName())) {
        defaultType = new DataTypeSpec(DataType.BOOLEAN_IN, true);
      } else if (Tag.AUTO_TAG.getName().equals(widget.getName())) {
        defaultType = new DataTypeSpec(DataType.BOOLEAN_IN, true);
      } else if (Tag.PID_SELECTION_EVENT.getName().equals(widget.getName())) {
        defaultType = new DataTypeSpec(DataType.STRUCTURE, true);
        skipValidation = true;
      } else if (Tag.HANDSHAKE_TAG.getName().equals(widget.getName())
          || Tag.NOTIFICATION_TAG.getName().equals(widget.getName())) {
        defaultType = new DataTypeSpec(DataType.BOOLEAN_IN, true);
      } else {
        defaultType = new DataTypeSpec(current.getDefaultType());
      }
      // Every spec is marked as an array and not optional, whichever branch chose it.
      defaultType.setArray(true);
      defaultType.setOptional(false);

      // Both values go through the same String[] converter, so the comparison below works on their
      // text forms.
      final ObjectConverter converter = ObjectConverterManager.getConverter(String[].class);
      String currentValue = converter.toString(getValue(), null);
      String newValue = converter.toString(editor_value, null);
      String[] newTags = (String[]) converter.fromString(newValue, null);

      // fill empty parentheses with (1)
      if (newValue.matches(".*\\([ \t]*\\).*")) {
        newValue = newValue.replaceAll("\\([ \t]*\\)", "(1)");
        newTags = (String[]) converter.fromString(newValue, null);
        editor_value = newTags;
        displayCallback.accept(editor_value);
      }

      if (!newValue.equals(currentValue)) {
        TagNameDictionary dictionary = (TagNameDictionary) AdcSystem.getTagDictionary();

        List candidates =
          Stream.of(newTags).flatMap(v -> Stream.of(new ValueProperty(null, "Input", dictionary, defaultType)).peek(t -> t.updateValue(
              TagTypes.convert(v, dictionary, defaultType, false)))).collect(Collectors.toList());

        boolean validated =
          skipValidation
                        ||  new TagSetValidator(AppContext.getContext(current), candidates, null, true).verify();

        // The && short-circuits, so fixIfFailed runs only after validation passes; the value is
        // committed only if it also returns true.
        if (validated && fixIfFailed.get()) {
          setValue(editor_value);
          UndoManager.endGroup();
          return true;
        }
      } else {
        // An unchanged value still calls fixIfFailed, and the empty group is cancelled while true
        // is returned.
        fixIfFailed.get();
        UndoManager.cancelGroup();
        return true;
      }
      UndoManager.cancelGroup();
      return false;
    }

    /**
     * Limits the boolean-input rule for STATUS_READ_TAGS to these gadget types.
     */
    private boolean isSupportedWidget(Gadget gadget) {
      return gadget instanceof TextWidget || gadget instanceof ImageWidget
          || gadget instanceof ButtonWidget || gadget instanceof SwitchWidget
          || gadget instanceof SliderWidget || gadget instanceof ComboWidget
          || gadget instanceof ListWidget;
    }

    boolean canSetValue(Object value) {
      // Properties without a tag accept any value; otherwise the tag decides for the current
      // selection.
      return widget == null || widget.validateValue(getSelectedWidgets(), this, value);
    }

    private Object computeValue(Object newValue, Object oldValue) {
      // Returns null without a tag, which setValueAt then compares with the old value.
      return (widget != null) ? widget.computeTagValue(getSelectedWidgets(), newValue, oldValue) : null;
    }

    private List<Gadget> getSelectedWidgetsAt(int row, int col) {
      return SelectionProvider.getInstance().getSelectedWidgets(row, col);
    }

    /**
     * All properties read this one shared selection, so values follow whatever is selected when
     * they are called.
     */
    private List<Gadget> getSelectedWidgets() {
      return SelectionProvider.getInstance().getSelectedWidgets();
    }

    @Override
    public String toString() {
      return getName();
    }
  }

  public int getEditorStyleAt(int i, int i1) {
    // Returns 0 for every cell.
    return 0;
  }

  List<WidgetProperty> findPropertiesByWidgets(List<Tag> tags) {
    // Matches by name only; the result follows the model's property order, not the order of tags.
    List<String> targetTagNames = tags.stream().map(Tag::getName).collect(Collectors.toList());
    return getOriginalProperties(true).stream().filter(p -> targetTagNames.contains(p.getName())).collect(Collectors.toList());
  }

  @Override
  public void setOriginalProperties(List<WidgetProperty> originalProperties) {
    // The root is refilled before the superclass sees the list, so name lookups cover only the new
    // properties.
    rootProperty.removeAllChildren();
    rootProperty.addChildren(0, originalProperties);
    super.setOriginalProperties(originalProperties);
  }

  @Override
  public ConverterContext getConverterContextAt(int i, int i1) {
    // The column is ignored; the row's property supplies the converter context.
    Property p = getPropertyAt(i);
    return p == null ? null : p.getConverterContext();
  }

  /**
   * These are static because WidgetProperty is a static nested class with no link to a model
   * instance, so they are shared by all models.
   */
  private static int pendingRow = 0;
  private static int pendingCol = 0;
  private static boolean hasPendingSelection = false;

  // Cell coordinates used once by the next WidgetProperty.setValue call (not thread safe).
  public void setPendingSelection(int row, int col) {
    pendingRow = row;
    pendingCol = col;
    hasPendingSelection = true;
  }

  /**
   * Override of PropertyTableModel
   */
  @Override
  public void setValueAt(Object value, int row, int column) {
    // The row's old and new values are computed first so that a no-op or a rejected value returns
    // before any undo group is opened.
    WidgetProperty p = (WidgetProperty) getPropertyAt(row);

    Object oldValue = p.getValue();

    String fieldName = p.getFullName();
    Object newValue = p.computeValue(value, oldValue);

    // no-op
    if (Objects.deepEquals(oldValue, newValue)) {
      return;
    }

    if (!p.canSetValue(newValue)) {
      return;
    }

    UndoManager.startGroup();
    ((WidgetProperty) this.getProperty(fieldName)).setValue(newValue);
    UndoManager.endGroup();
  }

  public CellStyle getCellStyleAt(int row, int column) {
    // Styling applies only to the name column; required takes priority over expert, and other
    // cells get null.
    if (column == 0) {
      Property property = getPropertyAt(row);
      if (property.isRequired()) {
        return requiredStyle;
      } else if (property.isExpert()) {
        return expertStyle;
      }
    }
    return null;
  }

  public boolean isCellStyleOn() {
    // Always true, so the table consults getCellStyleAt.
    return true;
  }
}
