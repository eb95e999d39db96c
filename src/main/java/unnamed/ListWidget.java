/*
 * A list gadget: writes the index of the chosen line to its tag.
 */
package unnamed;

public class ListWidget extends Gadget {

    public ListWidget(String gadgetName) {
        super(gadgetName, new SketchLibrary.SketchInfo("List", null), false, true);
    }

    @Override
    public DataType getDefaultType() {
        return DataType.NUMBER_OUT;
    }
}
