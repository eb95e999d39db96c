/*
 * Holds the UDI definitions of the application in the order they were added; there is one
 * manager, and a project may be handed it as its own.
 */
package com.renlalio.common.model.udi;

import com.renlalio.common.model.instruction.AdcInst_UDI;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;

import java.util.ArrayList;
import java.util.List;

public class UDIDataManager
{

	private static final UDIDataManager instance = new UDIDataManager();

	// a linked list, which library groups hand out as such
	private final List<UDIDefinition> udiDefs = new java.util.LinkedList<>();

	// names of the keys read with the definitions that no definition uses yet
	private List<String> unassignedKeys = new ArrayList<>();

	protected UDIDataManager()
	{
	}

	public static UDIDataManager getInstance()
	{
		return instance;
	}

	/**
	 * The definition named udiName, ignoring case, from the current project's manager when it
	 * has one, otherwise from the application's; null when there is none.
	 */
	public static UDIDefinition getUDIDefinitionFromContext(String udiName)
	{
		AdcProject project = AdcSystem.getCurrentProject();
		UDIDataManager manager = project != null && project.getUDIManager() != null ? project.getUDIManager() : instance;
		return manager.getUDIDefinition(udiName);
	}

	/**
	 * The live list of definitions.
	 */
	public List<UDIDefinition> getUDIDefs()
	{
		return udiDefs;
	}

	public boolean hasUDIs()
	{
		return !udiDefs.isEmpty();
	}

	/**
	 * The first definition named udiName, ignoring case, or null.
	 */
	public UDIDefinition getUDIDefinition(String udiName)
	{
		return udiDefs.stream()
			.filter(d -> d.getName() != null && d.getName().equalsIgnoreCase(udiName))
			.findFirst().orElse(null);
	}

	/**
	 * Sets the comment of the definition named udiName as an undoable edit; no such definition
	 * or the same comment changes nothing.
	 */
	public void updateStructComment(String udiName, String comment)
	{
		UDIDefinition def = getUDIDefinition(udiName);
		if (def == null || java.util.Objects.equals(def.getComment(), comment))
			return;
		String oldComment = def.getComment();
		com.renlalio.apps.undo.UndoManager.addActionEdit(() -> def.setComment(comment), () -> def.setComment(oldComment));
	}

	public void setUDIDefs(List<UDIDefinition> defs)
	{
		udiDefs.clear();
		udiDefs.addAll(defs);
	}

	public List<String> getUnassignedKeys()
	{
		return unassignedKeys;
	}

	public void setUnassignedKeys(List<String> keys)
	{
		unassignedKeys = keys == null ? new ArrayList<>() : new ArrayList<>(keys);
	}

	/**
	 * Adds the other manager's definitions, each replacing one of the same name, and its keys.
	 */
	public void join(UDIDataManager other)
	{
		for (UDIDefinition def : other.getUDIDefs()) {
			udiDefs.removeIf(d -> d.getName() != null && d.getName().equalsIgnoreCase(def.getName()));
			udiDefs.add(def);
		}
		for (String key : other.unassignedKeys) {
			if (!unassignedKeys.contains(key)) {
				unassignedKeys.add(key);
			}
		}
	}

	/**
	 * Points the definitions that use other definitions at those of this manager, by name, and
	 * checks them against the project: its UDI instructions whose definition the application does
	 * not hold, such as one read by name only, are pointed at this manager's definition of that
	 * name.
	 */
	public void updateUDIRefs(AdcProject project)
	{
		for (UDIDefinition def : udiDefs)
			for (Object call : def.getInstructions(AdcInst_UDI.class))
				((AdcInst_UDI) call).update(this, def);
		if (project != null)
			for (AdcInst_UDI call : project.getInstructions(AdcInst_UDI.class, null))
				if (!instance.udiDefs.contains(call.getUDIDefinition()))
					call.update(this, null);
	}
}
