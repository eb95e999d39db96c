/*
 * Class-wide property change listeners: a listener registered for a class hears the changes of
 * every instance of that class, for all properties or for one property name. As with
 * PropertyChangeSupport, a change whose old and new values are equal and not null is not fired.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcAbstractTag;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PropertyChangeHub {

    // the key "" holds the listeners for all properties
    private static final Map<Class<?>, Map<String, List<PropertyChangeListener>>> listeners = new ConcurrentHashMap<>();

    private static List<PropertyChangeListener> listFor(Class<?> type, String property) {
        return listeners.computeIfAbsent(type, k -> new ConcurrentHashMap<>())
            .computeIfAbsent(property, k -> new CopyOnWriteArrayList<>());
    }

    public static void addClassListener(Class<?> type, PropertyChangeListener listener) {
        listFor(type, "").add(listener);
    }

    public static void addClassPropertyListener(Class<?> type, String property, PropertyChangeListener listener) {
        listFor(type, property).add(listener);
    }

    public static void removeClassListener(Class<?> type, PropertyChangeListener listener) {
        listFor(type, "").remove(listener);
    }

    public static void removeClassPropertyListener(Class<?> type, String property, PropertyChangeListener listener) {
        listFor(type, property).remove(listener);
    }

    /**
     * Tells the class-wide listeners of every registered class that source is an instance of.
     */
    public static void fireClassPropertyChange(Object source, String property, Object oldValue, Object newValue) {
        if (oldValue != null && Objects.equals(oldValue, newValue)) {
            return;
        }
        PropertyChangeEvent event = new PropertyChangeEvent(source, property, oldValue, newValue);
        listeners.forEach((type, byName) -> {
            if (type.isInstance(source)) {
                for (String key : property == null ? new String[] { "" } : new String[] { "", property }) {
                    List<PropertyChangeListener> list = byName.get(key);
                    if (list != null) {
                        list.forEach(l -> l.propertyChange(event));
                    }
                }
            }
        });
    }

    // fires on the tag's own listeners and then on the class-wide ones
    public static void firePropertyChange(AdcAbstractTag tag, String property, Object oldValue, Object newValue) {
        tag.firePropertyChange(property, oldValue, newValue);
        fireClassPropertyChange(tag, property, oldValue, newValue);
    }
}
