/*
 * Stand-in for JIDE's commercial grid part (com.jidesoft.grid.ListSelectionModelGroup): the
 * selection models added to one group act as one selection; a selection made in one of them clears
 * the others.
 */
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListSelectionModelGroup implements ListSelectionListener {

	private final List<ListSelectionModel> models = new ArrayList<>();
	private boolean clearing;

	public void add(ListSelectionModel model) {
		if (!models.contains(model)) {
			models.add(model);
			model.addListSelectionListener(this);
		}
	}

	public void remove(ListSelectionModel model) {
		models.remove(model);
		model.removeListSelectionListener(this);
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		ListSelectionModel source = (ListSelectionModel) e.getSource();
		if (clearing || source.isSelectionEmpty())
			return;
		clearing = true;
		try {
			for (ListSelectionModel m : new ArrayList<>(models))
				if (m != source)
					m.clearSelection();
		} finally {
			clearing = false;
		}
	}
}
