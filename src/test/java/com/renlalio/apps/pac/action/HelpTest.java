package com.renlalio.apps.pac.action;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.DialogAnswers.find;

import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.renlalio.apps.pac.desktop.htmleditor.WhatsNewDialog;
import com.renlalio.common.model.instruction.AdcInst_CPY;
import com.renlalio.common.model.instruction.AdcInst_DL;

import unnamed.HelpManager;

/**
 * The help: What's New shows the help page at its topic, and Instruction Help finds the topic of
 * the selected instruction. Runs under Xvfb from the project folder, where data/help lies.
 */
class HelpTest {

    @Test
    void whatsNewShowsItsPage() throws Exception {
        AtomicReference<WhatsNewDialog> dialog = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> dialog.set(WhatsNewDialog.getInstance()));
        assertTrue(dialog.get().isBrowserAvailable());
        JEditorPane view = find(dialog.get().getContentPane(), JEditorPane.class);
        assertNotNull(view, "the stand-in HTML view is in the dialog");
        URL page = null;
        for (int i = 0; i < 50 && page == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> { });
            page = view.getPage();
        }
        assertNotNull(page, "the page is loaded");
        assertTrue(page.getPath().endsWith("/data/help/help.htm"), page.toString());
        assertEquals("cshid=" + HelpManager.getHelpId("WHATSNEW"), page.getRef());
        SwingUtilities.invokeAndWait(WhatsNewDialog::disposeInstance);
    }

    @Test
    void instructionHelpTopic() {
        // by class name after the first underscore, unless the instruction names its own topic
        assertEquals("CPY", HelpInstructionAction.getInstructionHelpTopic(new AdcInst_CPY()));
        assertEquals("DELTA_CONTACT", HelpInstructionAction.getInstructionHelpTopic(new AdcInst_DL()));
    }
}
