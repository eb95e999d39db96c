/*
 * The program source whose editor frame was selected last, as the Open Editor action finds it.
 */
package com.renlalio.apps.pac.editor.ladder;

import com.renlalio.common.model.project.ProgramSource;

public class EditorSelection {

    private static EditorSelection current;

    private final ProgramSource programSource;

    public EditorSelection(ProgramSource programSource) {
        this.programSource = programSource;
    }

    public static EditorSelection getCurrent() {
        return current;
    }

    public static void setCurrent(EditorSelection selection) {
        current = selection;
    }

    public ProgramSource getProgramSource() {
        return programSource;
    }
}
