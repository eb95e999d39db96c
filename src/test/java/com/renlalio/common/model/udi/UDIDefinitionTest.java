/*
 * Builds a user-defined instruction while a fresh project is the system project. It adds one
 * parameter tag and one local-scope tag to the definition's dictionary and checks that only the
 * non-local tag is assignable. It then clones the definition and checks that the clone has its own
 * program and its own copy of each tag, so renaming a copied tag leaves the original's name
 * unchanged. Finally it checks that the original does not count as recursive with its clone.
 */
package com.renlalio.common.model.udi;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.ParamTag;

class UDIDefinitionTest {

    @Test
    void udiGetsItsProgramAndParametersAndClonesApart() {
        AdcProject project = AdcProject.NewProject();
        // The system project is set before the definition is built, as every test here does.
        AdcSystem.setProject(project);
        UDIDefinition filter = new UDIDefinition("Filter", true);
        assertNotNull(filter.getProgram());

        ParamTag gain = new ParamTag();
        gain.setTagName("Gain");
        gain.setDataType(63);
        assertTrue(filter.getActiveTagDictionary().addTag(gain));
        assertTrue(filter.getAssignableParams().contains(gain));
        ParamTag local = new ParamTag();
        local.setTagName("Scratch");
        local.setDataType(43);
        local.setScope(ParamTag.Scope.LOCAL);
        filter.getActiveTagDictionary().addTag(local);
        assertFalse(filter.getAssignableParams().contains(local));

        UDIDefinition copy = filter.clone();
        assertEquals("Filter", copy.getName());
        assertNotSame(filter.getProgram(), copy.getProgram());
        // The tag is looked up as "gain" although it was named "Gain", and the result is cast and
        // used, so the lookup is expected to ignore case.
        ParamTag copiedGain = (ParamTag) copy.getActiveTagDictionary().getTag("gain");
        assertNotSame(gain, copiedGain);
        copiedGain.setTagName("Gain2");
        assertEquals("Gain", gain.getTagName());
        assertFalse(filter.isRecursive(copy));
    }
}
