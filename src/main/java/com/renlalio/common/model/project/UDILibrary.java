/*
 * The UDI library: groups of UDI definitions, each kept in its own .udi file.
 */
package com.renlalio.common.model.project;

import com.renlalio.common.model.udi.UDIDataManager;
import com.renlalio.common.model.udi.UDIDefinition;

import unnamed.ErrorLogger;
import unnamed.UdiFileManager;

public class UDILibrary {

	/**
	 * Writes the group to its file; a failure is logged.
	 */
	public static void saveGroup(UDIGroup group) {
		if (new UdiFileManager().saveToFile(group.getStore(), group) != 0) {
			ErrorLogger.log(ErrorLogger.ERROR, "Cannot save UDI group " + group.getName());
		}
	}

	public static class UDIGroup extends UDIDataManager {

		private String name;
		private String store;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		// the file the group is kept in
		public String getStore() {
			return store;
		}

		public void setStore(String store) {
			this.store = store;
		}

		// a group's definitions in their order, as a linked list
		@Override
		public java.util.LinkedList<UDIDefinition> getUDIDefs() {
			return (java.util.LinkedList<UDIDefinition>) super.getUDIDefs();
		}

		public void addUDIDefinition(UDIDefinition def, int index) {
			getUDIDefs().add(index, def);
		}

		public void removeUDIDefinition(UDIDefinition def) {
			getUDIDefs().remove(def);
		}
	}
}
