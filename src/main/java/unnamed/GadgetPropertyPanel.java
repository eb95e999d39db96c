/*
 * The HMI editor's property panel: the properties of the selected gadgets in a table over
 * WidgetPropertyModel, whose tag lists are checked as they are edited, and file choosers for their
 * image, background image and script files; a chosen image is registered through ResourceManager.
 */
package unnamed;

import com.renlalio.apps.pac.desktop.htmleditor.SelectionProvider;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

@SuppressWarnings("serial")
public class GadgetPropertyPanel extends JPanel implements ChooserHostA, ChooserHostB, ChooserHostC {

  private final WidgetPropertyModel model = new WidgetPropertyModel();

  public GadgetPropertyPanel() {
    super(new BorderLayout());
    add(new JScrollPane(new JTable(model) {
      // a tag list shows and is edited as its names separated by "; ", the form the String[]
      // converter reads
      @Override
      public Object getValueAt(int row, int column) {
        Object value = super.getValueAt(row, column);
        return value instanceof String[] names ? String.join("; ", names) : value;
      }

      // a tag list is checked first: a bad name is refused and undefined tags go to the tag editor
      @Override
      public void setValueAt(Object value, int row, int column) {
        WidgetPropertyModel.WidgetProperty property = (WidgetPropertyModel.WidgetProperty) model.getPropertyAt(row);
        List<Gadget> gadgets = SelectionProvider.getInstance().getSelectedWidgets();
        if (property.getWidget() != null && property.getWidget().getValueClass() == String[].class && !gadgets.isEmpty()) {
          property.editWithValidation(value, gadgets.get(0), v -> repaint(), () -> true);
        } else {
          super.setValueAt(value, row, column);
        }
      }
    }), BorderLayout.CENTER);
    JPanel files = new JPanel(new GridLayout(3, 2));
    files.add(new JLabel("Image"));
    files.add(new FileNameChooserA(this));
    files.add(new JLabel("Background image"));
    files.add(new FileNameChooserB(this));
    files.add(new JLabel("Scripts"));
    files.add(new FileNameChooserC(this));
    add(files, BorderLayout.SOUTH);
  }

  public WidgetPropertyModel getModel() {
    return model;
  }

  /** Makes the gadgets the selection and shows their properties. */
  public void select(List<Gadget> gadgets) {
    SelectionProvider.getInstance().setSelectedWidgets(gadgets);
    List<WidgetPropertyModel.WidgetProperty> properties = new ArrayList<>();
    for (Tag tag : Tag.values()) {
      properties.add(new WidgetPropertyModel.WidgetProperty(tag, gadgets));
    }
    model.setOriginalProperties(properties);
  }

  @Override
  public void imageChosen(String path) {
    setFile(Tag.IMAGE, path);
    SelectionProvider.getInstance().getSelectedWidgets().forEach(g -> ResourceManager.loadImageResource(g, ImageResource.IMAGE));
  }

  @Override
  public void backgroundChosen(String path) {
    setFile(Tag.BACKGROUND_IMAGE, path);
    SelectionProvider.getInstance().getSelectedWidgets().forEach(g -> ResourceManager.loadImageResource(g, ImageResource.BACKGROUND));
  }

  @Override
  public void scriptChosen(String path) {
    setFile(Tag.SCRIPTS, path);
  }

  /** Sets the property through the table, as one undoable edit. */
  private void setFile(Tag tag, String path) {
    for (int row = 0; row < model.getRowCount(); row++) {
      if (model.getPropertyAt(row).getName().equals(tag.getName())) {
        model.setValueAt(path, row, 1);
      }
    }
  }
}
