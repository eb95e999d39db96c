/*
 * The Task tab of a project comparison. The upper table lists every task of either project under
 * its category (the task types given to the panel) with how it compares. The lower table shows
 * the selected task rung by rung, base on the left and compared project on the right, one row per
 * row of the task's comparison, so matching rungs sit side by side. A rung is drawn plainly when
 * identical, red when different and blue when redundant; inside a different rung each cell has the
 * colour of its own comparison.
 */
package unnamed;

import com.renlalio.apps.grid.GridModel;
import com.renlalio.common.model.AnalogyOptions;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.project.Analogy;
import com.renlalio.common.model.project.ComparedElement;
import com.renlalio.common.model.project.ComparedProgramHost;
import com.renlalio.common.model.project.ComparedRung;
import com.renlalio.common.model.project.ProjectAnalogy;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

@SuppressWarnings("serial")
public class TaskPanel extends JPanel implements ComparePanelBase.ReportView {

	private final AnalogyOptions config;
	private final Map<Integer, String> taskTypes;
	private final List<Analogy> tasks = new ArrayList<>();
	private final DefaultTableModel taskModel = new ReadOnlyModel("Category", "Task", "Comparison");
	private final DefaultTableModel rungModel = new ReadOnlyModel("Base Rung", "Base", "Comparing To Rung", "Comparing To");
	private final JTable taskTable = new JTable(taskModel);
	private final JTable rungTable = new JTable(rungModel);
	/** The rung shown in each cell of the rung table, or null, per row: base then compared. */
	private final List<ComparedRung[]> rungRows = new ArrayList<>();

	public TaskPanel(AnalogyOptions config, Map<Integer, String> taskTypes) {
		super(new BorderLayout());
		this.config = config;
		this.taskTypes = taskTypes;

		taskTable.setName("taskTable");
		taskTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		taskTable.getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				int row = taskTable.getSelectedRow();
				showRungs(row < 0 ? null : tasks.get(taskTable.convertRowIndexToModel(row)));
			}
		});
		taskTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component c = super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
				if (!isSelected) {
					c.setForeground(TagDbPanel.colorOf(tasks.get(t.convertRowIndexToModel(row)).getAnalogyType()));
				}
				return c;
			}
		});

		rungTable.setName("rungTable");
		rungTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component c = super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
				ComparedRung rung = rungRows.get(t.convertRowIndexToModel(row))[column / 2];
				if (!isSelected) {
					c.setForeground(rung == null ? null : TagDbPanel.colorOf(rung.getAnalogyType()));
				}
				return c;
			}
		});

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(taskTable), new JScrollPane(rungTable));
		split.setResizeWeight(0.3);
		add(split, BorderLayout.CENTER);
	}

	/** Shows the tasks of the analogy; null empties the tab. */
	public void setAnalogy(ProjectAnalogy analogy) {
		tasks.clear();
		taskModel.setRowCount(0);
		showRungs(null);
		if (analogy == null) {
			return;
		}
		List<Integer> order = new ArrayList<>(taskTypes.keySet());
		tasks.addAll(analogy.getTaskAnalogies());
		tasks.sort(Comparator.comparingInt(t -> categoryIndex(order, t)));
		for (Analogy task : tasks) {
			String category = taskTypes.getOrDefault(host(task).getCategoryId(), "");
			taskModel.addRow(new Object[] {category, task.getName(), TagDbPanel.label(task.getAnalogyType())});
		}
	}

	/** The rung table while a task is shown, else the task table. */
	@Override
	public JTable getReportTable() {
		return rungModel.getRowCount() > 0 ? rungTable : taskTable;
	}

	private static ComparedProgramHost host(Analogy task) {
		return task.getWorkspace() != null ? task.getWorkspace() : task.getHardware();
	}

	private static int categoryIndex(List<Integer> order, Analogy task) {
		int i = order.indexOf(host(task).getCategoryId());
		return i < 0 ? order.size() : i;
	}

	private void showRungs(Analogy task) {
		rungRows.clear();
		rungModel.setRowCount(0);
		if (task == null) {
			return;
		}
		GridModel base = task.getGridModel1(), comp = task.getGridModel2();
		int rows = Math.max(base.getRowCount(), comp.getRowCount());
		for (int row = 0; row < rows; row++) {
			ComparedRung b = (ComparedRung)base.getRowData(row), c = (ComparedRung)comp.getRowData(row);
			rungRows.add(new ComparedRung[] {b, c});
			rungModel.addRow(new Object[] {rungId(b), rungText(b), rungId(c), rungText(c)});
		}
	}

	private static String rungId(ComparedRung rung) {
		return rung == null ? "" : ((AdcRllRung)rung).getRungId();
	}

	/** The rung's cells left to right, each in the colour of its own comparison. */
	private String rungText(ComparedRung rung) {
		if (rung == null) {
			return "";
		}
		StringBuilder html = new StringBuilder("<html>");
		for (AdcRllElement e : ((AdcRllRung)rung).getElements()) {
			String text = elementText(e);
			if (text.isEmpty()) {
				continue;
			}
			Color color = e instanceof ComparedElement ce ? TagDbPanel.colorOf(ce.getAnalogyType()) : null;
			html.append(color == null ? "" : String.format("<font color=\"#%06x\">", color.getRGB() & 0xffffff))
				.append(escape(text)).append(color == null ? "" : "</font>").append("&nbsp;&nbsp;");
		}
		return html.append("</html>").toString();
	}

	private String elementText(AdcRllElement e) {
		if (e == null) {
			return "";
		}
		AdcInstruction instruction = e.getInstruction();
		if (instruction == null) {
			return e.isEmpty() ? "" : "-";
		}
		return "[" + String.join(" ", instruction.getLabeledAttributes(config).values()) + "]";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static class ReadOnlyModel extends DefaultTableModel {
		ReadOnlyModel(Object... columns) {
			super(columns, 0);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	}
}
