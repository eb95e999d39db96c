/*
 * Holds a string variable whose byte encoding uses a unit size. That size is either fixed by
 * setCounts or taken from the length of the latest value.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcString;

import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class StringVariable extends BaseVariable {
    private boolean unitSizeFixed;
    private int unitSize;
    
    public StringVariable(String name, DataSpec ds) { super(name, ds); }
    
    @Override
    public long getAddress() { return super.getAddress() | 0xa0000000l; }
    
    @Override
    public void setCounts(int stringSize, int countSize) {
        unitSize = stringSize;
        unitSizeFixed = true;
    }
    
    @Override
    public int getUnitSize() { return unitSize; }
    
    
    @Override
    public Vector<Byte> toBytes() {
        // Assumes the value is a String; each encoded byte is boxed into the returned Vector.
        String s = (String)getValue();
        byte[] bytes = AdcString.toBytes(s, unitSize);
        return IntStream.range(0, bytes.length).mapToObj(i -> bytes[i]).collect(Collectors.toCollection(Vector::new));
    }
    
    @Override
    public void setValue(Object val) {
        super.setValue(val);
        // Without a fixed size, a value "abc" sets the unit size to 3.
        if (!unitSizeFixed) {
            String s = (String)val;
            unitSize = s.length();
        }
    }
}
