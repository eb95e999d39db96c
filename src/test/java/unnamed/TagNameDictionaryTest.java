/*
 * Checks the project's tag name dictionary: a name that differs from a taken one only in case is
 * refused, adding and removing tags changes the project's tag count, array element and row tags
 * are picked by indexes counted from 1 or by an index tag's value, a bit-of-word tag reads one bit
 * of its word, and a tag is found by its I/O address. Each test starts on a new project made
 * current.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcArrayTag;
import com.renlalio.common.model.tag.AdcBitOfWordTag;
import com.renlalio.common.model.tag.AdcInteger;
import com.renlalio.common.model.tag.AdcTag;

class TagNameDictionaryTest {

    private AdcProject project;
    private TagNameDictionary dictionary;

    @BeforeEach
    void newProject() {
        project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        dictionary = project.getTagnameDictionary();
    }

    @Test
    void takenNameKeepsTheFirstTagAndLeavesTheProjectAlone() {
        AdcTag first = new AdcTag("Pump1", 43);
        AdcTag second = new AdcTag("PUMP1", 63);
        assertTrue(dictionary.addTag(first));
        assertFalse(dictionary.addTag(second));
        // The batch fails because "pump1" matches Pump1 apart from case.
        assertFalse(dictionary.addTags(List.of(new AdcTag("Other", 43), new AdcTag("pump1", 43))));
        assertSame(first, dictionary.getTag("pump1"));
        assertEquals(2, project.getTags().size());
        // put refuses a key that differs from the tag's own name.
        assertThrows(IllegalArgumentException.class, () -> dictionary.put("Wrong", new AdcTag("Right", 43)));

        assertTrue(dictionary.removeTag(first));
        assertNull(dictionary.getTag("Pump1"));
        assertEquals(1, project.getTags().size());
        // Once Pump1 is removed, the name is free again for PUMP1.
        assertTrue(dictionary.addTag(second));
    }

    @Test
    void arrayTagAddressesItsElementsAndRows() {
        AdcTag levels = new AdcTag("Levels", 2043, null, 0, false, 0, 4, 3);
        dictionary.addTag(levels);
        // Indexes count from 1: the value set at (2, 3) is read back at (2, 3), and that element
        // has data type 43 while the array tag has 2043.
        levels.setInitValue(new AdcInteger(43, 77), 2, 3);

        AdcArrayTag element = new AdcArrayTag(levels, 2, 3);
        assertEquals(77, element.getInitValue().intValue());
        assertEquals(43, element.getDataType());
        // A single index on a two-dimensional array gives a row, of rank 1.
        AdcArrayTag row = new AdcArrayTag(levels, 3);
        assertEquals(1, row.getRank());

        AdcTag list = new AdcTag("List", 1043, null, 0, false, 0, 5);
        dictionary.addTag(list);
        assertFalse(new AdcArrayTag(list, 5).isDeleted());
        // For five elements, index 5 is valid, while 7 and 0 lie outside and give an element tag
        // marked deleted.
        assertTrue(new AdcArrayTag(list, 7).isDeleted());
        assertTrue(new AdcArrayTag(list, 0).isDeleted());

        // an index tag picks the element from its current value
        AdcTag index = new AdcTag("Index", 43);
        dictionary.addTag(index);
        index.setCurnValue(new AdcInteger(43, 2));
        new AdcArrayTag(list, 2).setCurnValue(new AdcInteger(43, 55));
        assertEquals(55, new AdcArrayTag(list, index).getCurnValue().intValue());
    }

    @Test
    void bitOfWordTagReadsOneBitOfItsWord() {
        AdcTag word = new AdcTag("Word", 43);
        dictionary.addTag(word);
        AdcBitOfWordTag bit = new AdcBitOfWordTag(word, 3);
        // The name is the word's name, the project's bit-of-word token, then the bit number.
        assertEquals("Word" + project.getBitOfWordToken() + "3", bit.getTagName());
        word.setCurnValue(new AdcInteger(43, 8));
        // 8 has bit 3 set and 7 (binary 111) does not, so bit 3 reads 1 and then 0.
        assertEquals(1, bit.getCurnValue().intValue());
        word.setCurnValue(new AdcInteger(43, 7));
        assertEquals(0, bit.getCurnValue().intValue());
    }

    @Test
    void tagGivenAnIoAddressIsFoundByIt() {
        AdcTag lamp = new AdcTag("Lamp", 43);
        dictionary.addTag(lamp);
        lamp.setIOAddress("Y7");
        assertSame(lamp, dictionary.getTagByIoAddress("Y7"));
    }
}
