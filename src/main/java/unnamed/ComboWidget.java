/*
 * A combo box gadget: writes the index of the chosen entry to its tag.
 */
package unnamed;

public class ComboWidget extends Gadget {

    public ComboWidget(String gadgetName) {
        super(gadgetName, new SketchLibrary.SketchInfo("Combo", null), false, true);
    }

    @Override
    public DataType getDefaultType() {
        return DataType.NUMBER_OUT;
    }
}
