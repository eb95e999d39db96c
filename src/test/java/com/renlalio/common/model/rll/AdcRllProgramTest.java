/*
 * Writes a four-rung program to a Java object stream, reads it back, and checks that the rung ids,
 * the end rung and the count of monitored rungs all survive the round trip. The helper builds
 * rungs that each hold a single control element, so the sub type alone decides how a rung is
 * numbered.
 */
package com.renlalio.common.model.rll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class AdcRllProgramTest {

    private static AdcRllRung wire(int subType) {
        return new AdcRllRung(List.of(new AdcRllElement(AdcRllElement.CONTROL, subType, null)), false);
    }

    @Test
    void aProgramReadBackKeepsItsRungNumbersAndEndRung() throws Exception {
        // The rungs are a connector, a branch-up, a connector and an empty rung. They are expected
        // to number 1, 1.1, 2 and 3, so the branch-up rung takes a sub-number of the rung before
        // it, and the empty last rung is the end rung.
        DefaultProgramFactory program = new DefaultProgramFactory(List.of(wire(AdcRllElement.CONNECTOR),
            wire(AdcRllElement.BRANCH_UP), wire(AdcRllElement.CONNECTOR), new AdcRllRung()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(program);
        }
        DefaultProgramFactory read;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            read = (DefaultProgramFactory) in.readObject();
        }

        assertEquals(List.of("1", "1.1", "2", "3"), read.getRungs().stream().map(AdcRllRung::getRungId).toList());
        assertTrue(read.getRung(3).isEndRung());
        // Three monitored rungs out of four: one fewer than the list size, with the end rung at
        // index 3 the one left out.
        assertEquals(3, read.getNumMonitoredRungs());
    }
}
