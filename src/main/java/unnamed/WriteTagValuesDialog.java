/*
 * Collects a tag type selection and a CSV file, reads and narrows the CSV entries, validates them
 * against the project's tags, and hands what survives to a background TagValueWriter. performWrite
 * runs this chain on the event thread and returns early with a message at each failed check. The
 * writer is started only when every check passes. It reports back through a listener that drives
 * the progress bar and then either closes the dialog on completion or re-enables Write on error.
 * The writer field is shared with cancelWrite, which stops a running write before disposing.
 */
package unnamed;

import com.renlalio.apps.pac.util.LinkUtil;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.util.AppContext;
import com.renlalio.apps.util.AppDefaults;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcTagDefine;
import com.renlalio.data.UserAccountList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Dialog for writing tag values to a connected CPU from a CSV file.
 * <p>
 * The dialog provides:
 * <ul>
 *   <li>A tag type selection panel.</li>
 *   <li>A CSV file selection panel.</li>
 *   <li>Write/Cancel buttons and a progress display.</li>
 *   <li>Skipped entries dialog (if validation skipped entries).</li>
 *   <li>Read-only tag notification (if tags were not written).</li>
 * </ul>
 * </p>
 */
public class WriteTagValuesDialog extends JDialog
{
	/** Tag type selection panel. */
	private final TagTypeSelectionPanel tagTypePanel;

	/** CSV file selection panel. */
	private final CsvFileSelectionPanel csvPanel;

	/** Write button. */
	private final JButton writeButton;

	/** Cancel button. */
	private final JButton cancelButton;

	/** Progress bar (hidden until write starts). */
	private final JProgressBar progressBar;

	/** Status label for progress messages. */
	private final JLabel statusLabel;

	/** Write worker. */
	private TagValueWriter writer;

	/**
	 * Creates a new WriteTagValuesDialog.
	 *
	 * @param parent
	 *            The parent window.
	 */
	public WriteTagValuesDialog(Frame parent)
	{
		// The third argument makes the dialog modal.
		super(parent, "Write Tag Values to CPU", true);
		setLayout(new BorderLayout(10, 10));

		// Create controls
		tagTypePanel = new TagTypeSelectionPanel();
		tagTypePanel.initialize();

		csvPanel = new CsvFileSelectionPanel(false);

		writeButton = new JButton("Write");
		// Write starts disabled; the two change listeners below keep it in step through
		// updateWriteButton.
		writeButton.setEnabled(false);
		writeButton.addActionListener(e -> performWrite());

		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> cancelWrite());

		// Enable write when both panels have valid selections
		tagTypePanel.addChangeListener(e -> updateWriteButton());
		csvPanel.addChangeListener(e -> updateWriteButton());

		// Layout buttons
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(writeButton);
		buttonPanel.add(cancelButton);

		// Progress bar (hidden initially)
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		// Shown only once a write begins; onError hides it again.
		progressBar.setVisible(false);

		// A single space rather than empty text keeps the label's height reserved, so the layout
		// does not shift when the first status message arrives.
		statusLabel = new JLabel(" ");

		JPanel progressPanel = new JPanel(new BorderLayout(5, 5));
		progressPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		progressPanel.add(statusLabel, BorderLayout.NORTH);
		progressPanel.add(progressBar, BorderLayout.CENTER);

		// Layout main panels
		JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		mainPanel.add(tagTypePanel, BorderLayout.CENTER);
		mainPanel.add(csvPanel, BorderLayout.SOUTH);

		add(mainPanel, BorderLayout.CENTER);

		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(progressPanel, BorderLayout.CENTER);
		bottomPanel.add(buttonPanel, BorderLayout.SOUTH);
		add(bottomPanel, BorderLayout.SOUTH);

		// Dialog settings
		setMinimumSize(new Dimension(600, 500));
		// pack sizes the dialog to its content, at least the 600x500 minimum, before it is fitted
		// and centred on the parent.
		pack();
		AppContext.fitToScreen(this, 0.95);
		setLocationRelativeTo(parent);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}

	/**
	 * Updates the write button enabled state.
	 */
	private void updateWriteButton()
	{
		// Both a type selection and a file are required; either one missing keeps Write disabled.
		writeButton.setEnabled(tagTypePanel.hasSelection() && csvPanel.hasFile());
	}

	/**
	 * Performs the write operation.
	 */
	private void performWrite()
	{
		// The checks are repeated here because each one aborts the write with a specific message
		// rather than relying only on the button state.
		if (!tagTypePanel.hasSelection())
		{
			JOptionPane.showMessageDialog(this, "Please select at least one data type.", "No Data Types Selected",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		if (!csvPanel.hasFile())
		{
			JOptionPane.showMessageDialog(this, "Please select a CSV file to import.", "No File Selected",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		// The path may no longer exist even though a file was chosen, so existence is checked
		// before reading.
		File csvFile = new File(csvPanel.getFilePath());
		if (!csvFile.exists())
		{
			JOptionPane.showMessageDialog(this, "The selected file does not exist.", "File Not Found",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Read CSV entries
		CsvTagImporter importer = new CsvTagImporter();
		List<CsvTagImporter.TagValueEntry> allEntries;
		try
		{
			// A read failure aborts the whole write; nothing is validated or written from a partly
			// read file.
			allEntries = importer.readEntries(csvFile);
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(this, "Error reading CSV file: " + e.getMessage(), "Read Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (allEntries.isEmpty())
		{
			JOptionPane.showMessageDialog(this, "The CSV file contains no tag value entries.", "Empty File",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Filter by selected data types
		List<String> selectedTypeNames = tagTypePanel.selectedTypes().stream()
				.map(AdcTagDefine.TagDataType::toString).collect(Collectors.toList());

		List<CsvTagImporter.TagValueEntry> filteredEntries = allEntries.stream()
				.filter(e -> selectedTypeNames.contains(e.getDataType())).collect(Collectors.toList());

		if (filteredEntries.isEmpty())
		{
			JOptionPane.showMessageDialog(this, "No entries in the CSV file match the selected data types.",
					"No Matching Entries", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Check for an open project and a CPU project
		if (PacUtils.getCurrentProject() == null)
		{
			JOptionPane.showMessageDialog(this, "No project is currently open.", "No Project", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// A null or invalid account list is treated as no project on the CPU; the user may still
		// continue, and validation then runs against the local tags only.
		UserAccountList acctList = LinkUtil.getAccountList();
		if ((null == acctList || !acctList.isValid()))
		{
			int result = JOptionPane.showConfirmDialog(this,
					"No project exists on the connected CPU.\n" + "Tag names and System IDs cannot be verified.\n\n"
							+ "Do you want to continue?",
					"No CPU Project", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

			if (result != JOptionPane.YES_OPTION)
			{
				return;
			}
		}

		// Validate pre-write entries
		CsvTagImporter.ImportResult importResult = importer.validate(filteredEntries,
				new CsvTagImporter.TagValidator()
				{
					@Override
					public boolean hasTag(String tagName)
					{
						return TagTypes.findTag(tagName) != null;
					}

					@Override
					public boolean systemIdMatches(String tagName, String systemId)
					{
						AdcAbstractTag tag = TagTypes.findTag(tagName);
						if (tag == null)
						{
							return false;
						}
						String currentSystemId = tag.getSystemId();
						// A tag with no system ID matches an entry with none; null on only one
						// side is a mismatch.
						if (currentSystemId == null && systemId == null)
						{
							return true;
						}
						return currentSystemId != null && currentSystemId.equals(systemId);
					}
				});

		// Only an explicit Cancel aborts here; any other result carries on with the valid entries.
		if (importResult.hasSkipped())
		{
			var skippedList = importResult.getSkippedEntries();
			var dlg = new TagListDialog((Frame) getOwner(), skippedList);
			dlg.setVisible(true);
			if (dlg.getResult() == TagListDialog.Result.CANCEL)
			{
				return;
			}
		}

		// Get final valid list
		List<CsvTagImporter.TagValueEntry> validEntries = importResult.getValidEntries();
		// This list can be empty even though filteredEntries was not, when validation skipped
		// every entry.
		if (validEntries.isEmpty())
		{
			JOptionPane.showMessageDialog(this, "No valid entries remain after validation. Write cancelled.",
					"No Valid Entries", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Confirm write
		if (AppDefaults.showWriteConfirmation())
		{
			// Nulls become empty strings so every confirmation row has three non-null cells
			// matching the three column headers.
			List<String[]> rows = new ArrayList<>(validEntries.size());
			for (CsvTagImporter.TagValueEntry e : validEntries)
			{
				rows.add(new String[] {
					nullToEmpty(e.getTagName()), nullToEmpty(e.getSystemId()), nullToEmpty(e.getValue())
				});
			}
			var confirmDlg = new TagListDialog((Frame) getOwner(), rows,
					new String[] { "Tag Name", "System ID", "Value" }, "Confirm Write to CPU",
					"The following <b>" + rows.size()
							+ "</b> tag value(s) will be written to the CPU.<br>Continue with the write operation?",
					"show.write.tag.values.confirm", "tag_values_to_write.csv");
			confirmDlg.setVisible(true);
			// Anything other than CONTINUE, including closing the dialog, cancels the write.
			if (confirmDlg.getResult() != TagListDialog.Result.CONTINUE)
			{
				return;
			}
		}

		// Start write worker
		writeButton.setEnabled(false);
		progressBar.setVisible(true);

		writer = new TagValueWriter(validEntries, new TagValueWriter.Listener()
		{
			@Override
			public void onProgress(String status, int current, int total)
			{
				statusLabel.setText(status);
				// The maximum is set before the value because JProgressBar clamps a value to its
				// current range. For example, with total 50 and current 30, setting 30 first
				// against a default maximum of 100 would work, but against a stale maximum of 20
				// it would be clamped to 20.
				progressBar.setMaximum(total);
				progressBar.setValue(current);
			}

			@Override
			public void onComplete(int writeCount, List<TagValueWriter.SkippedTag> skippedReadOnly)
			{
				// The success count is shown first, then any read-only tags that were left
				// unwritten, and only then is the dialog closed.
				JOptionPane.showMessageDialog(WriteTagValuesDialog.this, writeCount + " tag values written to the CPU.",
						"Write Complete", JOptionPane.INFORMATION_MESSAGE);
				if (skippedReadOnly != null && !skippedReadOnly.isEmpty())
				{
					showSkippedReadOnlyTags(skippedReadOnly);
				}
				dispose();
			}

			@Override
			public void onError(String message)
			{
				// The pre-write state is restored so the user can change the selection and retry.
				JOptionPane.showMessageDialog(WriteTagValuesDialog.this, "Error writing tag values: " + message,
						"Error", JOptionPane.ERROR_MESSAGE);
				writeButton.setEnabled(true);
				progressBar.setVisible(false);
				statusLabel.setText(" ");
			}
		});
		writer.start();
	}

	/**
	 * Shows a dialog displaying skipped read-only tags.
	 *
	 * @param skippedTags
	 *            The skipped tags.
	 */
	private void showSkippedReadOnlyTags(List<TagValueWriter.SkippedTag> skippedTags)
	{
		// Read-only skips are converted to SkippedTagEntry so the same TagListDialog list form
		// used for validation skips can display them.
		List<CsvTagImporter.SkippedTagEntry> entries = skippedTags.stream()
				.map(s -> new CsvTagImporter.SkippedTagEntry(s.getTagName(), s.getDataType(), s.getReason()))
				.collect(Collectors.toList());

		var dlg = new TagListDialog((Frame) getOwner(), entries,
				"Skipped Read-Only Tags",
				"The following " + skippedTags.size() + " tag(s) were not written because they are read-only:",
				new String[] { "Tag Name", "Data Type", "Reason" }, true);
		dlg.setVisible(true);
	}

	/**
	 * Cancels the write operation.
	 */
	private void cancelWrite()
	{
		// Only a live worker is cancelled; the dialog is disposed either way, including before any
		// write has started.
		if (writer != null && writer.isAlive())
		{
			writer.cancel();
		}
		dispose();
	}

	/**
	 * Converts a null string to an empty string.
	 *
	 * @param value
	 *            The value.
	 * @return The value or empty string if null.
	 */
	private static String nullToEmpty(String value)
	{
		return value == null ? "" : value;
	}
}
