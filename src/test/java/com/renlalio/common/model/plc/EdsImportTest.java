/*
 * Writes small EDS texts to a temporary file, reads each into an EthernetIPDeviceTemplate, and
 * checks its error list and the ConnectionStore built from it. Every text is the identity part (a
 * [File] and a [Device] section) followed by parameters, an enum, a group, two assemblies and one
 * connection. The tests vary one piece at a time. They show that bad parameter and group lines are
 * reported with their line numbers while the rest of the file is still read, and that a missing
 * identity key stops the import.
 */
package com.renlalio.common.model.plc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EdsImportTest {

    @TempDir
    Path dir;

    private static final String IDENTITY = String.join("\n",
            "$ test device",
            "[File]",
            "    DescText = \"Test adapter\";",
            "    Revision = 1.1;",
            "[Device]",
            "    VendCode = 1;",
            "    VendName = \"Acme\";",
            "    ProdType = 0x0C;",
            "    ProdTypeStr = \"Communications Adapter\";",
            "    ProdCode = 5;",
            "    MajRev = 2;",
            "    MinRev = 3;",
            "    ProdName = \"Test IO\";",
            "    Catalog = \"T-100\";",
            "");

    /**
     * Param1 is a 4-byte RPI with minimum 2000, maximum 1000000 and default 10000. Param2 is a
     * 1-byte Mode whose values are named by Enum2. Param4 is a 2-byte Speed from 0 to 0x0FFF,
     * default 0x0010. Assem100 (size 3) holds 16 bits of Param4 then 8 of Param2, and Assem150
     * (size 2) holds only Param4. Connection1 uses Param1 as the RPI both ways, with size 2 to
     * Assem150 and no size to Assem100.
     */
    private static final String REST = String.join("\n",
            "[Params]",
            "    Param1 =",
            "        0,,,              $ reserved, path size, path",
            "        0x0000, 0xC8, 4,  $ descriptor, UDINT, size",
            "        \"RPI\", \"us\", \"\",",
            "        2000, 1000000, 10000,",
            "        ,,,,,,,,;",
            "    Param2 = 0,,,0x0000,0xC6,1,\"Mode\",\"\",\"\",0,1,0,,,,,,,,;",
            "    Param4 = 0,,,0x0000,0xC7,2,\"Speed\",\"\",\"\",0,0x0FFF,0x0010,,,,,,,,;",
            "    Enum2 = 0,\"Off\",1,\"On\";",
            "[Groups]",
            "    Group1 = \"Setup\", 2, 1, 2;",
            "[Assembly]",
            "    Assem100 = \"Input\",,3,0x0000,,,16,Param4,8,Param2;",
            "    Assem150 = \"Output\",,2,0x0000,,,16,Param4;",
            "[Connection Manager]",
            "    Connection1 =",
            "        0x04010002, 0x00444405,",
            "        Param1, 2, Assem150,",
            "        Param1, , Assem100,",
            "        ,,,,",
            "        \"Exclusive Owner\", \"\",",
            "        \"20 04 24 97 2C 96 2C 64\";",
            "");

    /**
     * Each call overwrites device.eds in the per-test directory and parses it through the
     * constructor.
     */
    private EthernetIPDeviceTemplate read(String text) throws Exception {
        Path eds = dir.resolve("device.eds");
        Files.writeString(eds, text);
        return new EthernetIPDeviceTemplate(eds.toString());
    }

    @Test
    void smallEdsFileGivesIdentityParametersAssembliesAndConnection() throws Exception {
        EthernetIPDeviceTemplate t = read(IDENTITY + REST);
        assertEquals(List.of(), t.getErrors());

        EthernetIPDeviceTemplate.ConnectionStore store = t.getConnectionStore();
        assertEquals("Acme", store.getVendorName());
        assertEquals("Test IO", store.getName());
        assertEquals("T-100", store.getPartNumber());
        // The key joins VendCode 1, ProdType 0x0C as 12, ProdCode 5 and MajRev 2 with underscores.
        assertEquals("1_12_5_2", store.getUniqueDeviceKey());
        assertEquals("Communications Adapter", store.getProductTypeOfficial());
        // The archive name adds the [File] Revision 1.1 and the .eds extension to that key.
        assertEquals("1_12_5_2_1.1.eds", store.getEdsArchiveFileName());
        assertEquals("Setup", store.getParamGroups().get(1).getName());
        assertEquals(List.of(1, 2), store.getParamGroups().get(1).getParams());
        // The group under key -1 counts 3, the number of Param entries in REST.
        assertEquals(3, store.getParamGroups().get(-1).getParamCount());

        assertEquals(1, store.getConnections().size());
        EthernetIPDeviceTemplate.Connection c = store.getConnections().get(0);
        assertEquals("Exclusive Owner", c.getName());
        assertEquals(AdcEthernetIPMessage.ApplicationType.EXCLUSIVE_OWNER, c.getApplicationType());
        assertTrue(c.isOTStatusHeaderIncluded() && c.isTOUnicast());
        // the RPI is parameter 1's range, read as an unsigned 32-bit number
        assertEquals(10000L, c.getOTRpi().getInit());
        assertEquals(2000L, c.getOTRpi().getMin());
        // The O->T size 2 is the one written in Connection1.
        assertEquals(2, c.getOTSize().getInit());
        // no T->O size given: the assembly's declared size
        assertEquals(3, c.getTOSize().getInit());
        assertTrue(c.isTOSizeFromFormat());
        assertEquals(4, c.getClassValue());
        assertEquals(151, c.getConfigInstance());
        assertEquals(150, c.getOTConnectionPoint());
        assertEquals(100, c.getTOConnectionPoint());

        // the input assembly's members: a 16-bit parameter shown in hex, then the enum parameter
        List<EthernetIPDeviceTemplate.ParameterBounds> in = c.getTOBitsParamPairs();
        assertEquals(2, in.size());
        assertEquals("Speed", in.get(0).getParameter().getName());
        assertEquals(16, in.get(0).getSize());
        // Param4's range prints as default(min, max) in hex: 0x0010 as 0x10, 0 as 0x0, and 0x0FFF
        // as 0xFFF.
        assertEquals("0x10(0x0, 0xFFF)", in.get(0).getParameter().getValue().toString());
        EthernetIPDeviceTemplate.Range mode = in.get(1).getParameter().getValue();
        // Value 1 of Mode shows as On, taken from Enum2.
        assertEquals("On", mode.getDisplayValue(1, null));
        assertTrue(mode.isEnumConstrained());
        // The output side lists Assem150's single member, Param4.
        assertEquals("Speed", c.getOTBitsParamPairs().get(0).getParameter().getName());
    }

    @Test
    void badLinesAreListedWithTheirLineNumbers() throws Exception {
        // Two faults are injected: Param3, of data type 0xC5, just before [Groups], and Group1
        // naming parameter 7, which no Param defines.
        String text = IDENTITY + REST.replace("[Groups]",
                "    Param3 = 0,,,0x0000,0xC5,8,\"Big\",\"\",\"\",0,0,0,,,,,,,,;\n[Groups]")
                .replace("Group1 = \"Setup\", 2, 1, 2;", "Group1 = \"Setup\", 2, 1, 7;");
        EthernetIPDeviceTemplate t = read(text);
        // split and indexOf count from zero, so adding 1 gives the line number the errors use. The
        // group line is two lines further, past the [Groups] header.
        int paramLine = List.of(text.split("\n")).indexOf(
                "    Param3 = 0,,,0x0000,0xC5,8,\"Big\",\"\",\"\",0,0,0,,,,,,,,;") + 1;
        assertEquals(List.of(
                "Line " + paramLine + ": Param3: Data type 0xC5 (Signed 64-Bit Integer) is not supported",
                "Line " + (paramLine + 2) + ": Group1: Parameter group references non-existent ID: 7"),
                t.getErrors());
        // the rest of the file is still read
        assertEquals(1, t.getConnectionStore().getConnections().size());
        // Group1, with its bad reference, is not stored at all.
        assertNull(t.getConnectionStore().getParamGroups().get(1));
    }

    @Test
    void aGroupWithOnlyANameIsListedAndTheRestIsRead() throws Exception {
        // Group2 sits after Group1, with a name but no parameter list, and it is the only error.
        EthernetIPDeviceTemplate t = read(IDENTITY + REST.replace("[Assembly]", "    Group2 = \"Empty\";\n[Assembly]"));
        assertEquals(1, t.getErrors().size());
        assertTrue(t.getErrors().get(0).endsWith("Group2: Parameter group parameter list is missing or empty"));
        assertEquals(1, t.getConnectionStore().getConnections().size());
    }

    @Test
    void missingIdentityStopsTheImport() throws Exception {
        EthernetIPDeviceTemplate t = read(IDENTITY.replace("    VendName = \"Acme\";\n", "") + REST);
        // reported at the line where the identity read stopped, the [Params] header
        assertEquals(List.of("Line 14: VendName is missing"), t.getErrors());
        // With the identity incomplete, no connection is read.
        assertTrue(t.getConnectionStore().getConnections().isEmpty());
    }
}
