/*
 * Brings up the ladder editor: the request goes to the editor area as an EditorEvent on the
 * ViewEventBus.
 */
package com.renlalio.apps.pac.editor.ladder;

import com.renlalio.apps.pac.view.ViewEventBus;
import com.renlalio.apps.pac.view.event.EditorEvent;

public class LadderEditorAction {

    public void show() {
        ViewEventBus.post(new EditorEvent(null, EditorEvent.Mode.LADDER));
    }
}
