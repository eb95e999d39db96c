/*
 * Builds a side-by-side comparison of a workspace task and a hardware task. Each side becomes a
 * ComparedTask whose ComparedTaskProgram holds wrapped rungs and elements tagged IDENTICAL,
 * DIFFERENT or REDUNDANT. compareSources fills the workspace and hardware fields: whole-task
 * insert, delete or equal outcomes copy rungs directly, while a changed task runs RungComparer and
 * walks its rung blocks and element diffs. Both sides share one running row index so matching
 * rungs sit on the same row, and matched rungs and elements are linked both ways through setPeer.
 */
package com.renlalio.common.model.project;

import com.renlalio.apps.grid.GridModel;
import com.renlalio.common.model.AnalogyOptions;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.project.ProjectAnalogy.AnalogyType;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllProgram;
import com.renlalio.common.model.rll.AdcRllRung;

import java.util.ArrayList;
import java.util.List;

import unnamed.Diff;
import unnamed.RungComparer;
import unnamed.ErrorLogger;

public class TaskAnalogy extends Analogy implements Cloneable {
    public TaskAnalogy(ProjectAnalogy analogy, Diff.ChangeType changeType, AdcTask ws, boolean isWorkspace, AdcTask hw, AnalogyOptions analogyOptions) {
        super(analogy, analogyOptions, changeType, ws, isWorkspace, hw);
    }
    
    @Override
    protected String getSourceName(ProgramSource source) {
        // Every source passed here must be an AdcTask, or the cast throws.
        return ((AdcTask)source).getTaskName();
    }
    
    @Override
    protected void compareSources(ProjectAnalogy analogy, Diff.ChangeType changeType, ProgramSource wsSource, ProgramSource hwSource) {
        ComparedTaskProgram comparedWSProgram, comparedHWProgram;
        AdcRllProgram wsProgram, hwProgram;
        
        var isWSSourceNull = wsSource == null;
        var isHWSourceNull = hwSource == null;

        wsProgram = isWSSourceNull ? null : wsSource.getProgram();
        hwProgram = isHWSourceNull ? null : hwSource.getProgram();

        // Any outcome other than CHANGE needs no rung-level comparison; each present side is
        // copied whole.
        if (changeType != Diff.ChangeType.CHANGE) {
            comparedWSProgram = comparedHWProgram = null;

            // DELETE and EQUAL require a workspace source, because the ComparedTaskProgram
            // constructor dereferences its program. DELETE marks the task REDUNDANT since only the
            // workspace has it.
            if (changeType == Diff.ChangeType.DELETE || changeType == Diff.ChangeType.EQUAL) {
                comparedWSProgram = new ComparedTaskProgram(AnalogyType.IDENTICAL, wsProgram, workspaceFlag);
                workspace = new ComparedTask(changeType == Diff.ChangeType.EQUAL ? AnalogyType.IDENTICAL : AnalogyType.REDUNDANT, wsSource, comparedWSProgram);
            }
            
            // The hardware side mirrors this with INSERT; its program is never flagged as from the
            // workspace.
            if (changeType == Diff.ChangeType.INSERT || changeType == Diff.ChangeType.EQUAL) {
                comparedHWProgram = new ComparedTaskProgram(AnalogyType.IDENTICAL, hwProgram, false);
                hardware = new ComparedTask(changeType == Diff.ChangeType.EQUAL ? AnalogyType.IDENTICAL : AnalogyType.REDUNDANT, hwSource, comparedHWProgram);
            }
            
            if (changeType == Diff.ChangeType.EQUAL) {
                // Only EQUAL builds both programs, each holding its full rung list in order, so
                // rungs are linked pairwise by index.
                comparedWSProgram.setPeer(comparedHWProgram);
                comparedHWProgram.setPeer(comparedWSProgram);
            }
            
            return;
        }
        
        // DIFFERENT programs start empty; the block loop below fills them.
        comparedWSProgram = new ComparedTaskProgram(AnalogyType.DIFFERENT, wsProgram, workspaceFlag);
        comparedHWProgram = new ComparedTaskProgram(AnalogyType.DIFFERENT, hwProgram, false);

        workspace = new ComparedTask(AnalogyType.DIFFERENT, wsSource, comparedWSProgram);
        hardware = new ComparedTask(AnalogyType.DIFFERENT, hwSource, comparedHWProgram);
        
        // Re-reads each compared program through its task, so the loop below adds to whatever
        // program the task holds.
        comparedWSProgram = (ComparedTaskProgram)workspace.getProgram();
        comparedHWProgram = (ComparedTaskProgram)hardware.getProgram();
        
        var rungComparer = new RungComparer(options);
        var result = rungComparer.compare(wsProgram, hwProgram);
        
        // One row counter serves both sides: a rung pair goes to the same index in each program,
        // and a one-sided rung still uses a row. For example, an EQUAL block of 2 rungs then a
        // DELETE block of 1 fills rows 0 and 1 on both sides and row 2 on the workspace only,
        // leaving rowIndex at 3.
        var rowIndex = 0;
        
        for (RungComparer.Block rungBlock : result.getBlocks()) {
            var wsRungs = rungComparer.getLeftRungs((Integer)rungBlock.getLeft());
            var hwRungs = rungComparer.getRightRungs((Integer)rungBlock.getRight());
            // The CHANGE fallback and EQUAL loops index both lists by the workspace size, so those
            // blocks need equal-length sides.
            var size = wsRungs.size();

            switch (rungBlock.getChangeType()) {
                case CHANGE:
                    var elementBlockMap = result.getElementDiffs(rungBlock);

                    // Without element diffs, each rung pair is marked different and all its
                    // elements shown as identical, with no finer marking.
                    if (elementBlockMap == null) {
                        for (var i = 0; i < size; i++, rowIndex++) {
                            addDifferentRung(comparedWSProgram, (AdcRllRung)wsRungs.get(i), comparedHWProgram, (AdcRllRung)hwRungs.get(i), rowIndex);
                        }
                        
                        break;
                    }

                    var elementBlocks = new ArrayList<>(elementBlockMap.keySet());
                    
                    // Each key is a block whose sides are rungs; every block takes one row,
                    // whichever side it fills.
                    for (int i = 0, len = elementBlocks.size(); i < len; i++, rowIndex++) {
                        RungComparer.Block block = (RungComparer.Block)elementBlocks.get(i);
                        var wsRung = (AdcRllRung)block.getLeft();       // could be null
                        var hwRung = (AdcRllRung)block.getRight();      // could be null

                        switch (block.getChangeType()) {
                            case CHANGE:
                                RungComparer.ElementDiff elementBlock = (RungComparer.ElementDiff)elementBlockMap.get(block);
                                
                                // A changed rung pair with no element diff gets the same coarse
                                // treatment as above.
                                if (elementBlock == null) {
                                    addDifferentRung(comparedWSProgram, wsRung, comparedHWProgram, hwRung, rowIndex);
                                } else {
                                    addChangedRung(comparedWSProgram, wsRung, comparedHWProgram, hwRung, rowIndex, elementBlock);
                                }
                                break;

                            case INSERT:
                                comparedHWProgram.addRung(AnalogyType.REDUNDANT, rowIndex, hwRung);
                                break;

                            case DELETE:
                                comparedWSProgram.addRung(AnalogyType.REDUNDANT, rowIndex, wsRung);
                                break;

                            case EQUAL:
                                addIdenticalRung(comparedWSProgram, wsRung, comparedHWProgram, hwRung, rowIndex);
                                break;
                        }
                    }
                    
                    break;
                    
                case DELETE:        // workspace has added rungs
                    // addRungs returns one entry per rung added, so the counter skips past all of
                    // them.
                    rowIndex += comparedWSProgram.addRungs(AnalogyType.REDUNDANT, rowIndex, wsRungs).size();
                    break;
                    
                case INSERT:        // hardware has rungs missing in the workspace
                    rowIndex += comparedHWProgram.addRungs(AnalogyType.REDUNDANT, rowIndex, hwRungs).size();
                    break;
                    
                case EQUAL:
                    for (var i = 0; i < size; i++, rowIndex++) {
                        addIdenticalRung(comparedWSProgram, (AdcRllRung)wsRungs.get(i), comparedHWProgram, (AdcRllRung)hwRungs.get(i), rowIndex);
                    }
                    break;
            }
        }
    }

    @Override
    public GridModel getGridModel1() {
        if (workspace == null) {
            // A side absent from the comparison still gets a grid model, with no comment and no
            // task.
            return new AnalogyGridModel(null, null);
        }

        return new AnalogyGridModel(workspace.getComment(), workspace);
    }

    @Override
    public GridModel getGridModel2() {
        if (hardware == null) {
            return new AnalogyGridModel(null, null);
        }

        return new AnalogyGridModel(hardware.getComment(), hardware);
    }
    
    private void addIdenticalRung(ComparedTaskProgram wsProgram, AdcRllRung wsRung, ComparedTaskProgram hwProgram, AdcRllRung hwRung, int insertionIndex) {
        // The three-argument addRung also copies each rung's elements, tagged IDENTICAL.
        var wsCompRung = wsProgram.addRung(AnalogyType.IDENTICAL, insertionIndex, wsRung);
        var hwCompRung = hwProgram.addRung(AnalogyType.IDENTICAL, insertionIndex, hwRung);
        wsCompRung.setPeer(hwCompRung);
        hwCompRung.setPeer(wsCompRung);
    }
    
    private void addDifferentRung(ComparedTaskProgram wsProgram, AdcRllRung wsRung, ComparedTaskProgram hwProgram, AdcRllRung hwRung, int insertionIndex) {
        // The four-argument addRung adds no elements, so they are copied here. The rung pair
        // itself is DIFFERENT, and its comment type is set by comparing the two rungs.
        var wsCompRung = (ComparedTaskRung)wsProgram.addRung(AnalogyType.DIFFERENT, insertionIndex, wsRung, hwRung);
        var hwCompRung = (ComparedTaskRung)hwProgram.addRung(AnalogyType.DIFFERENT, insertionIndex, hwRung, wsRung);
        
        wsCompRung.addElements(AnalogyType.IDENTICAL, wsRung.getElements());        // add them all as identical elements
        hwCompRung.addElements(AnalogyType.IDENTICAL, hwRung.getElements());
        
        wsCompRung.setPeer(hwCompRung);
        hwCompRung.setPeer(wsCompRung);
    }
    
    private void addChangedRung(ComparedTaskProgram wsProgram, AdcRllRung wsRung, ComparedTaskProgram hwProgram, AdcRllRung hwRung, int insertionIndex, RungComparer.ElementDiff<AdcRllElement> elementBlocks) {
        var wsCompRung = (ComparedTaskRung)wsProgram.addRung(AnalogyType.DIFFERENT, insertionIndex, wsRung, hwRung);
        var hwCompRung = (ComparedTaskRung)hwProgram.addRung(AnalogyType.DIFFERENT, insertionIndex, hwRung, wsRung);
        ComparedTaskElement wsElement, hwElement;
        AdcRllElement wsCmpE, hwCmpE;

        // Separate column counters are needed because INSERT and DELETE blocks advance only one
        // side. For example, blocks EQUAL, DELETE, EQUAL give workspace columns 0, 1, 2 and
        // hardware columns 0, 1, so the second EQUAL pairs workspace column 2 with hardware column
        // 1.
        var wsCol = 0;
        var hwCol = 0;
        
        for (RungComparer.Block block : elementBlocks) {
            wsCmpE = (AdcRllElement)block.getLeft();
            hwCmpE = (AdcRllElement)block.getRight();
            wsElement = hwElement = null;

            switch (block.getChangeType()) {
                case CHANGE:
                    wsElement = wsCompRung.addElement(AnalogyType.DIFFERENT, wsCmpE, wsCol++);
                    hwElement = hwCompRung.addElement(AnalogyType.DIFFERENT, hwCmpE, hwCol++);
                    break;

                case INSERT:
                    hwCompRung.addElement(AnalogyType.REDUNDANT, hwCmpE, hwCol++);
                    break;

                case DELETE:
                    wsCompRung.addElement(AnalogyType.REDUNDANT, wsCmpE, wsCol++);
                    break;

                case EQUAL:
                    wsElement = wsCompRung.addElement(AnalogyType.IDENTICAL, wsCmpE, wsCol++);
                    hwElement = hwCompRung.addElement(AnalogyType.IDENTICAL, hwCmpE, hwCol++);
                    break;
            }
            
            // Only CHANGE and EQUAL blocks produce elements on both sides; one-sided elements stay
            // unlinked.
            if (wsElement != null && hwElement != null) {
                wsElement.setPeer(hwElement);
                hwElement.setPeer(wsElement);
            }
        }
    }
    
    /**
     * Task view of one side of the comparison, built from the original task and its compared
     * program; its category id is the task's scan option.
     */
    public class ComparedTask extends AdcTask implements ComparedProgramHost
    {
        private AnalogyType analogyType;
        
        private ComparedTask(AnalogyType analogyType, ProgramSource src, ComparedTaskProgram comparedHWProgram) {
            super((AdcTask)src, comparedHWProgram);
            this.analogyType = analogyType;
        }

        @Override
        public AnalogyType getAnalogyType() {
            return analogyType;
        }
        
        @Override
        public ComparedTaskProgram getComparedProgram() {
            return (ComparedTaskProgram)getProgram();
        }
        
        @Override
        public int getCategoryId() {
            return getScanOption();
        }
    }
    
    public class ComparedTaskProgram extends AdcRllProgram implements ComparedProgram
    {
        private AnalogyType analogyType;
        private boolean fromWorkspace;
        private int columns;
        
        private ComparedTaskProgram(AnalogyType analogyType, AdcRllProgram program, boolean isWorkspace) {
            this.analogyType = analogyType;
            this.fromWorkspace = isWorkspace;
            // The column count is taken from the source program as 2 more than its greatest rung
            // end position, even for DIFFERENT programs whose rungs are added later.
            this.columns = program.getMaxRungEndPosition() + 2;
            
            // Non-DIFFERENT programs are filled at once with every source rung under the same
            // analogy type, at rows 0, 1, 2 and so on.
            if (analogyType != AnalogyType.DIFFERENT) {
                var rowIdx = 0;
            
                for (var r : program.getRungs()) {
                    addRung(analogyType, rowIdx++, r);
                }
            }
        }

        @Override
        public AnalogyType getAnalogyType() {
            return analogyType;
        }
        
        @Override
        public ComparedTaskRung getComparedRung(int uiRow) {
            return (ComparedTaskRung)getRung(uiRow);
        }
        
        @Override
        public boolean isFromWorkspace() {
            return fromWorkspace;
        }
        
        @Override
        public ComparedTaskRung addRung(AnalogyType analogyType, int insertionIndex, AdcRllRung rung) {
            var comparedRung = new ComparedTaskRung(analogyType, insertionIndex, rung);

            // A failing add is logged and the wrapper is still returned, so callers always get a
            // rung to link even if it did not land in the program.
            try {
                addRung(comparedRung);
                comparedRung.addElements(analogyType, rung.getElements());
                
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            
            return comparedRung;
        }
        
        @Override
        public ComparedRung addRung(AnalogyType analogyType, int insertionIndex, AdcRllRung workspaceRung, AdcRllRung hardwareRung) {
            // No elements are copied here; the caller adds them according to the element diff.
            var comparedRung = new ComparedTaskRung(analogyType, insertionIndex, workspaceRung, hardwareRung);
            
            try {
                addRung(comparedRung);
            
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            
            return comparedRung;
        }
        
        @Override
        public List<ComparedRung> addRungs(AnalogyType analogyType, int insertionIndex, List<AdcRllRung> wsRungs) {
            var addedRungs = new ArrayList<ComparedRung>();
            var idx = insertionIndex;
            
            for (var ws : wsRungs) {
                // Rows run consecutively from insertionIndex, one per rung.
                addedRungs.add(addRung(analogyType, idx++, ws));
            }
            
            return addedRungs;
        }
        
        @Override
        public int getColumns() {
            return columns;
        }
        
        @Override
        public void setPeer(ComparedProgram peer) {
            // Pairs rungs by index over this program's size, so the peer must have at least as
            // many rungs; other ComparedProgram types are ignored.
            if (peer instanceof ComparedTaskProgram compareProgram) {
                ComparedTaskRung wsRung, hwRung;
                var size = sizeOfRungs();

                for (var i = 0; i < size; i++) {
                    wsRung = (ComparedTaskRung)getRung(i);
                    hwRung = compareProgram.getComparedRung(i);
                    wsRung.setPeer(hwRung);
                    hwRung.setPeer(wsRung);
                }
            }
        }
    }
    
    public class ComparedTaskRung extends AdcRllRung implements ComparedRung 
    {
        private AnalogyType analogyType;
        private AnalogyType commentAnalogyType;
        private int createdPosition;
        private int lastProgrammedElementPosition;
        
        private ComparedTaskRung(AnalogyType analogyType, int createdPosition, AdcRllRung rung) {
            super(rung, false);
            // The rung and its comment both start with the given type; the two-rung constructor
            // below may replace the comment type.
            this.analogyType = commentAnalogyType = analogyType;
            this.lastProgrammedElementPosition = rung.getLastProgrammedElementPosition();
            this.createdPosition = createdPosition;
        }
        
        private ComparedTaskRung(AnalogyType analogyType, int createdPosition, AdcRllRung wsRung, AdcRllRung hwRung) {
            this(analogyType, createdPosition, wsRung);
            // The comment is DIFFERENT only when the options ask for rung comments to be compared
            // and the texts differ; otherwise it is IDENTICAL, even on a DIFFERENT rung.
            this.commentAnalogyType = TaskAnalogy.this.options.comparesRungComment() && !wsRung.getComment().equals(hwRung.getComment()) ?
                                            AnalogyType.DIFFERENT :
                                            AnalogyType.IDENTICAL;
        }
        
        @Override
        public AnalogyType getAnalogyType() {
            return analogyType;
        }
        
        @Override
        public AnalogyType getCommentAnalogyType() {
            return commentAnalogyType;
        }
        
        @Override
        public AdcRllElement getLastElement() {
            // The position comes from the source rung at construction; if fewer elements were
            // added than that, null is returned.
            return lastProgrammedElementPosition < sizeOfRung() ? 
                        (ComparedTaskElement)getElement(lastProgrammedElementPosition) :
                        null;
        }
        
        @Override
        public int getPosition() {
            return createdPosition;
        }
        
        @Override
        public ComparedTaskElement addElement(AnalogyType analogyType, AdcRllElement e, int colPosition) {
            // A null source element becomes a placeholder built without one, so an empty cell
            // keeps its column.
            var comparedElement = e == null ?
                                    new ComparedTaskElement(analogyType, colPosition, this) :
                                    new ComparedTaskElement(analogyType, e, colPosition, this);
            
            addElement(comparedElement);
            return comparedElement;
        }
        
        @Override
        public void addElements(AnalogyType type, List<AdcRllElement> elements) {
            // Scans from the end for the last non-null element, then adds every position up to it,
            // with nulls as placeholders. For example, [A, null, B, null] adds A at 0, a
            // placeholder at 1 and B at 2, dropping the trailing null; an empty or all-null list
            // adds nothing.
            for (var i = elements.size() - 1; i >= 0; i--) {
                if (elements.get(i) != null) {
                    for (var j = 0; j <= i; j++) {
                        addElement(type, elements.get(j), j);
                    }
                    
                    break;
                }
            }
        }
        
        @Override
        public void setPeer(ComparedRung peer) {
            if (peer instanceof ComparedTaskRung compareRung) {
                ComparedTaskElement wsElement, hwElement;
                var size = sizeOfRung();

                // Elements are paired by position, only from this side's non-null slots.
                for (int i = 0; i < size; i++) {
                    wsElement = (ComparedTaskElement)getElement(i);
                    
                    if (wsElement != null) {
                        hwElement = (ComparedTaskElement)compareRung.getElement(i);
                        wsElement.setPeer(hwElement);
                        // does not set the other peer
                    }
                }
            }
        }
    }
    
    public class ComparedTaskElement extends AdcRllElement implements ComparedElement
    {
        private AnalogyType analogyType;
        private String locationLabel;
        private ComparedTaskElement peerElement;
        
        private ComparedTaskElement(AnalogyType analogyType, int colPosition, ComparedTaskRung comparedRung) {
            // Placeholder element that has no source element.
            super(1, 0, null);
            initLocation(analogyType, colPosition, comparedRung);
        }
        
        private ComparedTaskElement(AnalogyType analogyType, AdcRllElement e, int colPosition, ComparedTaskRung comparedRung) {
            super(e);
            initLocation(analogyType, colPosition, comparedRung);
        }
        
        private void initLocation(AnalogyType analogyType, int colPosition, ComparedTaskRung comparedRung) {
            this.analogyType = analogyType;
            // The column shown is colPosition / 2 + 1, so positions 0 and 1 both read Col:1 and
            // position 4 reads Col:3.
            this.locationLabel = "Rung:" + comparedRung.getRungId() + " Col:" + (colPosition / 2 + 1);
        }

        @Override
        public AnalogyType getAnalogyType() {
            return analogyType;
        }

        @Override
        public String getLocationLabel() {
            return locationLabel;
        }

        @Override
        public boolean hasPeerElement() {
            return peerElement != null;
        }

        @Override
        public ComparedTaskElement getPeerElement() {
            return peerElement;
        }

        @Override
        public AnalogyOptions getAnalogyOptions() {
            return TaskAnalogy.this.options;
        }
        
        @Override
        public void setPeer(ComparedElement peer) {
            // A peer is kept only when both elements carry instructions and this one reports them
            // comparable; otherwise peerElement keeps its earlier value, so hasPeerElement can be
            // false even for a matched pair.
            if (peer instanceof ComparedTaskElement compareElement) {
                AdcInstruction instruction = getInstruction();
                AdcInstruction peerInstruction = compareElement.getInstruction();
                
                if (instruction != null && peerInstruction != null) {
                    if (instruction.isComparable(peerInstruction)) {
                        peerElement = compareElement;
                    }
                }
            }
        }
    }
}
