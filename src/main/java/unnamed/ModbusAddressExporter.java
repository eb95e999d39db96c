/*
 * Builds a binary table of Modbus address ranges for a project. generate has ModbusTableBuilder
 * fill its four range lists, one per width group, and mergeRanges collapses each list into fewer
 * ranges. The group sizes are cached in addressCounts before writing. The file holds a short group
 * count of 4, then four short range counts, then every range as short start, short length and long
 * system id, in 8, 16, 32, 64 group order. writeHeader reads addressCounts, so it relies on
 * generate filling it first.
 */
package unnamed;

import com.renlalio.common.model.ftp.AddressRange;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.tag.AdcModbusAddress;

import java.io.DataOutputStream;
import java.io.File;
import java.util.Vector;

public class ModbusAddressExporter extends ExportTask
{
    private AdcProject project = null;

    /**
     * Range counts for the 8, 16, 32 and 64 groups at indexes 0 to 3. Sizes are narrowed to short,
     * so a count above 32767 wraps.
     */
    private short[] addressCounts = new short[4];


    public ModbusAddressExporter(String task_id, File save_path, AdcProject project)
    {
        super(task_id, save_path);

        this.project = project;
    }


    @Override
    public Vector<File> generate()
    {
        File path = getSaveDirectory();
        File save_name;

        if (path == null)
        {
            save_name = new File(getDefaultDirectory(), getFileName());
        }
        else
        {
            save_name = new File(path, getFileName());
        }

        //
        // build Modbus table
        //
        ModbusTableBuilder.build(project.getModbusAddrOption(), project.getTags());

        //
        // merge table elements (offset & length)
        //
        Vector<AddressRange>
        ads_8  = mergeRanges(ModbusTableBuilder.getRanges8());
        Vector<AddressRange>
        ads_16 = mergeRanges(ModbusTableBuilder.getRanges16());
        Vector<AddressRange>
        ads_32 = mergeRanges(ModbusTableBuilder.getRanges32());
        Vector<AddressRange>
        ads_64 = mergeRanges(ModbusTableBuilder.getRanges64());

        addressCounts[0] = (short) ads_8.size();
        addressCounts[1] = (short) ads_16.size();
        addressCounts[2] = (short) ads_32.size();
        addressCounts[3] = (short) ads_64.size();

        //
        // write file
        //
        try (DataOutputStream out = openStream(save_name))
        {
            // Groups are written in the same order as addressCounts, so each header count matches
            // the ranges that follow it.
            writeHeader(out);
            writeRanges(out, ads_8);
            writeRanges(out, ads_16);
            writeRanges(out, ads_32);
            writeRanges(out, ads_64);

            addOutputFile(save_name);
        }
        catch (Exception e)
        {
            // The failure is only logged, and the output list is still returned. If the failure
            // happened before addOutputFile, that list does not include this file.
            ErrorLogger.log(e);
        }

        return getOutputFiles();
    }


    /**
     * Joins a run of consecutive elements into one range when each next element is on the same
     * base, in the next slot, and starts right after the previous end address. The previous
     * element's data type must also have a non-zero address size. A merged range keeps the first
     * element's start and system id and sums the lengths. Example: [10..13] in slot 2 then
     * [14..15] in slot 3 on one base gives start 10, length 4+2=6.
     */
    private Vector<AddressRange> mergeRanges(Vector<AddressRange> elements)
    {
        Vector<AddressRange> merged = new Vector<>();

        if (elements == null)
        {
            return merged;
        }

        int i;
        int total_elements = elements.size();

        if (total_elements <= 0)
        {
            return merged;
        }

        AddressRange element_1;
        AddressRange element_2 = null;

        element_1 = elements.firstElement();

        AddressRange tmp = element_1;

        AdcModbusAddress        option;
        option = project.getModbusAddrOption();

        int required_tags = 1;
        int tag_size;
        int data_type;

        data_type = tmp.getDataType();
        tag_size  = option.getAddressSize(data_type);

        i = 0;
        int nelems = tmp.getEndAddress() - tmp.getStartAddress() + 1;

        // The loop runs one step past the last index, and that extra pass (the else branch)
        // flushes the run that is still open.
        for (int i2 = 1; i2 <= total_elements; i2++)
        {
            if (i2 < total_elements)
            {
                element_2 = elements.get(i2);

                int bound = tmp.getEndAddress();
                int first = element_2.getStartAddress();

                int base_board_1  = IdCodec.getBase(tmp.getSystemId());
                int base_board_2  = IdCodec.getBase(element_2.getSystemId());
                int slot_board_1  = IdCodec.getSlot(tmp.getSystemId());
                int slot_board_2  = IdCodec.getSlot(element_2.getSystemId());

                // Because of short-circuit evaluation, tag_size and data_type are reassigned
                // inside this condition only when the base and slot tests pass.
                if ((base_board_2 == base_board_1) &&
                        (slot_board_2 == slot_board_1 + 1) &&	            // same base & next slot
                        ((tag_size = option.getAddressSize((data_type = tmp.getDataType()))) != 0) &&
                        (first == bound + 1)                                // contiguous addresses
                   )
                {
                    tmp       = element_2;
                    nelems   += (tmp.getEndAddress() - tmp.getStartAddress() + 1);

                    required_tags++;

                    continue;
                }

                // The run ends here. It is emitted, and a new run starts at element_2.
                if (required_tags > 1)
                {
                    merged.add(makeRange(element_1, nelems));
                }
                else if (tag_size > 0)
                {
                    merged.add(makeRange(element_1, element_1.getEndAddress() - element_1.getStartAddress() + 1));
                }
                else
                {
                    merged.add(makeRange(element_1, element_1.getEndAddress() - element_1.getStartAddress() + 1));
                }

                element_1 = element_2;
                tmp       = element_1;
                nelems    = tmp.getEndAddress() - tmp.getStartAddress() + 1;

                required_tags = 1;
            }
            else
            {
                if (required_tags > 1)
                {
                    merged.add(makeRange(element_1, nelems));
                }
                else if (tag_size > 0)
                {
                    merged.add(makeRange(element_1, element_1.getEndAddress() - element_1.getStartAddress() + 1));
                }
                else
                {
                    merged.add(makeRange(element_1, element_1.getEndAddress() - element_1.getStartAddress() + 1));
                }
            }
        }

        return merged;
    }


    /**
     * Only start address, length and system id are set on the new range; they come from the run's
     * first element plus the given length.
     */
    private AddressRange makeRange(AddressRange reference, int size)
    {
        AddressRange range = new AddressRange();

        range.setStartAddress(reference.getStartAddress());
        range.setLength(size);
        range.setSystemId(reference.getSystemId());

        return range;
    }


    /**
     * The leading short 4 is the number of groups that follow. A failure ends the write and is
     * passed on to the caller.
     */
    private void writeHeader(DataOutputStream out)
    {
        try
        {
            out.writeShort(4);

            for (int i = 0; i < 4; i++)
            {
                out.writeShort(addressCounts[i]);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }


    private void writeRanges(DataOutputStream out, Vector<AddressRange> ranges)
    {
        for (int i = 0; i < ranges.size(); i++)
        {
            AddressRange range = ranges.get(i);

            try
            {
                // writeShort keeps only the low 16 bits of start and length. A failing range ends
                // the write and is passed on to the caller.
                out.writeShort(range.getStartAddress());
                out.writeShort(range.getLength());
                out.writeLong(range.getSystemId());
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
    }


}
