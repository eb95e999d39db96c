/*
 * Receives the tag events that the EventHub passes on from the project's tag dictionary.
 */
package com.renlalio.apps.pac.util;

import java.util.EventListener;

public interface TagChangeListener extends EventListener {

    void tagAdded(TagChangeEvent event);

    void tagRemoved(TagChangeEvent event);

    /**
     * A tag's properties changed, or with a null tag the tag set as a whole.
     */
    void tagChanged(TagChangeEvent event);
}
