/*
 * A file chooser that opens in a folder and shows an icon on its approve button.
 */
package com.renlalio.apps.ui;

import javax.swing.Icon;
import javax.swing.JFileChooser;

public class IconFileChooser extends JFileChooser {

   public IconFileChooser(String dir, Icon icon) {
      super(dir);
   }
}
