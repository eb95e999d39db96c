/*
 * Holds the HMI data of the open project.
 */
package com.renlalio.common.model.hmi;

import java.util.HashMap;
import java.util.Map;

/**
 * One shared instance maps string keys to page objects; copyFrom clears the map, then adds another
 * manager's entries, so both managers then hold the same page objects.
 */
public class HMIDataManager {

   private static final HMIDataManager instance = new HMIDataManager();
   private final Map<String, Object> pages = new HashMap<>();

   public static HMIDataManager getInstance() {
      return instance;
   }

   public void copyFrom(HMIDataManager other) {
      pages.clear();
      pages.putAll(other.pages);
   }
}
