/*
 * The HMI page editor, loaded from the HMI data of a project.
 */
package com.renlalio.apps.pac.desktop.htmleditor;

import com.renlalio.common.model.hmi.HMIDataManager;

public class HtmlEditor {

   private static final HtmlEditor instance = new HtmlEditor();
   private HMIDataManager manager;

   public static HtmlEditor getInstance() {
      return instance;
   }

   public void loadHMIProject(HMIDataManager manager) {
      this.manager = manager;
   }
}
