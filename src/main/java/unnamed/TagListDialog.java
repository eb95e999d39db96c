/*
 * Modal list of tags shown while tag values are written: the entries that were skipped (Continue
 * or Cancel), the values about to be written (Continue or Cancel, with a "Do not show this again"
 * box kept in the preferences and an Export of the list to CSV), or an information list with an
 * OK button alone.
 */
package unnamed;

import com.renlalio.apps.util.AppDefaults;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class TagListDialog extends JDialog
{
	public enum Result { CONTINUE, CANCEL }

	private Result result = Result.CANCEL;

	/** The entries skipped by validation; Continue writes the others. */
	public TagListDialog(Frame owner, List<CsvTagImporter.SkippedTagEntry> skipped)
	{
		this(owner, skipped, "Skipped Tags",
				"The following " + skipped.size() + " tag(s) will not be written:",
				new String[] { "Tag Name", "Data Type", "Reason" }, false);
	}

	/** Skipped entries under the title and message; infoOnly gives an OK button alone. */
	public TagListDialog(Frame owner, List<CsvTagImporter.SkippedTagEntry> skipped, String title, String message,
			String[] columns, boolean infoOnly)
	{
		super(owner, title, true);
		List<String[]> rows = skipped.stream()
				.map(s -> new String[] { s.getTagName(), s.getDataType(), s.getReason() })
				.collect(Collectors.toList());
		build(rows, columns, message, infoOnly, null, null);
	}

	/**
	 * Rows to confirm. The box under the list turns the confirmation off under prefKey; Export
	 * saves the rows as a CSV file, exportName being the name proposed.
	 */
	public TagListDialog(Frame owner, List<String[]> rows, String[] columns, String title, String message,
			String prefKey, String exportName)
	{
		super(owner, title, true);
		build(rows, columns, message, false, prefKey, exportName);
	}

	public Result getResult()
	{
		return result;
	}

	private void build(List<String[]> rows, String[] columns, String message, boolean infoOnly, String prefKey,
			String exportName)
	{
		DefaultTableModel model = new DefaultTableModel(columns, 0)
		{
			@Override
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		};
		rows.forEach(model::addRow);
		JTable table = new JTable(model);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JCheckBox dontShow = new JCheckBox("Do not show this again");
		if (exportName != null)
		{
			JButton export = new JButton("Export...");
			export.addActionListener(e -> export(rows, columns, exportName));
			buttons.add(export);
		}
		JButton ok = new JButton(infoOnly ? "OK" : "Continue");
		ok.addActionListener(e -> {
			result = Result.CONTINUE;
			if (prefKey != null && dontShow.isSelected())
			{
				AppDefaults.setConfirmationShown(prefKey, false);
			}
			dispose();
		});
		buttons.add(ok);
		if (!infoOnly)
		{
			JButton cancel = new JButton("Cancel");
			cancel.addActionListener(e -> dispose());
			buttons.add(cancel);
		}

		JPanel south = new JPanel(new BorderLayout());
		if (prefKey != null)
		{
			south.add(dontShow, BorderLayout.WEST);
		}
		south.add(buttons, BorderLayout.EAST);

		JLabel label = new JLabel("<html>" + message + "</html>");
		label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(label, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(getOwner());
	}

	private void export(List<String[]> rows, String[] columns, String exportName)
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setSelectedFile(new File(exportName));
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
		{
			return;
		}
		try (PrintWriter out = new PrintWriter(chooser.getSelectedFile(), StandardCharsets.UTF_8))
		{
			Stream.concat(Stream.<String[]>of(columns), rows.stream()).forEach(r -> out.println(
					Stream.of(r).map(f -> "\"" + f.replace("\"", "\"\"") + "\"").collect(Collectors.joining(","))));
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(this, "Cannot write " + chooser.getSelectedFile() + ": " + e.getMessage(),
					"Export Failed", JOptionPane.ERROR_MESSAGE);
		}
	}
}
