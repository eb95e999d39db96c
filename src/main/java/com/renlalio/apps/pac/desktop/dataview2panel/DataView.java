/*
 * The data view panel that shows the tags a project watches.
 */
package com.renlalio.apps.pac.desktop.dataview2panel;

public class DataView {

   private static final DataView instance = new DataView();
   private Object data;

   public static Object getInstance() {
      return instance;
   }

   public void showData(Object data) {
      this.data = data;
   }

   /** The data shown, as the project keeps it; a new, empty list when none was given. */
   public DataViewDataList getDataList() {
      if (!(data instanceof DataViewDataList)) {
         data = new DataViewDataList();
      }
      return (DataViewDataList) data;
   }
}
