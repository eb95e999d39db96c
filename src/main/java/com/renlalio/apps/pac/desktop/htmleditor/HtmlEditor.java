/*
 * The HMI page editor, loaded from the HMI data of a project: a list of the page's gadgets, each
 * added by kind and placed on the page grid, and the property panel of the selected ones.
 */
package com.renlalio.apps.pac.desktop.htmleditor;

import com.renlalio.common.model.hmi.HMIDataManager;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import unnamed.ButtonWidget;
import unnamed.ComboWidget;
import unnamed.Gadget;
import unnamed.GadgetPropertyPanel;
import unnamed.ImageWidget;
import unnamed.ListWidget;
import unnamed.SliderWidget;
import unnamed.SwitchWidget;
import unnamed.TextWidget;

public class HtmlEditor {

   private static final HtmlEditor instance = new HtmlEditor();
   private HMIDataManager manager;
   private final Map<String, Function<String, Gadget>> kinds = new LinkedHashMap<>();
   private final DefaultListModel<Gadget> gadgets = new DefaultListModel<>();
   private JPanel panel;
   private GadgetPropertyPanel properties;

   private HtmlEditor() {
      kinds.put("Text", TextWidget::new);
      kinds.put("Image", ImageWidget::new);
      kinds.put("Button", ButtonWidget::new);
      kinds.put("Switch", SwitchWidget::new);
      kinds.put("Slider", SliderWidget::new);
      kinds.put("Combo", ComboWidget::new);
      kinds.put("List", ListWidget::new);
   }

   public static HtmlEditor getInstance() {
      return instance;
   }

   public void loadHMIProject(HMIDataManager manager) {
      this.manager = manager;
   }

   /** Adds a gadget of the kind, named by its kind and a number, in the next row of the page. */
   public Gadget addGadget(String kind) {
      Gadget gadget = kinds.get(kind).apply(kind + (gadgets.size() + 1));
      SelectionProvider.getInstance().place(gadget, gadgets.size(), 0);
      gadgets.addElement(gadget);
      return gadget;
   }

   public GadgetPropertyPanel getProperties() {
      getPanel();
      return properties;
   }

   public JPanel getPanel() {
      if (panel == null) {
         properties = new GadgetPropertyPanel();
         JList<Gadget> list = new JList<>(gadgets);
         list.addListSelectionListener(e -> properties.select(list.getSelectedValuesList()));
         JComboBox<String> kind = new JComboBox<>(kinds.keySet().toArray(new String[0]));
         JButton add = new JButton("Add Gadget");
         add.addActionListener(e -> list.setSelectedValue(addGadget((String) kind.getSelectedItem()), true));
         JPanel tools = new JPanel();
         tools.add(kind);
         tools.add(add);
         panel = new JPanel(new BorderLayout());
         panel.add(tools, BorderLayout.NORTH);
         panel.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), properties), BorderLayout.CENTER);
      }
      return panel;
   }
}
