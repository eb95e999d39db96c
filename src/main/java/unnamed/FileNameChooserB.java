/*
 * A file-name combo box whose popup is a FileChooserPanelB titled "Choose a file", starting from
 * the selected item's text, or from an empty string when nothing is selected.
 */
package unnamed;

import com.jidesoft.combobox.FileChooserPanel;
import com.jidesoft.combobox.FileNameChooserExComboBox;
import com.jidesoft.combobox.PopupPanel;

class FileNameChooserB extends FileNameChooserExComboBox {

  final ChooserHostB host;

  FileNameChooserB(ChooserHostB host) {
    this.host = host;
  }

  @Override
  public PopupPanel createPopupComponent() {
    String startDirectory = "";
    if (this.getSelectedItem() != null) {
      startDirectory = "" + this.getSelectedItem();
    }

    FileChooserPanel panel = new FileChooserPanelB(this, startDirectory);

    panel.setTitle("Choose a file");

    return panel;
  }
}
