/*
 * Edit > Find Tag: lists where a tag is used, and the project's tags that match ('*' for any text,
 * case matched on request), and puts another tag in its place, undoably, in the selected places
 * (all of them when none is selected).
 */
package com.renlalio.apps.search;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.tag.AdcAbstractTag;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class TagSearchDialog extends JDialog
{
  private final JTextField findField = new JTextField(15);
  private final JTextField replaceField = new JTextField(15);
  private final JCheckBox matchCase = new JCheckBox("Match case");
  private final DefaultListModel<AbstractTagItem> hits = new DefaultListModel<>();
  private final JList<AbstractTagItem> hitList = new JList<>(hits);

  public TagSearchDialog(Window owner)
  {
    super(owner, "Find Tag", ModalityType.MODELESS);
    JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
    top.add(new JLabel("Tag"));
    top.add(findField);
    JButton find = new JButton("Find");
    find.addActionListener(e -> search());
    top.add(find);
    top.add(matchCase);
    JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEFT));
    bottom.add(new JLabel("Replace with"));
    bottom.add(replaceField);
    JButton replace = new JButton("Replace");
    replace.addActionListener(e -> {
      String error = replace(replaceField.getText());
      if (error != null)
        JOptionPane.showMessageDialog(this, error, "Replace Tag", JOptionPane.ERROR_MESSAGE);
    });
    bottom.add(replace);
    hitList.setCellRenderer((list, item, index, selected, focus) -> new JLabel(item.getParent().getName() + ": " + item.describe()));
    getContentPane().add(top, BorderLayout.NORTH);
    getContentPane().add(new JScrollPane(hitList), BorderLayout.CENTER);
    getContentPane().add(bottom, BorderLayout.SOUTH);
    setSize(450, 300);
    setLocationRelativeTo(owner);
  }

  /** Lists the places where the tag in the find field is used. */
  public void search()
  {
    hits.clear();
    for (SearchResultGroup group : TagSearch.find(findField.getText().trim(), matchCase.isSelected()))
      group.getItems().forEach(hits::addElement);
  }

  /**
   * Puts the named tag in the selected places (all when none is selected) as one undo step;
   * null when done, else what stopped it.
   */
  public String replace(String newTagName)
  {
    AdcAbstractTag tag = PacUtils.getTagDictionary() == null ? null : PacUtils.getTagDictionary().getTag(newTagName.trim());
    if (tag == null)
      return "No tag " + newTagName;
    List<AbstractTagItem> items = hitList.isSelectionEmpty() ? new ArrayList<>(java.util.Collections.list(hits.elements())) : hitList.getSelectedValuesList();
    for (AbstractTagItem item : items)
    {
      String error = item.validateReplacement(tag);
      if (error != null)
        return error;
    }
    UndoManager.beginCompound();
    for (AbstractTagItem item : items)
      item.replaceTag(tag, item.getDisplayName(), null, true);
    UndoManager.endCompound(true);
    search();
    return null;
  }

  public void setFindText(String text)
  {
    findField.setText(text);
  }
}
