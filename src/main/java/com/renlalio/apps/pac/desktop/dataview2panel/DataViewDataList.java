/*
 * The entries of the project's second data view, kept with the project.
 */
package com.renlalio.apps.pac.desktop.dataview2panel;

import java.io.Serializable;

public class DataViewDataList implements Serializable {
}
