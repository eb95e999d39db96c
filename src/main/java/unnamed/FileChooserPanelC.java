/*
 * The popup of a FileNameChooserC: the chosen file becomes the combo's item and goes to its host.
 */
package unnamed;

import com.jidesoft.combobox.FileChooserPanel;

import java.io.File;

@SuppressWarnings("serial")
class FileChooserPanelC extends FileChooserPanel {

  private final FileNameChooserC combo;

  FileChooserPanelC(FileNameChooserC combo, String startDirectory) {
    super(startDirectory);
    this.combo = combo;
  }

  @Override
  protected void fileChosen(File file) {
    combo.setSelectedItem(file.getPath());
    combo.host.scriptChosen(file.getPath());
  }
}
