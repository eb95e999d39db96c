/*
 * HMI data read from a file for import into the open project.
 */
package com.renlalio.common.model.hmi;

public class HMIImportData {

   private final HMIDataManager manager;

   public HMIImportData(HMIDataManager manager) {
      this.manager = manager;
   }

   public HMIDataManager getManager() {
      return manager;
   }
}
