/*
 * The entries of the project's second data view, kept with the project.
 */
package com.renlalio.apps.pac.desktop.dataview2panel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DataViewDataList implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The data view's views (histogram series and the like) by type, then by name. */
    private final HashMap<String, HashMap<String, Object>> models = new HashMap<>();

    public Map<String, Object> getModels(String type) {
        return models.computeIfAbsent(type, t -> new HashMap<>());
    }
}
