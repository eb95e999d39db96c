/*
 * The Tag DB tab of a project comparison: every tag of either project with how it compares,
 * which project alone has a redundant tag, and for a different tag the attributes that differ as
 * "label: base value / compared value". Identical rows are drawn plainly, different ones red and
 * redundant ones blue.
 */
package unnamed;

import com.renlalio.common.model.AnalogyOptions;
import com.renlalio.common.model.project.ProjectAnalogy;
import com.renlalio.common.model.project.ProjectAnalogy.AnalogyType;
import com.renlalio.common.model.project.ProjectAnalogy.Difference;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

@SuppressWarnings("serial")
public class TagDbPanel extends JPanel implements ComparePanelBase.ReportView {

	static final Color DIFFERENT_COLOR = new Color(200, 0, 0);
	static final Color REDUNDANT_COLOR = new Color(0, 0, 200);

	protected final AnalogyOptions config;
	private final DefaultTableModel model;
	private final JTable table;
	private final List<AnalogyType> rowTypes = new ArrayList<>();

	public TagDbPanel(AnalogyOptions config) {
		this(config, "Tag");
	}

	protected TagDbPanel(AnalogyOptions config, String itemLabel) {
		super(new BorderLayout());
		this.config = config;
		model = new DefaultTableModel(new Object[] {itemLabel, "Comparison", "Only In", "Differences"}, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		table = new JTable(model);
		table.setName(itemLabel + "Table");
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component c = super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
				if (!isSelected) {
					c.setForeground(colorOf(rowTypes.get(t.convertRowIndexToModel(row))));
				}
				return c;
			}
		});
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/** Shows the items of the analogy; null empties the tab. */
	public void setAnalogy(ProjectAnalogy analogy) {
		model.setRowCount(0);
		rowTypes.clear();
		if (analogy == null) {
			return;
		}
		for (Difference d : getDifferences(analogy)) {
			rowTypes.add(d.getAnalogyType());
			String onlyIn = d.getAnalogyType() != AnalogyType.REDUNDANT ? "" : d.isInBase() ? "Base" : "Comparing To";
			model.addRow(new Object[] {d.getName(), label(d.getAnalogyType()), onlyIn, String.join("; ", d.getDetails())});
		}
	}

	protected List<Difference> getDifferences(ProjectAnalogy analogy) {
		return analogy.getTagDifferences();
	}

	@Override
	public JTable getReportTable() {
		return table;
	}

	static String label(AnalogyType type) {
		return type == AnalogyType.IDENTICAL ? "Identical" : type == AnalogyType.DIFFERENT ? "Different" : "Redundant";
	}

	/** The text colour of an item that compares as the type; null for the table's own. */
	static Color colorOf(AnalogyType type) {
		return type == AnalogyType.DIFFERENT ? DIFFERENT_COLOR : type == AnalogyType.REDUNDANT ? REDUNDANT_COLOR : null;
	}
}
