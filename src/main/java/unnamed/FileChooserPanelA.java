/*
 * The popup of a FileNameChooserA: the chosen file becomes the combo's item and goes to its host.
 */
package unnamed;

import com.jidesoft.combobox.FileChooserPanel;

import java.io.File;

@SuppressWarnings("serial")
class FileChooserPanelA extends FileChooserPanel {

  private final FileNameChooserA combo;

  FileChooserPanelA(FileNameChooserA combo, String startDirectory) {
    super(startDirectory);
    this.combo = combo;
  }

  @Override
  protected void fileChosen(File file) {
    combo.setSelectedItem(file.getPath());
    combo.host.imageChosen(file.getPath());
  }
}
