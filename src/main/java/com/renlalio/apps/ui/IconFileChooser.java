/*
 * A file chooser that opens in a folder and shows an icon on its dialog.
 */
package com.renlalio.apps.ui;

import java.awt.Component;
import java.awt.HeadlessException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

public class IconFileChooser extends JFileChooser {

   private final Icon icon;

   public IconFileChooser(String dir, Icon icon) {
      super(dir);
      this.icon = icon;
   }

   /**
    * The icon is read from the URL (none when it is null); acceptAll keeps the "All Files" filter
    * beside the ones the caller sets.
    */
   public IconFileChooser(String dir, URL icon, boolean acceptAll) {
      this(dir, icon == null ? null : new ImageIcon(icon));
      setAcceptAllFileFilterUsed(acceptAll);
   }

   @Override
   protected JDialog createDialog(Component parent) throws HeadlessException {
      JDialog dialog = super.createDialog(parent);
      if (icon instanceof ImageIcon) {
         dialog.setIconImage(((ImageIcon) icon).getImage());
      }
      return dialog;
   }
}
