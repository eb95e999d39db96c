/*
 * Defines a ranged memory area whose name gets an SD suffix and whose entries are SdVariable
 * objects; merging duplicates does nothing here.
 */
package unnamed;

public class SdMemoryArea extends Ranged {
    public SdMemoryArea(Program program, String name, boolean isA314) {
        // When isA314 is true the shape is {0, 0}; otherwise it is null.
        this(program, name, isA314 ? new int[]{0, 0} : null);
    }

    public SdMemoryArea(Program program, String name, int[] shape) {
        super(program, name+"SD", shape);
    }
    
    @Override
    public BaseVariable createEntry(String name, DataSpec ds) {
        return new SdVariable(name, ds);
    }

    @Override
    public void mergeDuplicates() { }
}
