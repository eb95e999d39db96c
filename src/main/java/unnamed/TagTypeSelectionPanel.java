/*
 * Check boxes for the tag data types whose values may be written, each named by its type name
 * (as the tag export writes it), with Select All and Clear All. initialize builds the boxes, all
 * selected; listeners hear every change of the selection.
 */
package unnamed;

import com.renlalio.common.model.tag.KeyTag;
import com.renlalio.common.model.tag.AdcTagDefine.TagDataType;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class TagTypeSelectionPanel extends JPanel
{
	private final Map<TagDataType, JCheckBox> boxes = new LinkedHashMap<>();
	private final EventListenerList changeListeners = new EventListenerList();

	public TagTypeSelectionPanel()
	{
		super(new BorderLayout(5, 5));
		setBorder(BorderFactory.createTitledBorder("Data Types"));
	}

	/**
	 * One box per scalar data type a program can write: no arrays or structures, and none of the
	 * inputs, status and system types that the modules and the CPU write.
	 */
	public void initialize()
	{
		JPanel grid = new JPanel(new GridLayout(0, 4));
		for (TagDataType type : TagDataType.values())
		{
			int number = type.getTypeNumber();
			if (number == 0 || TagTypes.isStructureType(number) || TagTypes.isArrayType(number)
					|| TagTypes.isReadOnly(typeOnly(number)))
			{
				continue;
			}
			JCheckBox box = new JCheckBox(type.toString(), true);
			box.addItemListener(e -> fireChange());
			boxes.put(type, box);
			grid.add(box);
		}
		JButton all = new JButton("Select All");
		all.addActionListener(e -> boxes.values().forEach(b -> b.setSelected(true)));
		JButton none = new JButton("Clear All");
		none.addActionListener(e -> boxes.values().forEach(b -> b.setSelected(false)));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(all);
		buttons.add(none);
		add(new JScrollPane(grid), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}

	private static KeyTag typeOnly(int dataType)
	{
		KeyTag tag = new KeyTag();
		tag.setDataType(dataType);
		return tag;
	}

	public void addChangeListener(ChangeListener listener)
	{
		changeListeners.add(ChangeListener.class, listener);
	}

	public boolean hasSelection()
	{
		return boxes.values().stream().anyMatch(JCheckBox::isSelected);
	}

	public List<TagDataType> selectedTypes()
	{
		return boxes.entrySet().stream().filter(e -> e.getValue().isSelected()).map(Map.Entry::getKey)
				.collect(Collectors.toList());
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
