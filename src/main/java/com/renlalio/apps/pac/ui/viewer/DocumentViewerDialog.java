/*
 * A dialog that shows a document, such as the release notes, from a URI.
 */
package com.renlalio.apps.pac.ui.viewer;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.IOException;
import java.net.URI;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * Modal dialog showing a read-only document loaded from a URI in a scrolling editor pane, sized
 * 640 by 480 and centred on its owner; when the page cannot be loaded, the pane shows the URI text
 * instead.
 */
public class DocumentViewerDialog extends JDialog {

   public DocumentViewerDialog(Window owner, String title, URI uri) {
      super(owner, title, ModalityType.APPLICATION_MODAL);
      JEditorPane pane = new JEditorPane();
      pane.setEditable(false);
      try {
         // toURL throws IllegalArgumentException for a relative URI, and a failed load throws
         // IOException; both end in the fallback text.
         pane.setPage(uri.toURL());
      } catch (IOException | IllegalArgumentException e) {
         pane.setText(uri.toString());
      }
      getContentPane().add(new JScrollPane(pane), BorderLayout.CENTER);
      setSize(640, 480);
      setLocationRelativeTo(owner);
   }
}
