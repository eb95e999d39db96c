/*
 * Builds the id list that a timed monitor sends to read tag values. It works on a private copy of
 * the tag list and is rebuilt each time canRun is called. Mode 0 keeps plain tags with a non-zero
 * system id, one id each. Mode 1 keeps array tags as triples of array id, row index and column
 * index. Entry i of monitoredTags matches entry i (or triple i) of tagIds, and reply decoding
 * relies on that order. release drops all of this data, after which canRun returns false.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcArrayTag;
import com.renlalio.common.model.tag.AdcConstTag;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagList;

public class TagMonitor
	extends TimedDataMonitor
{
    /**
     * 0 selects plain tags and 1 selects array tags. Any other value makes canRun return false.
     */
    private int mode;
    private AdcTagList tagList;
    private int activeCount;
    /**
     * Holds activeCount ids in mode 0 and activeCount * 3 ids in mode 1.
     */
    private long tagIds[];
    /**
     * Holds the TagUtil type of each active tag, in the same order as monitoredTags.
     */
    private int tagOffsets[];
	private AdcTagList monitoredTags;
	
    public TagMonitor()
    {
    }

    public TagMonitor(Connection connection, Object payload, MonitorHost listener, AdcTagList tagList)
    {
    	this(connection, payload, listener, 0, tagList);
    }
    
    public TagMonitor(Connection connection, Object payload, MonitorHost listener, int mode, AdcTagList tagList)
    {
        super(connection, payload, listener, "Tag Monitor");

        this.mode = mode;
        // Cloned so later changes to the caller's list do not change the monitored set. A null
        // list throws NullPointerException here.
        this.tagList = (AdcTagList) tagList.clone();
    }

    public int getActiveCount()
    {
        return activeCount;
    }

    public long[] getTagIds()
    {
        return tagIds;
    }

	public AdcTagList getMonitoredTags()
	{
		return monitoredTags;
	}
	
	@Override
	public void release()
	{
		super.release();
		this.tagList = null;
		this.tagIds = null;
		this.tagOffsets = null;
		this.monitoredTags = null;
	}

    @Override
    public boolean canRun()
    {
        // Preparation runs again on every call, so monitoredTags and the id arrays are rebuilt
        // from the current tag ids each time.
        return ((tagList != null) && prepareByMode());
    }

    public boolean prepareByMode()
    {
        if (mode == 0) // simple
            return prepareSimpleTags();

        if (mode == 1) // array
            return prepareArrayTags();

        return false;
    }

    public boolean prepareSimpleTags()
    {
        int count = tagList.sizeOfTags();
        activeCount = 0;
        monitoredTags = new AdcTagList();
        
        // Sized for the whole list, then trimmed to activeCount once the loop ends.
        long[] tagIdCandidates = new long[count];
        int[] tagOffsetCandidates = new int[count];
        
        for (int i = 0; i < count; i++)
        {
            Object entry = tagList.getTag(i);
            if (entry instanceof AdcTag == false)
                continue;
            AdcTag tag = (AdcTag)entry;
            long tagId = tag.getTagSystemId().getLongValue();
            int msSize = getTagType(tag);
            // A zero id is skipped. Example: ids 5, 0 and 9 give tagIds {5, 9} and activeCount 2.
            if (tagId != 0)
            {
            	monitoredTags.addTag(tag);
                tagIdCandidates[activeCount] = tagId;
                tagOffsetCandidates[activeCount] = msSize;
                activeCount++;
            }
        }

        if (activeCount > 0)
        {
            tagIds = new long[activeCount];
            System.arraycopy(tagIdCandidates, 0, tagIds, 0, activeCount);
            tagOffsets = new int[activeCount];
            System.arraycopy(tagOffsetCandidates, 0, tagOffsets, 0, activeCount);
            return true;
        }

        return false;
    }

    public boolean prepareArrayTags()
    {
        int count = tagList.sizeOfTags();
        activeCount = 0;
        monitoredTags = new AdcTagList();
        
        // Three slots per entry: array id, row index and column index.
        long[] tagIdCandidates = new long[count * 3];
        int[] tagOffsetCandidates = new int[count];
        int tagIdOffset = 0;
        for (int i = 0; i < count; i++)
        {
            Object entry = tagList.getTag(i);
            if (entry instanceof AdcArrayTag == false)
                continue;
            AdcArrayTag arrayTag = (AdcArrayTag)entry;
            // The array's base reference must hold an AdcTag, or this cast throws
            // ClassCastException.
            AdcTag tag = (AdcTag) arrayTag.getArrayTagRef().getData();
            AdcTag indexATag = null;
            int indexAValue = 0;
            // Row index: a tag reference contributes its system id, a constant its int value, and
            // a missing operand 0.
            AdcDataOperand operand = arrayTag.getRowTagRef();
            if (operand != null)
            {
                AdcAbstractTag temp = operand.getData();
                if (temp instanceof AdcTag)
                {
                	indexATag = (AdcTag)temp;
                }
                else if (temp instanceof AdcConstTag)
                {
                	AdcConstTag indexAConk = (AdcConstTag)temp;
                	indexAValue = indexAConk.getIntValue();
                }
            }
            AdcTag indexBTag = null;
            int indexBValue = 0;
            operand = arrayTag.getColTagRef();
            if (operand != null)
            {
                AdcAbstractTag temp  = operand.getData();
                if (temp instanceof AdcTag)
                {
                    indexBTag = (AdcTag)temp;
                }
                else if (temp instanceof AdcConstTag)
                {
                	AdcConstTag indexBConk = (AdcConstTag)temp;
                	indexBValue = indexBConk.getIntValue();
                }
            }
            // An entry is dropped when the array id, or the id of a tag used as an index, is 0.
            // Constant indexes may be 0.
            boolean validTag = true;
            
            // array identifier
            long tagId = tag.getTagSystemId().getLongValue();
            if (tagId == 0)
            	validTag = false;
            // These early writes land at or after slot activeCount * 3. A valid entry overwrites
            // them below; for an invalid one they stay outside the range copied into tagIds.
            tagIdCandidates[tagIdOffset++] = tagId;
            
            // index identifier 'a'
            long indexA = 0;
            if (indexATag != null)
            {
	            indexA = indexATag.getTagSystemId().getLongValue();
	            if (indexA == 0)
	            	validTag = false;
            }
            else
            	indexA = (long)indexAValue;
            tagIdCandidates[tagIdOffset++] = indexA;
            
            // index identifier 'b'
            long indexB = 0;
            if (indexBTag != null)
            {
	            indexB = indexBTag.getTagSystemId().getLongValue();
	            if (indexB == 0)
	            	validTag = false;
            }
            else
            	indexB = (long)indexBValue;
            
            if (validTag)
            {
            	monitoredTags.addTag(arrayTag);
	            int msSize = getTagType(arrayTag);
	            tagOffsetCandidates[activeCount] = msSize;
            
	            // The triple is placed by activeCount, not by list position. With one invalid
	            // entry followed by a valid one, the valid triple still fills slots 0 to 2.
	            tagIdOffset = (activeCount * 3);
	            tagIdCandidates[tagIdOffset++] = tagId; // fill buffer pos 0, 3, 6, ...
	            tagIdCandidates[tagIdOffset++] = indexA; // fill buffer pos 1, 4, 7, ...
	            tagIdCandidates[tagIdOffset++] = indexB; // fill buffer pos 2, 5, 8, ...
	            activeCount++;
            }
        }

        if (activeCount > 0)
        {
            tagIds = new long[activeCount * 3];
            System.arraycopy(tagIdCandidates, 0, tagIds, 0, activeCount * 3);
            tagOffsets = new int[activeCount];
            System.arraycopy(tagOffsetCandidates, 0, tagOffsets, 0, activeCount);
            return true;
        }

        return false;
    }

    public int getTagType(AdcAbstractTag tag)
    {
		return TagUtil.getTagType(tag);
    }

    /**
     * Returns the bytes before the first zero byte (Character.UNASSIGNED is 0). For example,
     * {'A','B',0,'C'} gives {'A','B'}, and an array with no zero byte is copied whole.
     */
    public byte[] trimAtNull(byte[] data)
    {
        if (data == null)
            return data; // just pass through if NULL

        int endOfString = 0;
        for (endOfString = 0; endOfString < data.length; endOfString++)
        {
            if (data[endOfString] == Character.UNASSIGNED)
                break; // find 1st index of char == NULL
        }

        byte[] trimmed = new byte[endOfString];
        System.arraycopy(data, 0, trimmed, 0, endOfString);

        return trimmed;
    }
}
