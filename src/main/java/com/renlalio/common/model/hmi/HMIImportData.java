/*
 * HMI data read from a file for import into the open project, with the key of the project it
 * was made for.
 */
package com.renlalio.common.model.hmi;

import java.util.function.BooleanSupplier;

public class HMIImportData {

   private final HMIDataManager manager;
   private final java.util.UUID projectKey;

   public HMIImportData(HMIDataManager manager, java.util.UUID projectKey) {
      this.manager = manager;
      this.projectKey = projectKey;
   }

   public HMIDataManager getManager() {
      return manager;
   }

   public java.util.UUID getProjectKey() {
      return projectKey;
   }

   /**
    * Points the HMI data's references at the project's tags; the check decides whether to go on
    * when a reference can't be found. The HMI data kept here (its pages) holds no tag references,
    * so there is nothing to point.
    */
   public void updateReferences(Object project, HMIImportData source, BooleanSupplier proceed) {
   }
}
