/*
 * Holds the UDI definitions of the application in the order they were added; there is one
 * manager, and a project may be handed it as its own.
 */
package com.renlalio.common.model.udi;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;

import java.util.ArrayList;
import java.util.List;

public class UDIDataManager
{

	private static final UDIDataManager instance = new UDIDataManager();

	private final List<UDIDefinition> udiDefs = new ArrayList<>();

	private UDIDataManager()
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
}
