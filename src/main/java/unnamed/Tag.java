/*
 * One property of HMI gadgets as the property table shows it: name, description, category and
 * value class, and how its value is read from and written to the selected gadgets. Each gadget
 * keeps the value as text under the property's name; a list of PLC tag names is kept with its
 * names separated by ';'. The properties are flat: their rows have no child rows.
 */
package unnamed;

import com.jidesoft.converter.ConverterContext;

import java.util.List;
import java.util.Objects;

import unnamed.WidgetPropertyModel.WidgetProperty;

public final class Tag {

  public static final Tag VISIBLE_BY_TAG = tags("visibleByTag", "Tag that shows or hides the gadget");
  public static final Tag TOUCHABLE_BY_TAG = tags("touchableByTag", "Tag that allows touching the gadget");
  public static final Tag STATUS_READ_TAGS = tags("statusReadTags", "Tags whose values the gadget shows");
  public static final Tag WRITE_TAGS_WITH_FLOAT = tags("writeTags", "Tags the gadget writes");
  public static final Tag STATUS_INDICATOR_TAGS = tags("statusIndicatorTags", "Tags that light the gadget's indicator");
  public static final Tag ALARM_TAG = tags("alarmTag", "Tag that raises the gadget's alarm");
  public static final Tag AUTO_TAG = tags("autoTag", "Tag that switches the gadget to automatic");
  public static final Tag PID_SELECTION_EVENT = tags("pidSelectionEvent", "PID structure the gadget selects");
  public static final Tag HANDSHAKE_TAG = tags("handshakeTag", "Tag the gadget sets when its write is done");
  public static final Tag NOTIFICATION_TAG = tags("notificationTag", "Tag that notifies the gadget");
  public static final Tag IMAGE = file("image", "Image the gadget shows");
  public static final Tag BACKGROUND_IMAGE = file("backgroundImage", "Image behind the gadget");
  public static final Tag SCRIPTS = file("scripts", "Script files of the gadget, separated by ';'");

  private static final String SEPARATOR = ";";

  private final String name;
  private final String description;
  private final String category;
  private final Class<?> valueClass;

  private Tag(String name, String description, String category, Class<?> valueClass) {
    this.name = name;
    this.description = description;
    this.category = category;
    this.valueClass = valueClass;
  }

  private static Tag tags(String name, String description) {
    return new Tag(name, description, "Tags", String[].class);
  }

  private static Tag file(String name, String description) {
    return new Tag(name, description, "Files", String.class);
  }

  public static Tag[] values() {
    return new Tag[] { VISIBLE_BY_TAG, TOUCHABLE_BY_TAG, STATUS_READ_TAGS, WRITE_TAGS_WITH_FLOAT,
        STATUS_INDICATOR_TAGS, ALARM_TAG, AUTO_TAG, PID_SELECTION_EVENT, HANDSHAKE_TAG, NOTIFICATION_TAG,
        IMAGE, BACKGROUND_IMAGE, SCRIPTS };
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getCategory() {
    return category;
  }

  public Class<?> getValueClass() {
    return valueClass;
  }

  public boolean isEnabled() {
    return true;
  }

  /** Editable when some gadget is selected. */
  public boolean isEditable(List<Gadget> gadgets) {
    return !gadgets.isEmpty();
  }

  /** The value all the gadgets share; null when they differ. */
  public Object readValue(List<Gadget> gadgets, WidgetProperty property) {
    Object value = null;
    for (int i = 0; i < gadgets.size(); i++) {
      Object v = fromText(gadgets.get(i).getProperty(name));
      if (i > 0 && !Objects.deepEquals(v, value)) {
        return null;
      }
      value = v;
    }
    return value;
  }

  public void writeValue(List<Gadget> gadgets, WidgetProperty property, Object value) {
    for (Gadget g : gadgets) {
      g.setProperty(name, toText(value));
    }
  }

  /** Flat properties get no child rows. */
  public void setChildValue(WidgetProperty property, Object value, List<Gadget> gadgets) {
  }

  public void writeChildValue(WidgetProperty property, Object value, List<Gadget> gadgets) {
    writeValue(gadgets, property, value);
  }

  /** The value an edit gives: text is read as this property's value class. */
  public Object computeTagValue(List<Gadget> gadgets, Object newValue, Object oldValue) {
    return newValue instanceof String ? fromText((String) newValue) : newValue;
  }

  public boolean validateValue(List<Gadget> gadgets, WidgetProperty property, Object value) {
    return value == null || valueClass.isInstance(value);
  }

  public ConverterContext createConverterContext(List<Gadget> gadgets) {
    return new ConverterContext(name);
  }

  private Object fromText(String text) {
    if (text == null || valueClass == String.class) {
      return text;
    }
    return text.isBlank() ? new String[0] : text.trim().split("\\s*" + SEPARATOR + "\\s*");
  }

  private static String toText(Object value) {
    return value instanceof String[] ? String.join(SEPARATOR, (String[]) value) : value == null ? null : value.toString();
  }

  @Override
  public String toString() {
    return name;
  }
}
