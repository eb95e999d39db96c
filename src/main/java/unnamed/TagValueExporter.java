/*
 * Exports the current non-zero values of a set of tags to one binary file. generate picks the
 * target file, and collectEntries walks the tags. It drops module-bound tags whose module is
 * absent or cannot hold the tag's type, and asks entriesOf to flatten each value, recursing
 * through array elements, into TagValueEntry records that are then sorted. The file holds an int
 * count followed by each entry's long system id and a type-dependent payload. When no entry
 * survives, nothing is written, but the file is still opened and added to the output files.
 */
package unnamed;

import com.renlalio.common.model.ftp.TagValueEntry;
import com.renlalio.common.model.plc.AdcModule;
import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcArray;
import com.renlalio.common.model.tag.AdcFloat32;
import com.renlalio.common.model.tag.AdcString;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagDefine;

import java.io.DataOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.Vector;

public class TagValueExporter extends ExportTask
{
    /**
     * Both fields are set only by the four-argument constructor. With the no-argument constructor
     * tags stays null, which collectEntries treats as having no tags.
     */
    private Vector<AdcTag> tags = null;
    private AdcPlc plc = null;


    public TagValueExporter()
    {
    }

    public TagValueExporter(String task_id, File save_path, Vector<AdcTag> tags, AdcPlc plc_config)
    {
        super(task_id, save_path);
        this.tags = tags;
        this.plc = plc_config;
    }

    @Override
    public Vector<File> generate()
    {
        // Falls back to the default directory when no save directory was given; the file name
        // comes from the base class either way.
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
        // collect tag values
        //
        Vector<TagValueEntry> values = collectEntries(tags, plc);

        //
        // write file
        //
        try (DataOutputStream out = openStream(save_name))
        {
            // With zero entries not even the count is written, so an empty export is a zero-length
            // file rather than a file holding a zero count.
            int total = values.size();

            if (total > 0)
            {
                writeCount(out, total);
                writeEntries(out, values);
            }

            addOutputFile(save_name);

            return getOutputFiles();
        }
        catch (Exception e)
        {
            // IO errors from opening, writing or closing the stream reach here. They are logged
            // and reported to the caller as null.
            ErrorLogger.log(e);

            return null;
        }
    }

    /**
     * Build sorted list of non-zero entries for the given tags. Tags bound to a
     * module are skipped when the module is missing or doesn't support the tag's data type.
     */
    private Vector<TagValueEntry> collectEntries(
            Vector<AdcTag> tags, AdcPlc plc
    )
    {
        Vector<TagValueEntry> values = new Vector<>();

        if (tags != null)
        {
            for (int i = 0; i < tags.size(); i++)
            {
                // The elements are declared as AdcTag, so the instanceof test mainly filters out
                // null entries in the vector.
                AdcAbstractTag tag = tags.get(i);

                if (tag instanceof AdcTag)
                {
                    // A null value means the tag has nothing to export.
                    Object value = DataTypeCheck.getTagValue((AdcTag) tag);

                    if (value != null)
                    {
                        long tag_id = ((AdcTag) tag).getTagSystemId().getLongValue();

                        // A zero system id is skipped, so only tags with an assigned id reach the
                        // file.
                        if (tag_id != 0)
                        {
                            if (DataTypeCheck.isModuleTag((AdcTag) tag))
                            {
                                // skip the tag if its module is missing or doesn't support the tag's data type
                                int[] location = SystemIdDecoder.toLocation(tag_id);

                                // The first three decoded location fields select the module. plc
                                // must be non-null whenever a module-bound tag is present.
                                AdcModule module = plc.getAdminModule(location[0], location[1], location[2]);

                                if (module == null ||
                                		
                                    ModuleTypeMatcher.supportsType(
                                    		AdcTagDefine.TagDataType.
                                        getEnumBySysId(tag_id).getTypeNumber(),
                                        module) == false
                                   )
                                {
                                    continue;
                                }
                            }

                            // -1 means no declared string size, so a top-level string is sized
                            // from its own character count.
                            Vector<TagValueEntry> value_elements = entriesOf(tag_id, value, -1);

                            if (value_elements != null)
                                values.addAll(value_elements);
                        }
                    }
                }
            }
        }

        //
        // sort the vector
        //
        Collections.sort(values);

        // The list is sorted by TagValueEntry's natural ordering before returning, so the file
        // order does not depend on the order of the input tags.
        return values;
    }


    /**
     * Turns one value into zero or more entries. Bytes, ints and floats give one entry unless they
     * are zero. Strings give one fixed-size byte block. Arrays recurse over every element with a
     * derived element id. Returns null instead of an empty vector, and both callers check for
     * that.
     */
    private Vector<TagValueEntry> entriesOf(
        final long tag_id,
        final Object value,
              int  defined_string_size
    )
    {
        Vector<TagValueEntry> elements = new Vector<>();

        if (value instanceof java.lang.Byte)
        {
            byte bvalue = ((Byte) value).byteValue();

            if (bvalue != 0)
                elements.add(new TagValueEntry(tag_id, bvalue));
        }
        else if (value instanceof java.lang.Integer)
        {
            int ivalue = ((Integer) value).intValue();

            if (ivalue != 0)
                elements.add(new TagValueEntry(tag_id, ivalue));
        }
        else if (value instanceof com.renlalio.common.model.tag.AdcFloat32)			// 32-bit floating point
        {
            // The float is stored as its raw 32-bit pattern via intBits. Float.compareTo treats
            // -0.0 and NaN as different from 0, so those values are still exported.
            if (((AdcFloat32) value).getValue().compareTo(Float.valueOf(0)) != 0)
                elements.add(new TagValueEntry(tag_id, ((AdcFloat32) value).intBits()));
        }
        else if (value instanceof AdcString)			// String
        {
            //
            // get defined size of the string
            //
            int size = 0;

            // A declared size passed in from an enclosing array wins over the string's own
            // character count.
            if (defined_string_size > 0)
                size = defined_string_size;
            else
                size = ((AdcString) value).getNumChars();

            if (size > 0)
            {
                //
                // get characters of the string
                //
                String str_value = ((AdcString) value).getValue();

                if (str_value != null)
                {
                    byte[] buffer = str_value.getBytes();
                    int len = buffer.length;

                    if (len > 0)
                    {
                        if (len > size)
                            len = size;

                        // getBytes uses the platform default charset. The first len bytes go into
                        // a zero-filled buffer of exactly size bytes, so with size 8, "AB" yields
                        // 2 bytes plus 6 zero bytes, and a 10-character value is cut to 8.
                        byte[] target = new byte[size];

                        for (int i = 0; i < len; i++)
                            target[i] = buffer[i];

                        elements.add(new TagValueEntry(tag_id, target));
                    }
                }
            }
        }
        else if (value instanceof AdcArray)
        {
            ((AdcArray) value).apply(
            	(idxTypes, indexes) ->
                {
                    // Each element is normalized and fed back into entriesOf with a per-element id
                    // from IdCodec. The array's element size becomes the declared string size, so
                    // string elements all get the same width.
                    AdcArray array = (AdcArray) value;

                    Object element_value = DataTypeCheck.normalizeValue(array.getElementValue(indexes));

                    if (element_value != null)
                    {
                        Vector<TagValueEntry> result = entriesOf(
                                IdCodec.elementId(tag_id, indexes),
                                element_value, array.elementSize());

                        if (result != null)
                            elements.addAll(result);
                    }
                }
            );
        }

        return elements.isEmpty() ? null : elements;
    }


    /**
     * Writes the leading entry count. An IO failure is rethrown unchecked, so generate reports
     * no output.
     */
    private void writeCount(DataOutputStream out, int size)
    {
        try
        {
            out.writeInt(size);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }


    /**
     * Each entry is its long system id followed by a payload chosen by type: 0 writes a 4-byte
     * int, 1 writes one byte holding the int value's low 8 bits, and 2 writes the raw byte block.
     * Any other type writes the id alone. The first write failure is rethrown unchecked, so
     * generate reports no output.
     */
    private void writeEntries(DataOutputStream out, Vector<TagValueEntry> values)
    {
        for (int i = 0; i < values.size(); i++)
        {
            TagValueEntry value = values.get(i);

            int type = value.getType();

            try
            {
                out.writeLong(value.getSystemId());

                switch (type)
                {
                    case 0:
                    {
                        out.writeInt(value.getIntValue());
                        break;
                    }

                    case 1:
                    {
                        out.write((byte) value.getIntValue());
                        break;
                    }

                    case 2:
                    {
                        byte[] buffer = value.getBytes();
                        out.write(buffer, 0, buffer.length);
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
    }


}
