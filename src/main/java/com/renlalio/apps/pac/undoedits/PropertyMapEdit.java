/*
 * Undoable change of several bean properties of one object at once. The map holds the new values
 * by property name ("Author" is read with getAuthor and written with setAuthor); the old values are
 * read when the edit is created. Redo writes the new values in the map's order, undo writes the old
 * ones back in reverse order.
 */
package com.renlalio.apps.pac.undoedits;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PropertyMapEdit extends UndoEditBase {

    private final Object target;
    private final Map<String, Object> newValues;
    private final Map<String, Object> oldValues = new LinkedHashMap<>();

    public PropertyMapEdit(Object target, Map<String, Object> values) {
        this.target = target;
        this.newValues = new LinkedHashMap<>(values);
        for (String name : newValues.keySet()) {
            oldValues.put(name, invoke(descriptor(name).getReadMethod()));
        }
    }

    @Override
    public boolean isSignificant() {
        return newValues.keySet().stream().anyMatch(name -> !Objects.equals(oldValues.get(name), newValues.get(name)));
    }

    @Override
    public void redo() {
        for (Map.Entry<String, Object> entry : newValues.entrySet()) {
            invoke(descriptor(entry.getKey()).getWriteMethod(), entry.getValue());
        }
        super.redo();
    }

    @Override
    public void undo() {
        List<String> names = new ArrayList<>(oldValues.keySet());
        Collections.reverse(names);
        for (String name : names) {
            invoke(descriptor(name).getWriteMethod(), oldValues.get(name));
        }
        super.undo();
    }

    private PropertyDescriptor descriptor(String name) {
        try {
            return new PropertyDescriptor(name, target.getClass());
        } catch (IntrospectionException ex) {
            throw new IllegalArgumentException("No property " + name + " in " + target.getClass().getName(), ex);
        }
    }

    private Object invoke(Method method, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof RuntimeException) {
                throw (RuntimeException) ex.getCause();
            }
            throw new IllegalStateException(ex.getCause());
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
