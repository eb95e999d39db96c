/*
 * A "CSV File" row: the file's path in a text field and a Browse button that opens a file chooser
 * for .csv files, to open a file or, when made for saving, to name one. Listeners hear every
 * change of the path.
 */
package unnamed;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.filechooser.FileNameExtensionFilter;

public class CsvFileSelectionPanel extends JPanel
{
	private final JTextField pathField = new JTextField(40);
	private final EventListenerList changeListeners = new EventListenerList();
	private final boolean save;

	/** @param save true to name a file to write, false to choose one to read */
	public CsvFileSelectionPanel(boolean save)
	{
		super(new BorderLayout(5, 5));
		this.save = save;
		setBorder(BorderFactory.createTitledBorder("CSV File"));
		JButton browse = new JButton("Browse...");
		browse.addActionListener(e -> browse());
		pathField.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				fireChange();
			}

			public void removeUpdate(DocumentEvent e)
			{
				fireChange();
			}

			public void changedUpdate(DocumentEvent e)
			{
				fireChange();
			}
		});
		add(pathField, BorderLayout.CENTER);
		add(browse, BorderLayout.EAST);
	}

	public void addChangeListener(ChangeListener listener)
	{
		changeListeners.add(ChangeListener.class, listener);
	}

	public boolean hasFile()
	{
		return !getFilePath().isEmpty();
	}

	public String getFilePath()
	{
		return pathField.getText().trim();
	}

	public void setFilePath(String path)
	{
		pathField.setText(path);
	}

	private void browse()
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("CSV files (*.csv)", "csv"));
		if (hasFile())
		{
			chooser.setSelectedFile(new File(getFilePath()));
		}
		int answer = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
		if (answer == JFileChooser.APPROVE_OPTION)
		{
			setFilePath(chooser.getSelectedFile().getPath());
		}
	}

	private void fireChange()
	{
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener l : changeListeners.getListeners(ChangeListener.class))
		{
			l.stateChanged(event);
		}
	}
}
