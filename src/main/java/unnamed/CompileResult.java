/*
 * The outcome of compiling a project or a program: the messages (status 0 when none of them is an
 * error, 1 otherwise), the laid-out instruction buffer, the byte code as 32-bit words, the debug
 * breakpoints, the memory layout and the data sizes and settings that go into the download.
 */
package unnamed;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.tag.AdcForceTagEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CompileResult
{
    private List<Diagnostics> messages = new ArrayList<>();
    private int debugMode;
    private TaskBuffer buffer;
    private ByteWriter byteCode;
    private List<DebugBreakpoint> debugInfo = new ArrayList<>();
    private LayoutHolder layout;
    private LayoutHolder.BlockInfo blockInfo;
    private Map<String, Integer> idStringMap;
    private int retentiveBackupMethod;
    private long dataSize;
    private int retentiveMode;
    private List<AdcForceTagEntry> forceData;

    public int getStatus()
    {
        return getErrorCount() == 0 ? 0 : 1;
    }

    public List<Diagnostics> getErrors()
    {
        return messages;
    }

    public int getErrorCount()
    {
        return messages.size();
    }

    /**
     * The first message, or null when there is none.
     */
    public Diagnostics getFirstError()
    {
        return messages.isEmpty() ? null : messages.get(0);
    }

    public boolean isSuccessful()
    {
        return messages.isEmpty();
    }

    public void setMessages(List<Diagnostics> messages)
    {
        this.messages = messages;
    }

    public void setDebugMode(int debugMode)
    {
        this.debugMode = debugMode;
    }

    public void setBuffer(TaskBuffer buffer)
    {
        this.buffer = buffer;
    }

    public void setByteCode(ByteWriter byteCode)
    {
        this.byteCode = byteCode;
    }

    /**
     * The byte code words, none when no code was built.
     */
    public List<Integer> getIntValues()
    {
        return byteCode == null ? List.of() : byteCode.getIntValues();
    }

    public void setDebugInfo(List<DebugBreakpoint> debugInfo)
    {
        this.debugInfo = debugInfo;
    }

    public List<DebugBreakpoint> getDebugInfo()
    {
        return debugInfo;
    }

    public void setLayout(LayoutHolder layout, LayoutHolder.BlockInfo blockInfo)
    {
        this.layout = layout;
        this.blockInfo = blockInfo;
    }

    /**
     * The project compiled, as the layout's compile context knows it; null until the layout is set.
     */
    public AdcProject getProject()
    {
        return layout == null ? null : layout.getContext().getProject();
    }

    /**
     * The I/O data of the module slot at that place, as the layout's map of the modules' data
     * placed it.
     */
    public List<IoTag> getIoTags(int group, int base, int slot)
    {
        return layout.getMemoryMap().getTagsAt(group, base, slot);
    }

    /** The configuration area of the module slot at that place, null when it has none */
    public AddressRange getAddressRange(int group, int base, int slot)
    {
        return layout.getMemoryMap().getConfigArea(group, base, slot);
    }

    /** The status block of the module slot at that place, null when it has none */
    public DataBlockRange getDataBlockRange(int group, int base, int slot)
    {
        return layout.getMemoryMap().getStatusArea(group, base, slot);
    }

    public void setIdStringMap(Map<String, Integer> idStringMap)
    {
        this.idStringMap = idStringMap;
    }

    public void setRetentiveBackupMethod(int retentiveBackupMethod)
    {
        this.retentiveBackupMethod = retentiveBackupMethod;
    }

    public void setDataSize(long dataSize)
    {
        this.dataSize = dataSize;
    }

    public void setRetentiveMode(int retentiveMode)
    {
        this.retentiveMode = retentiveMode;
    }

    public void setForceData(List<AdcForceTagEntry> forceData)
    {
        this.forceData = forceData;
    }
}
