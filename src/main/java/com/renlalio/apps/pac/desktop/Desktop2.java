/*
 * The data view's desktop: the views it holds (histogram series and the like), kept by type and
 * name in the data view's data, which goes with the project; one view is selected.
 */
package com.renlalio.apps.pac.desktop;

import com.renlalio.apps.pac.desktop.dataview2panel.DataView;
import com.renlalio.apps.pac.desktop.dataview2panel.DataViewDataList;
import com.renlalio.apps.pac.desktop.dataview2panel.DataViewPanel;
import com.renlalio.apps.pac.plc.histogram.HistogramModel;

import java.util.Map;

public class Desktop2 {

	private static final Desktop2 instance = new Desktop2();

	private DataViewDataList data;
	private String selected;

	public static Desktop2 getInstance() {
		return instance;
	}

	/** Reads the views again from the data view's current data. */
	public void reload() {
		data = ((DataView) DataView.getInstance()).getDataList();
	}

	/** The views of the type in the data view's current data, which an opened project replaces. */
	public Map<String, Object> getModels(String type) {
		reload();
		return data.getModels(type);
	}

	/** Keeps the view; a histogram series that the data view panel shows is shown anew. */
	public void putModel(String type, String name, Object model) {
		getModels(type).put(name, model);
		if (model instanceof HistogramModel series) {
			((DataViewPanel) DataViewPanel.getPanel()).showHistogram(name, series, false);
		}
	}

	public void select(String name) {
		selected = name;
	}

	public String getSelected() {
		return selected;
	}
}
