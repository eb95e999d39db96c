/*
 * Base of the model beans that report changes of their properties to PropertyChangeListeners.
 * Every firePropertyChange reaches the listeners, even when the old and new values are equal. The
 * listeners are not serialized with the bean.
 */
package com.renlalio.apps.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PropertyBase implements Serializable {

    private transient List<PropertyChangeListener> listeners;

    private synchronized List<PropertyChangeListener> getListeners() {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        return listeners;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        getListeners().add(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        getListeners().remove(listener);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        PropertyChangeEvent event = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
        for (PropertyChangeListener listener : getListeners()) {
            listener.propertyChange(event);
        }
    }
}
