/*
 * The frame of a project comparison panel. Subclasses lay out the controls in buildUi (a tool bar
 * with Save, Open, Close, Print and Help, the base and compared project choices, and the Tag DB,
 * Task and UDI tabs) and run the comparison in compare(). This class wires the buttons: Save writes
 * the comparison as an analogy archive through ProjectFileManager.saveAnalogy, Open reads one
 * through openAnalogy and shows it in the "saved" card with its file's path, Close goes back to
 * the "working" card for a new comparison, and Print prints the report of the tab in view. When a
 * project is opened or closed, refreshOptions brings the project choices up to date.
 */
package unnamed;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents;
import com.renlalio.apps.util.ProjectFileFilter;
import com.renlalio.common.model.AnalogyOptions;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.ProjectAnalogy;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.print.PrinterException;
import java.io.File;
import java.text.MessageFormat;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

@SuppressWarnings("serial")
public abstract class ComparePanelBase extends JPanel {

	/** The card shown under the tool bar: the project choices, or the path of an opened comparison. */
	protected enum Mode {
		working, saved
	}

	static final FileNameExtensionFilter ANALOGY_FILTER = new FileNameExtensionFilter("Comparison files (*.adcmp)", "adcmp");

	protected JButton saveButton;
	protected JButton openButton;
	protected JButton closeButton;
	protected JButton printButton;
	protected JButton helpButton;
	protected JButton compareButton;
	protected JButton baseBrowseButton;
	protected JButton compBrowseButton;
	protected String helpTopic = "COMPARE_PROJECTS";
	protected JLabel baseLabel;
	protected JLabel compLabel;
	protected JLabel savedResultLabel;
	protected LadderScrollPane compTypeCombo;
	protected PathTextField basePathField;
	protected PathTextField compPathField;
	protected JPanel cardPanel;
	protected TagDbPanel tagDbPanel;
	protected TaskPanel taskPanel;
	protected UdiPanel udiPanel;
	protected AnalogyOptions analogyConfig = new AnalogyOptions();
	protected ProjectAnalogy analogy;

	private final Consumer<ViewEvents.ProjectEvent> projectListener = e -> SwingUtilities.invokeLater(() -> {
		AdcProject project = PacUtils.getCurrentProject();
		refreshOptions(project != null, project != null && project.isSavable(), true);
	});

	protected ComparePanelBase() {
		super(new GridBagLayout());
		buildUi();

		saveButton.addActionListener(e -> save());
		openButton.addActionListener(e -> open());
		closeButton.addActionListener(e -> close());
		printButton.addActionListener(e -> print());
		compareButton.addActionListener(e -> compare());
		baseBrowseButton.addActionListener(e -> browse(basePathField));
		compBrowseButton.addActionListener(e -> browse(compPathField));
		for (PathTextField field : new PathTextField[] {basePathField, compPathField}) {
			field.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					onFieldFocusChanged(field);
				}
			});
		}
		showMode(Mode.working);
	}

	/** Lays out the controls, assigning the fields of this class. */
	protected abstract void buildUi();

	/** Compares the chosen projects and shows the result. */
	protected abstract void compare();

	/** Brings the project choices up to date; updateField clears the results shown. */
	protected abstract void refreshOptions(boolean projectOpen, boolean projectOnDisk, boolean updateField);

	/** A path field was left: its tool tip shows the whole path. */
	protected void onFieldFocusChanged(PathTextField field) {
		String text = field.getText().trim();
		field.setToolTipText(text.isEmpty() ? null : text);
	}

	/** Takes the results away from every tab. */
	protected void clear() {
		analogy = null;
		tagDbPanel.setAnalogy(null);
		taskPanel.setAnalogy(null);
		udiPanel.setAnalogy(null);
		saveButton.setEnabled(false);
		printButton.setEnabled(false);
	}

	/** Opens a window holding this panel. */
	public JFrame showInFrame() {
		JFrame frame = new JFrame("Compare Projects");
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.setContentPane(this);
		frame.setSize(1000, 700);
		frame.setLocationRelativeTo(com.renlalio.apps.util.AppContext.getMainFrame());
		frame.setVisible(true);
		return frame;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		EventBus.addListener(ViewEvents.ProjectEvent.class, projectListener);
	}

	@Override
	public void removeNotify() {
		EventBus.removeListener(ViewEvents.ProjectEvent.class, projectListener);
		super.removeNotify();
	}

	protected void showMode(Mode mode) {
		((CardLayout)cardPanel.getLayout()).show(cardPanel, mode.name());
	}

	/** Writes the comparison shown to the file; false when it could not be written. */
	public boolean saveAnalogy(File file) {
		return analogy != null && new ProjectFileManager().saveAnalogy(analogy, file.getPath());
	}

	/**
	 * Reads a saved comparison and shows it, compared anew from its two projects; false when the
	 * file holds no comparison this version can read.
	 */
	public boolean openAnalogy(File file) {
		ProjectAnalogy opened = new ProjectFileManager().openAnalogy(file.getPath());
		if (opened == null || opened.getProject1() == null || opened.getProject2() == null) {
			return false;
		}
		opened.compare(false, analogyConfig);
		analogy = opened;
		tagDbPanel.setAnalogy(opened);
		taskPanel.setAnalogy(opened);
		udiPanel.setAnalogy(opened);
		savedResultLabel.setText(file.getPath());
		showMode(Mode.saved);
		saveButton.setEnabled(false);
		printButton.setEnabled(true);
		closeButton.setEnabled(true);
		return true;
	}

	private void save() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(ANALOGY_FILTER);
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		if (!file.getName().toLowerCase().endsWith(".adcmp")) {
			file = new File(file.getPath() + ".adcmp");
		}
		if (!saveAnalogy(file)) {
			JOptionPane.showMessageDialog(this, "The comparison could not be saved to '" + file.getPath() + "'.", "Save Comparison", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void open() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(ANALOGY_FILTER);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION && !openAnalogy(chooser.getSelectedFile())) {
			JOptionPane.showMessageDialog(this, "'" + chooser.getSelectedFile().getPath() + "' holds no comparison that can be read.", "Open Comparison", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void close() {
		clear();
		savedResultLabel.setText("");
		closeButton.setEnabled(false);
		showMode(Mode.working);
	}

	/** Prints the report of the tab in view. */
	private void print() {
		for (Component c : getComponents()) {
			if (c instanceof JTabbedPane tabs && tabs.getSelectedComponent() instanceof ReportView view) {
				try {
					view.getReportTable().print(JTable.PrintMode.FIT_WIDTH, new MessageFormat(tabs.getTitleAt(tabs.getSelectedIndex())), new MessageFormat("Page {0}"));
				} catch (PrinterException ex) {
					JOptionPane.showMessageDialog(this, "The report could not be printed.\n\n" + ex.getMessage(), "Print", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	private void browse(PathTextField field) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new ProjectFileFilter());
		String text = field.getText().trim();
		if (!text.isEmpty()) {
			chooser.setSelectedFile(new File(text));
		}
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			field.setText(chooser.getSelectedFile().getPath());
			field.setCaretPosition(0);
			onFieldFocusChanged(field);
		}
	}

	/** A tab whose results can be printed as a table. */
	interface ReportView {
		JTable getReportTable();
	}
}
