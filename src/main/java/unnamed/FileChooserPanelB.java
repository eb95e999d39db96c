/*
 * The popup of a FileNameChooserB: the chosen file becomes the combo's item and goes to its host.
 */
package unnamed;

import com.jidesoft.combobox.FileChooserPanel;

import java.io.File;

@SuppressWarnings("serial")
class FileChooserPanelB extends FileChooserPanel {

  private final FileNameChooserB combo;

  FileChooserPanelB(FileNameChooserB combo, String startDirectory) {
    super(startDirectory);
    this.combo = combo;
  }

  @Override
  protected void fileChosen(File file) {
    combo.setSelectedItem(file.getPath());
    combo.host.backgroundChosen(file.getPath());
  }
}
