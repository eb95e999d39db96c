/*
 * Holds the state shared by all variable entries: name, logical address, value, enabled flag and
 * pending DataSpec buffers. Subclasses supply the unit size and the byte encoding, and data size
 * is unit size times count. Equality depends on the name alone. bindTo binds every pending buffer
 * to another variable and then empties the list, so a second call binds nothing.
 */
package unnamed;

import java.util.Vector;

/**
 * 变量项基类
 */
public abstract class BaseVariable implements AddressRequest {
    /**
     * 变量节点标识符
     */
    private String name;

    /**
     * 逻辑地址
     */
    private long address = 0;

    /**
     * 变量值
     */
    private Object value = null;

    /**
     * 关联到的数据项
     */
    private Vector<DataSpec> buffers = new Vector<>();

    /**
     * 项使用标志
     */
    private boolean enabled = true;

    /**
     * 脏标识位
     */
    private boolean dirty = false;

    public BaseVariable(String name, DataSpec dataSpec) {
        this.name = name;
        // The constructor's DataSpec is the first pending buffer that bindTo later hands to a
        // target.
        this.buffers.add(dataSpec);
    }

    @Override
    public String getName() {
        return this.name;
    }

    public long getAddress() {
        return address;
    }

    public abstract int getUnitSize();

    public int getCount() {
        return 1;
    }

    @Override
    public int getDataSize() {
        // For example, unit size 4 and count 3 give 12 bytes.
        return this.getUnitSize() * this.getCount();
    }

    public Object getValue() {
        return this.value;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public abstract Vector<Byte> toBytes();

    /**
     * Ignored here; only ArrayVariable stores these counts.
     */
    public void setCounts(int unitSize, int minCount) {
    }

    public void setAddress(long address) {
        this.address = address;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object obj) {
        // Two variables with the same name are equal whatever their type, address or value.
        if (obj instanceof BaseVariable && ((BaseVariable) obj).name.equals(this.name)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.name == null ? 0 : this.name.hashCode();
    }

    public void bindTo(BaseVariable var) {
        for (DataSpec buf : this.buffers) {
            buf.bind(var);
        }
        this.buffers.clear();
    }
}
