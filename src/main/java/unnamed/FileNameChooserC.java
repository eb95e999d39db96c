/*
 * A file-name combo box whose popup is a FileChooserPanelC titled "Choose a sound file", starting
 * from the selected item's text, or from an empty string when nothing is selected.
 */
package unnamed;

import com.jidesoft.combobox.FileChooserPanel;
import com.jidesoft.combobox.FileNameChooserExComboBox;
import com.jidesoft.combobox.PopupPanel;

class FileNameChooserC extends FileNameChooserExComboBox {

  final ChooserHostC host;

  FileNameChooserC(ChooserHostC host) {
    this.host = host;
  }

  @Override
  public PopupPanel createPopupComponent() {
    String startDirectory = "";
    if (this.getSelectedItem() != null) {
      startDirectory = "" + this.getSelectedItem();
    }

    FileChooserPanel panel = new FileChooserPanelC(this, startDirectory);

    panel.setTitle("Choose a sound file");

    return panel;
  }
}
