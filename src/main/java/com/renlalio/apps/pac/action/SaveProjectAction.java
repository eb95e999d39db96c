/*
 * Saves the open project to its own file: the save of SaveProjectAsAction (compile, write,
 * broadcast), where the file is chosen only when the project has none yet (a new project).
 * perform saves at once on the caller's thread, e.g. from the commit dialog before it reads the
 * repository status again.
 */
package com.renlalio.apps.pac.action;

import com.renlalio.apps.pac.view.ActionEnabler;
import com.renlalio.apps.pac.view.events.ProjectChangedEvent;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.project.AdcProject;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import unnamed.ResourceLoader;

@SuppressWarnings("serial")
public class SaveProjectAction extends SaveProjectAsAction
{
	private static SaveProjectAction instance = null;

	public static synchronized SaveProjectAction getInstance()
	{
		if (instance == null)
		{
			instance = new SaveProjectAction();
		}
		return instance;
	}

	private SaveProjectAction()
	{
		super(ResourceLoader.getString("apps/uilabels/AdcActions", "SAVE_PROJ_MI"), null);
		putValue(MNEMONIC_KEY, KeyEvent.VK_S);
		ActionEnabler.enableBetween(ProjectChangedEvent.Type.OPENED,
				ProjectChangedEvent.Type.CLOSED,
				this);
	}

	/**
	 * Compiles and saves the project now.
	 * @param operationCanFail  whether to show a progress dialog while saving
	 */
	public void perform(ActionEvent event, boolean operationCanFail)
	{
		UndoManager.startEdit("Save Project");
		performSave(event, operationCanFail);
	}

	/**
	 * A project that has its file keeps it; a new one asks for a file as Save As does.
	 */
	@Override
	protected boolean saveProject(AdcProject project, boolean showErrors)
	{
		return project.isSavable() || super.saveProject(project, showErrors);
	}
}
