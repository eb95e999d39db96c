/*
 * Collects the tags used by the instructions selected in the active ladder editor and shows them
 * for monitoring in the data view panel. The panel title is built from the task name, the rung
 * range and, for a single instruction, its display name. Whole-rung and single-cell selections
 * feed one instruction stream that fills both the instruction list and the tag list.
 */
package com.renlalio.apps.pac.action;

import com.renlalio.apps.grid.GridModel;
import com.renlalio.apps.grid.GridSelection;
import com.renlalio.apps.ui.BaseAction;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcConstTag;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.KeyStroke;

import com.renlalio.apps.pac.desktop.dataview2panel.DataViewPanel;
import com.renlalio.apps.pac.editor.ladder.LadderEditorManager;
import com.renlalio.apps.pac.editor.ladder.LadderPanel;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.common.model.rll.EditableRung;

public class MonitorInDataViewAction extends BaseAction
{
	private static MonitorInDataViewAction instance = null;
	
	public static synchronized MonitorInDataViewAction getInstance()
	{
		if(instance == null)
			instance = new MonitorInDataViewAction();
		
		return instance;
	}

	protected MonitorInDataViewAction()
	{
		super("Monitor in Data View");
		
		putValue(Action.MNEMONIC_KEY, new Integer('M'));
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke('M', InputEvent.CTRL_DOWN_MASK));
		
		enableOnSelection();
	}
	
	@Override
	public void performAction(ActionEvent e)
	{
		Vector<AdcAbstractTag> aops = new Vector<AdcAbstractTag>();
		
		LadderPanel l = LadderEditorManager.getInstance().getActivePanel();
		
		GridModel m = l.getLadderModel();
		
		GridSelection grid = l.getGrid().getSelection();
		
		Integer[] sel = grid.getSelectedRows().toArray(
			n -> new Integer[n]);
		
		Vector<AdcInstruction> insts =
			new Vector<AdcInstruction>();
		
		Stream<AdcInstruction> iStream;
		
		// Row selection takes every instruction of each selected rung; cell selection looks up the
		// instruction at each cell's row and column, which may be null and is skipped below.
		if(grid.isRowSelection())
		{
			// whole rungs selected: take all of their instructions
			iStream = 
				Stream.of(sel).flatMap(r -> 
				((EditableRung)m.getRowData(r)).
				getInstructions().stream());
		}
		else
		{
			// individual rung cells selected
			iStream =
				grid.getSelectedCells().stream().
					map(cell -> ((AdcRllRung)m.getRowData(cell[0])).
						getInstruction(cell[1]));
					
		}
		
		iStream.forEach(ai -> {
			if(ai == null)
				return;
			
			insts.add(ai);
			
			List<AdcDataOperand> aiOps=ai.getDataOperands();
			aiOps.remove(ai.getStructureName());
			
			AdcAbstractTag dProt;
			for(AdcDataOperand aiOp : aiOps)
			{
				if(aiOp != null)
				{
					
					dProt = aiOp.getTag();
					
					// Null operands, operands without a tag and constant tags are left out; a tag
					// used by several operands is added each time.
					if(dProt != null && 
							!(dProt instanceof AdcConstTag))
					{
						aops.add(dProt);
					}
				}
			}
		});
		
		// With no collected tags nothing is shown.
		if(aops.size() > 0)
		{
			boolean singleChoice = insts.size() == 1;
			AdcRllRung firstRung = (AdcRllRung)m.getRowData(sel[0]);
			String projName = PacUtils.getTask().getTaskName();
			
			// Rung numbers are shown 1-based: selected rungs 4 and 7 with sub-rung 2 on the last
			// give " - Rungs: 5-8.2", while a single instruction gives the task name plus " - "
			// and its display name, with no rung text.
			StringBuffer tagInfo=new StringBuffer(sel.length == 1? " - Rung: " : " - Rungs: ");
			
			String iName = 
				singleChoice ? 
					insts.get(0).getDisplayName() : "";
			
			StringBuffer instInfo = new StringBuffer();
			tagInfo.append(firstRung.getRungNumber() +1 );
			
			if(singleChoice)
			{
				instInfo.append(" - " + iName);
			}
			else if(sel.length > 1)
			{
				tagInfo.append("-");
				
				AdcRllRung lastRung = (AdcRllRung)m.getRowData(sel[sel.length-1]);
				tagInfo.append(lastRung.getRungNumber() + 1);
				
				if(lastRung.getSubRungNumber() != 0)
				{
					tagInfo.append("." + lastRung.getSubRungNumber());
				}
			}
			
			String title = projName;
			title += singleChoice ? "" : tagInfo;
			title += instInfo.toString();
			
			DataViewPanel dp = (DataViewPanel)DataViewPanel.getPanel();
			
			dp.monitorTags(aops, title);
		}
	}
}
