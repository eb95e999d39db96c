/*
 * Checks a new AdcProject and its TagNameDictionary: the default tasks, case-insensitive lookup of
 * plain, array and structure tags, and undo and redo of a tag's rename, initial value and data
 * type. Each test first makes a fresh project the system project, takes its dictionary and enables
 * undo, so tag edits are recorded.
 */
package com.renlalio.common.model.project;

import static org.junit.jupiter.api.Assertions.*;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcArrayTag;
import com.renlalio.common.model.tag.AdcFloat32;
import com.renlalio.common.model.tag.AdcInteger;
import com.renlalio.common.model.tag.AdcTag;

import unnamed.TagNameDictionary;

class AdcProjectTest {

    private AdcProject project;
    private TagNameDictionary dictionary;

    @BeforeEach
    void newProject() {
        project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        dictionary = project.getTagnameDictionary();
        UndoManager.enable();
    }

    @Test
    void newProjectHoldsDefaultTasksAndFindsItsTagsByName() {
        // A new project starts with two tasks, the first of which has a single rung.
        assertEquals(2, project.getTasks().size());
        assertEquals(1, project.getTasks().get(0).getProgram().getRungs().size());
        assertTrue(project.isBitOfWordEnabled());
        assertNotEquals(0, project.getSyncId());

        AdcTag pump = new AdcTag("Pump", 43);
        AdcTag levels = new AdcTag("Levels", 2043, null, 0, false, 0, 4, 3);
        // Defines the structure Motor with a Speed member of type 63, so that M1 below can name
        // Motor as its structure.
        TaskLibraryTest.defineMotor(dictionary, 63);
        AdcTag m1 = new AdcTag("M1", 300, "Motor", false);

        assertTrue(dictionary.addTag(pump));
        assertTrue(dictionary.addTag(levels));
        assertTrue(dictionary.addTag(m1));
        // M1's elements are added as their own entries, so M1.Speed is found by name and counted
        // among the project's four tags.
        assertTrue(dictionary.addTags(m1.getStructureElements()));

        // Lookups ignore case: PUMP, levels and m1.speed all find the stored tags.
        assertSame(pump, dictionary.getTag("PUMP"));
        assertSame(levels, dictionary.getTag("levels"));
        assertEquals("M1.Speed", dictionary.getTag("m1.speed").getTagName());
        assertEquals(4, project.getTags().size());
        // getTags keeps the order in which the tags were added.
        assertEquals(project.getTags().stream().map(AdcTag::getTagName).collect(Collectors.toList()),
                java.util.List.of("Pump", "Levels", "M1", "M1.Speed"));
        assertSame(pump, project.findTagBySysId(pump.getSystemId()));
    }

    @Test
    void tagEditsAreUndoneAndRedone() {
        AdcTag valve = new AdcTag("Valve", 43, null, 0, false, 0);
        dictionary.addTag(valve);
        // Setting 12 first gives the later value edit a value to return to on undo.
        valve.setInitValue(new AdcInteger(43, 12));

        // A rename re-keys the dictionary, so the old name no longer finds the tag.
        valve.setTagName("Valve2");
        assertSame(valve, dictionary.getTag("Valve2"));
        assertNull(dictionary.getTag("Valve"));
        UndoManager.undo();
        assertEquals("Valve", valve.getTagName());
        assertSame(valve, dictionary.getTag("Valve"));
        UndoManager.redo();
        assertEquals("Valve2", valve.getTagName());

        valve.setInitValue(new AdcInteger(43, 30));
        UndoManager.undo();
        assertEquals(12, valve.getInitValue().intValue());
        UndoManager.redo();
        assertEquals(30, valve.getInitValue().intValue());

        // The system ID is kept so the test can check that undoing the type change brings back the
        // same ID and dictionary entry.
        String intId = valve.getSystemId();
        valve.setDataType(63);
        assertEquals(63, valve.getDataType());
        // Changing to type 63 replaces the integer initial value with an AdcFloat32.
        assertInstanceOf(AdcFloat32.class, valve.getInitValue());
        UndoManager.undo();
        assertEquals(43, valve.getDataType());
        assertEquals(intId, valve.getSystemId());
        assertSame(valve, dictionary.getTagBySysId(intId));
        UndoManager.redo();
        assertEquals(63, valve.getDataType());
    }

    @Test
    void anInputTagTakesTheRequestedType() {
        // In1 starts as type 11; the test checks that setDataType(43) takes effect on it.
        AdcTag input = new AdcTag("In1", 11, null, 0, false, 0);
        dictionary.addTag(input);
        input.setDataType(43);
        assertEquals(43, input.getDataType());
    }
}
