/*
 * Presents a ladder program to editors and debuggers, with defaults that read everything from the
 * one AdcRllProgram returned by getProgram. Row lookups, breakpoint toggling and instruction
 * queries all go through that program's rungs by UI row index, so a UI row here is a rung index.
 * The breakpoint cap is counted over every program source of the current AdcSystem, and requests
 * to a linked target go through the DebugController singleton. ProgramAgent pairs another source's
 * presentation and tag settings with a separate program.
 */
package com.renlalio.common.model.project;

import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.apps.util.AppContext;
import com.renlalio.common.model.AssignmentTarget;
import com.renlalio.common.model.ProjectIdentity;
import com.renlalio.common.model.rll.AdcRllProgram;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.rll.ProgramRow;
import com.renlalio.common.model.system.AdcSystem;

import java.awt.Color;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import unnamed.DebugBreakpoint;
import unnamed.DebugCommand;
import unnamed.TagDictionary;
import unnamed.DebugController;

public interface ProgramSource extends ProjectIdentity
{
    public AdcRllProgram getProgram();
    
    public default AssignmentTarget getProgramModule() {
        return AdcSystem.getCurrent();      // default: programmodule == system
    }
    
    public default void addTagListener(EventListener tagListener) {
        getActiveTagDictionary().addTagChangeListener(tagListener);
    }
    
    public default void removeTagListener(EventListener tagListener) {
        getActiveTagDictionary().removeTagChangeListener(tagListener);
    }
    
    public default int indexOfRow(ProgramRow row) {
        // Only rungs have a position in the program; any other ProgramRow kind yields -1.
        return row instanceof AdcRllRung ? getProgram().indexOfRung((AdcRllRung)row) : -1;
    }
    
    public default boolean isLadderType() {
        return true;
    }
    
    public default boolean isUDI() {
        // True only when the object itself is the module returned by getProgramModule, which by
        // default is the current AdcSystem.
        return getProgramModule() == this;
    }

    public default String getName() {
        return null;
    }
    
    public default int getNumber() {
        return 1;
    }
    
    public default String getComment() {
        return null;
    }
    
    public default boolean isExecutable(int uiRow) {
        var rung = getProgram().getRung(uiRow);
        // A UI row past the program's rungs gives a null rung and reports false rather than
        // failing.
        return rung != null && rung.isExecutable();
    }
    
    public default int getBreakpointCount() {
        return getProgram().getBreakpointCount();
    }
    
    public default boolean toggleBreakpoint(int uiRow, ProgramRow row) {
        // Only switching a breakpoint on is limited; switching one off always proceeds.
        var isBreakpoint = row.isBreakpoint();
        
        if (!isBreakpoint) {
            // Sums breakpoints over every program source of the current system, so all sources
            // share one cap.
            var totalBreakpoints = AdcSystem.getCurrent().getProgramSources()
                                                 .stream()
                                                 .mapToInt(ps -> ps.getBreakpointCount())
                                                 .sum();

            // With 7 set, the sum passes and the new one makes 8; with 8 set, an error dialog
            // shows and false tells the caller nothing changed.
            if (totalBreakpoints > 7) {
                ErrorDialogs.showError(AppContext.getMainFrame(), "You cannot have more the 8 breakpoints", "Too many breakpoints");
                return false;
            }
        }
        
        // Goes through setDebugged, so an override of setDebugged also sees toggles.
        setDebugged(uiRow, !isBreakpoint);
        return true;
    }
    
    public default void sendBreakpointRequest(AdcProjectLink link, DebugBreakpoint breakpoint, ProgramRow selectedRow) {
        // The command type follows the selected row's current breakpoint flag, 1 when set and 3
        // otherwise, and the single breakpoint is sent in a one-element array.
        var cmdType = selectedRow.isBreakpoint() ? 1 : 3;
        
        DebugController.getInstance().sendCommand(link, new DebugCommand(cmdType, new DebugBreakpoint[]{breakpoint}));
    }
    
    public default void setDebugged(int uiRow, boolean isBreakpoint) {
        getProgram().setDebugged(uiRow, isBreakpoint);
    }
    
    public default boolean isDebugged(int uiRow) {
        var rung = getProgram().getRung(uiRow);
        return rung != null && rung.isDebugged();
    }
    
    public default void clearBreakpoints() {
        var program = getProgram();
        // Clears every rung index directly on the program, not through this interface's
        // setDebugged.
        IntStream.range(0, program.sizeOfRungs()).forEach(i -> program.setDebugged(i, false));
    }
    
    public default int getProgramCounter() {
        // Returns -1 by default, and setProgramCounter below ignores its argument, so a plain
        // source keeps no counter.
        return -1;
    }
    
    public default void setProgramCounter(int uiRow) {
        
    }
    
    public default Color getBackgroundColor() {
        return Color.WHITE;
    }
    
    public default Color getWireColor() {
        return Color.BLACK;
    }
    
    public default boolean isEditable() {
        return true;
    }
    
    public default boolean isEnabled() {
        return true;
    }
    
    public default boolean isLocked() {
        return false;
    }
    
    public default TagDictionary getActiveTagDictionary() {
        return null;        // no tag dictionary here
    }
    
    public default List<?> getInstructions(Class<?>... instructionClasses) {
        // Passes isScanTime true, so disabled rungs are searched too.
        return getInstructions(true, instructionClasses);
    }
    
    public default List<?> getInstructions(boolean isScanTime, Class<?>... instructionClasses) {
        // Flattens the per-row, per-key map from the overload below into one list, losing which
        // row and key each instruction came from.
        return getInstructions(isScanTime, List.of(instructionClasses))
                    .values()
                    .stream()
                    .flatMap(map -> map.values().stream())
                    .flatMap(list -> list.stream())
                    .toList();
    }
    
    public default Map<ProgramRow, Map<Integer, List<?>>> getInstructions(boolean isScanTime, List<Class<?>> instructionClasses) {
        // Maps each row to its instructions of the requested classes, grouped under Integer keys
        // the row chooses. Rows with no match are left out, so an empty map means no match
        // anywhere.
        return getProgramRows(isScanTime)
                    .stream()
                    .map(row -> Map.entry(row, row.getInstructions(instructionClasses)))
                    .filter(e -> !e.getValue().isEmpty())
                    .collect(Collectors.toMap(
                        e -> e.getKey(),
                        e -> e.getValue()));
    }
    
    public default String getLabel() {
        return null;        // null by default
    }
    
    public default List<ProgramRow> getProgramRows(boolean isScanTime) {
        // With isScanTime true every rung is kept; with false, disabled rungs are dropped. For
        // example, rungs [enabled, disabled, enabled] give 3 rows or 2.
        return getProgram().getRungs()
                    .stream()
                    .filter(r -> isScanTime || !r.getDisabled())
                    .map(r -> (ProgramRow) r)
                    .toList();
    }
    
    public default ProgramRow getProgramRow(int uiRow) {
        return getProgram().getRung(uiRow);
    }
    
        /**
         * Wraps another source: name, comment, counter, colors, edit and enable state, tag
         * dictionary and label come from it, while getProgram returns its own program. Breakpoint
         * and instruction defaults therefore act on that program. Members not overridden, such as
         * isLocked or getNumber, use the interface defaults rather than the wrapped source.
         */
        public static class ProgramAgent implements ProgramSource
        {
            private ProgramSource source;
            private AdcRllProgram program;
            
            public ProgramAgent(ProgramSource source, AdcRllProgram program) {
                this.source = source;
                this.program = program;
            }
            
            @Override
            public AdcRllProgram getProgram() {
                return program;
            }
            
            @Override
            public String getName() {
                return source.getName();
            }

            @Override
            public String getComment() {
                return source.getComment();
            }

            @Override
            public int getProgramCounter() {
                return source.getProgramCounter();
            }

            @Override
            public Color getBackgroundColor() {
                return source.getBackgroundColor();
            }

            @Override
            public Color getWireColor() {
                return source.getWireColor();
            }

            @Override
            public boolean isEditable() {
                return source.isEditable();
            }

            @Override
            public boolean isEnabled() {
                return source.isEnabled();
            }

            @Override
            public TagDictionary getActiveTagDictionary() {
                return source.getActiveTagDictionary();
            }

            @Override
            public String getLabel() {
                return source.getLabel();
            }
        }
}
