/*
 * Builds the PLC's Modbus table from a project's tags: one address range for every tag (or element
 * of a structure tag) that has a Modbus address, running over the addresses the project's Modbus
 * option counts for it. The ranges are kept in four lists by the width of the tag's element value,
 * 8, 16, 32 or 64 bits (string characters count as 8), each sorted by start address. build replaces
 * the lists of the previous build.
 */
package unnamed;

import com.renlalio.common.model.ftp.AddressRange;
import com.renlalio.common.model.tag.AdcModbusAddress;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagDefine;

import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class ModbusTableBuilder
{
    private static Vector<AddressRange> ranges8  = new Vector<>();
    private static Vector<AddressRange> ranges16 = new Vector<>();
    private static Vector<AddressRange> ranges32 = new Vector<>();
    private static Vector<AddressRange> ranges64 = new Vector<>();

    public static void build(AdcModbusAddress option, List<AdcTag> tags)
    {
        ranges8  = new Vector<>();
        ranges16 = new Vector<>();
        ranges32 = new Vector<>();
        ranges64 = new Vector<>();

        addTags(option, tags);

        for (Vector<AddressRange> ranges : List.of(ranges8, ranges16, ranges32, ranges64))
        {
            ranges.sort(Comparator.comparingInt(AddressRange::getStartAddress));
        }
    }

    private static void addTags(AdcModbusAddress option, List<AdcTag> tags)
    {
        for (AdcTag tag : tags)
        {
            if (tag.isStructure())
            {
                addTags(option, tag.getStructureElements());
            }
            else if (tag.getModbusStartAddr() != 0)
            {
                int start = tag.getModbusStartAddr();
                int end   = start + option.getNumAddresses(tag) - 1;

                rangesOf(tag.getDataType()).add(
                        new AddressRange(start, end, tag.getTagSystemId().getLongValue(), tag.getDataType()));
            }
        }
    }

    /**
     * The list for the width of the type's element value.
     */
    private static Vector<AddressRange> rangesOf(int dataType)
    {
        switch (AdcTagDefine.TagDataType.getEnum(dataType).getElementType().getElementBytes())
        {
            case 2:  return ranges16;
            case 4:  return ranges32;
            case 8:  return ranges64;
            default: return ranges8;
        }
    }

    public static Vector<AddressRange> getRanges8()
    {
        return ranges8;
    }

    public static Vector<AddressRange> getRanges16()
    {
        return ranges16;
    }

    public static Vector<AddressRange> getRanges32()
    {
        return ranges32;
    }

    public static Vector<AddressRange> getRanges64()
    {
        return ranges64;
    }
}
